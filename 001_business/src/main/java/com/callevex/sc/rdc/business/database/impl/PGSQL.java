/*
 * PostgreSQL dialect: it supplies the driver, URL template, select 1 probe and now() for current
 * time. It lists tables from information_schema and uses ADD COLUMN syntax for new columns.
 */
package com.callevex.sc.rdc.business.database.impl;

import com.callevex.sc.rdc.business.database.RDB;

public class PGSQL extends RDB {
    @Override
    public String getTestSQL() {
        return "select 1";
    }

    @Override
    public String getLinkStr() {
        return "jdbc:postgresql://[ip]:[端口号]/[数据库名]";
    }

    @Override
    public String getDriver() {
        return "org.postgresql.Driver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // The schema filter is fixed to 'public', whatever schemaName is passed, and remark is
        // always an empty string so the result shape matches the two-column lists of other
        // dialects.
        return "SELECT table_name, '' as remark FROM information_schema.tables WHERE table_schema = 'public';";

    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        return null;
    }

    @Override
    public String getSysDateSQL(String tableName) {
        return "select now()";
    }

    @Override
    protected String getGUIDFuncStr() {
        return null;
    }


    @Override
    public String getAddColumnSQL(String tableName, String colName, String combinType) {
        // Example: (T, c, int) gives alter table T add COLUMN c int, with the column name
        // unquoted.
        return "alter table " + tableName + " add COLUMN " + colName +
                " " + combinType;
    }


}
