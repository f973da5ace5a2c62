/*
 * DB2 dialect: the probe and current-time queries read the one-row SYSIBM.SYSDUMMY1 table, and the
 * table listing reads SYSIBM.SYSTABLES. Trigger lookup yields an empty string, so no trigger query
 * is built for this type.
 */
package com.callevex.sc.rdc.business.database.impl;

import com.callevex.sc.rdc.business.database.RDB;

public final class DB2DB extends RDB {


    @Override
    public String getTestSQL() {
        return "select 1 from SYSIBM.SYSDUMMY1";
    }

    @Override
    public String getDriver() {
        return "com.ibm.db2.jcc.DB2Driver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // The schema is upper-cased and its quotes are doubled; TYPE = 'T' keeps only tables. A
        // null schemaName throws NullPointerException.
        return "SELECT NAME, REMARKS FROM SYSIBM.SYSTABLES" +
                " WHERE TYPE = 'T' AND CREATOR = '" + schemaName.toUpperCase().replace("'", "''") + "'";
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        return "";
    }

    @Override
    public String getSysDateSQL(String tableName) {
        return "SELECT current timestamp FROM sysibm.sysdummy1";
    }


    @Override
    protected String getGUIDFuncStr() {
        return "sys_guid()";
    }

    @Override
    public String getLinkStr() {
        return "jdbc:db2://[IP或主机名]:50000/[数据库名]";
    }
}
