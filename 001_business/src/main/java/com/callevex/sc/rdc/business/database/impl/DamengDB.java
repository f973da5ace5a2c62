/*
 * Dameng dialect with Oracle-style syntax: probes and current time use dual, GUID defaults use
 * sys_guid(), and catalog and trigger queries filter by schema name. Schema names have their
 * single quotes doubled before they are inserted.
 */
package com.callevex.sc.rdc.business.database.impl;

import cn.hutool.core.util.StrUtil;

import com.callevex.sc.rdc.business.database.RDB;

public final class DamengDB extends RDB {


    @Override
    public String getTestSQL() {
        return "select 1 from dual";
    }

    @Override
    public String getDriver() {
        return "dm.jdbc.driver.DmDriver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // The (+) outer joins on SYSTABLECOMMENTS keep tables that have no comment, which then
        // return a null comment. A subquery resolves the schema's id, and subtype$ = 'UTAB'
        // restricts the list to user tables.
        return "select a.name as TABLE_NAME,b.comment$ as table_comment from sysobjects a, SYSTABLECOMMENTS b\n"
                + " where a.name = b.tvname(+)\n"
                + " and a.schid =  (select id from sysobjects where name = '" + StrUtil.replace(schemaName, "'", "''") + "')\n"
                + " and a.subtype$ = 'UTAB'\n"
                + " and b.schname(+) = '" + StrUtil.replace(schemaName, "'", "''") + "'";
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        // An empty or null table array becomes (''), so the query still parses and returns no
        // triggers for real tables.
        String tablenameList = toSQLStrList(tableNames);
        return "select t.trigger_name, t.table_name from all_triggers t where t.table_OWNER = '" + StrUtil.replace(schemaName, "'", "''") + "'  "
                + " and t.table_name in" + tablenameList;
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
        return "jdbc:dm://[IP或主机名]/[数据库名]";
    }
}
