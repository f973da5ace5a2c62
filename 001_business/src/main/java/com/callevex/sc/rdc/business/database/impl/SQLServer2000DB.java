/*
 * Dialect for the older server release: it inherits all of the current SQL Server SQL and changes
 * only the driver, the URL format and the table list, which reads SysObjects.
 */
package com.callevex.sc.rdc.business.database.impl;

public final class SQLServer2000DB extends SQLServerDB {


    @Override
    public String getDriver() {
        return "com.microsoft.jdbc.sqlserver.SQLServerDriver";
    }

    @Override
    public String getLinkStr() {
        return "jdbc:microsoft:sqlserver://[IP或主机名]:1433;DatabaseName=[数据库名]";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // XType 'U' selects user tables, and the table name is returned in the comment column as
        // well.
        return "SELECT name as table_name,name as table_comment FROM SysObjects Where XType='U' ORDER BY Name";
    }
}
