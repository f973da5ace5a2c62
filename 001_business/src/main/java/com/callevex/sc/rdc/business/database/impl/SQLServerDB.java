/*
 * SQL Server dialect: it lists tables through sys.tables with extended-property comments and
 * triggers through sys.triggers. It uses ALTER COLUMN to change types, newid() for GUIDs and + to
 * join strings. SQLServer2000DB extends it and reuses all of this except the driver, URL and table
 * query.
 */
package com.callevex.sc.rdc.business.database.impl;

import com.callevex.sc.rdc.business.database.RDB;

public class SQLServerDB extends RDB {


    @Override
    public String getTestSQL() {
        return "select 1";
    }

    @Override
    public String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // minor_id = 0 takes the table-level property and not column-level ones. The casts return
        // plain varchar text, and schemaName is not used.
        return "SELECT cast(a.name as varchar(100)) as table_name,"
                + "cast(b.value as varchar(500)) as table_comment "
                + "FROM sys.tables a LEFT JOIN sys.extended_properties b ON (b.major_id = a.object_id and b.minor_id = 0)";
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        String tablenameList = toSQLStrList(tableNames);
        // type 'TR' keeps only the trigger objects that sys.triggers lists. The match is by table
        // name only, across all schemas.
        return "select a.name as trigger_name,b.name as table_name from sys.triggers a "
                + "join sys.tables b  "
                + " on a.parent_id = b.object_id "
                + "where a.type ='TR'  "
                + " and b.name in " + tablenameList;
    }

    @Override
    public String getSysDateSQL(String tableName) {
        return "select getdate()";
    }

    @Override
    public String getModifyColumnSQL(String tableName, String colName, String combinType) {
        // Example: (T, c, int) gives alter table T alter column  "c" int.
        return "alter table " + tableName + " alter column  \"" + colName + "\" " + combinType;
    }

    @Override
    protected String getGUIDFuncStr() {
        return "newid()";
    }

    @Override
    public String getLinkStr() {
        return "jdbc:sqlserver://[IP或主机名]:1433;DatabaseName=[数据库名]";
    }

    @Override
    public String getConcatChar() {
        return "+";
    }
}
