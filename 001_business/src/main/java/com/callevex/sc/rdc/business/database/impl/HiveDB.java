/*
 * Hive dialect: it supplies the HiveServer2 driver and URL template and a timestamp query, lists
 * tables with show tables, and uses Hive's own form for adding columns.
 */
package com.callevex.sc.rdc.business.database.impl;

import com.callevex.sc.rdc.business.database.RDB;

public class HiveDB extends RDB {
    @Override
    public String getTestSQL() {
        return "select 1";
    }

    @Override
    public String getLinkStr() {
        return "jdbc:hive2://[hive数据库所在路径]";
    }

    @Override
    public String getDriver() {
        return "org.apache.hive.jdbc.HiveDriver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // show tables ignores schemaName and lists the tables of the session's current database.
        return "show tables";
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        return null;
    }

    @Override
    public String getSysDateSQL(String tableName) {
        return "select current_timestamp()";
    }

    @Override
    protected String getGUIDFuncStr() {
        return null;
    }

    @Override
    public String getAddColumnSQL(String tableName, String colName, String combinType) {
        // Hive takes new columns in an ADD COLUMNS (...) list, and the name is left unquoted.
        // Example: (T, c1, string) gives alter table T add columns (c1 string).
        return "alter table " + tableName + " add columns (" + colName + " " + combinType + ")";
    }

}
