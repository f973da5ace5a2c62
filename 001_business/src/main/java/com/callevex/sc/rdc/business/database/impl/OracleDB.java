/*
 * Oracle dialect, which is also the fallback for unknown type names in the base factory. It reads
 * tables and comments from the all_* dictionary views and filters by an upper-cased owner. It also
 * supplies driver connect and read timeouts through getDefaultProperties.
 */
package com.callevex.sc.rdc.business.database.impl;

import com.callevex.sc.rdc.business.database.RDB;

import java.util.Properties;

public final class OracleDB extends RDB {


    @Override
    public String getTestSQL() {
        return "select 1 from dual";
    }

    @Override
    public String getDriver() {
        return "oracle.jdbc.driver.OracleDriver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // The owner is upper-cased because the dictionary stores unquoted names in upper case, and
        // the join on OWNER stops comments from another schema's table of the same name from
        // matching. A null schemaName throws NullPointerException.
        return "select a.TABLE_NAME,b.comments as table_comment from all_tables a ,all_tab_comments b "
                + "where a.TABLE_NAME = b.table_name AND a.OWNER = b.OWNER "
                + "and a.OWNER = '" + schemaName.toUpperCase().replace("'", "''") + "'";
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        String tablenameList = toSQLStrList(tableNames);
        // Table names in the IN list are not upper-cased, so callers must pass them as the
        // dictionary stores them.
        return "select t.TRIGGER_NAME,t.TABLE_NAME from all_triggers t where t.OWNER = '" + schemaName.toUpperCase().replace("'", "''") + "' "
                + "  and t.TABLE_NAME in " + tablenameList;
    }

    @Override
    public String getSysDateSQL(String tableName) {
        return "select sysdate from dual";
    }

    @Override
    protected String getGUIDFuncStr() {
        return "sys_guid()";
    }

    @Override
    public String getLinkStr() {
        return "jdbc:oracle:thin:@[IP或主机名]:1521:[数据库名]";
    }

    @Override
    public Properties getDefaultProperties() {
        Properties props = new Properties();
        // The Oracle driver reads both values in milliseconds: 10000 is a 10-second connect
        // timeout and 1800000 is a 30-minute read timeout.
        props.put("oracle.net.CONNECT_TIMEOUT", "10000");
        props.put("oracle.jdbc.ReadTimeout", "1800000");
        return props;
    }

}
