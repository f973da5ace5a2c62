/*
 * H2 dialect that supplies the driver class, a bare select 1 probe and a file-based URL template
 * whose AUTO_SERVER=TRUE option lets several processes open the same database file.
 */
package com.callevex.sc.rdc.business.database.impl;

import com.callevex.sc.rdc.business.database.RDB;

public class H2DB extends RDB{
    @Override
    public String getTestSQL() {
        return "select 1";
    }

    @Override
    public String getDriver() {
        return "org.h2.Driver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        return null;
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        return null;
    }

    @Override
    public String getSysDateSQL(String tableName) {
        return null;
    }

    @Override
    protected String getGUIDFuncStr() {
        return null;
    }

    @Override
    public String getLinkStr() {
        return "jdbc:h2:file:[数据库所在路径];AUTO_SERVER=TRUE";
    }
}
