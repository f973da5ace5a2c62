/*
 * KingbaseES dialect: it uses Oracle-style dual probes but PostgreSQL-style column changes,
 * reading tables through SYS_NAMESPACE and triggers through sys_triggers. It overrides column
 * modification and default setting with ALTER COLUMN syntax, and it stores GUID defaults as hex
 * text.
 */
package com.callevex.sc.rdc.business.database.impl;

import cn.hutool.core.util.StrUtil;

import com.callevex.sc.rdc.business.database.RDB;

public final  class KingbaseESDB extends RDB {


    @Override
    public String getTestSQL() {
        return "select 1 from dual";
    }

    @Override
    public String getDriver() {
        return "com.kingbase.Driver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // The namespace is joined to objects by OID, and the left join on ALL_TAB_COMMENTS keeps
        // tables without a comment. The schema filter doubles single quotes.
        return "select a.object_name as TABLE_NAME,b.comments as table_comment from SYS_NAMESPACE t  "
                + " join ALL_OBJECTS A on T.OID=A.NAMESPACE  "
                + " left join ALL_TAB_COMMENTS b on (a.object_name = b.table_name)"
                + " WHERE A.OBJECT_TYPE IN('TABLE') "
                + "  AND T.NSPNAME='" + StrUtil.replace(schemaName, "'", "''") + "'";
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        String tablenameList = toSQLStrList(tableNames);
        // The columns are aliased to trigger_name and table_name, so results line up with the
        // other dialects' trigger queries.
        return "select t.tgname as trigger_name, t.tablename as table_name from sys_triggers t where t.schemaname = '" + StrUtil.replace(schemaName, "'", "''") + "' "
                + "  and t.tablename in" + tablenameList;
    }

    @Override
    public String getSysDateSQL(String tableName) {
        return "select now() from dual";
    }

    @Override
    public String getModifyColumnSQL(String tableName, String colName, String combinType) {
        // Changes the type with ALTER COLUMN ... TYPE instead of the base MODIFY. Example: (T, c,
        // int) gives alter table T alter column  "c" type int.
        return "alter table " + tableName + " alter column  \"" + colName + "\" type " + combinType;
    }

    @Override
    protected String getGUIDFuncStr() {
        // SYS_GUID() is wrapped in encode(..., 'hex') so the default becomes a hex string and not
        // raw bytes.
        return "encode(SYS_GUID(), 'hex')";
    }

    @Override
    public String getSetColumnDefaultSQL(String schemaName, String tableName, String colName,
                                         String defaultValue, boolean isGUID) {
        // As in the base, an empty string means nothing to run, but this version logs no warning
        // when the default is missing.
        String sql = "";
        if (isGUID) {
            // SET DEFAULT takes the bare expression here; the base wraps it in parentheses.
            sql = "ALTER TABLE " + (schemaName == null ? "" : schemaName + ".")
                    + tableName + " ALTER COLUMN " + colName + " SET DEFAULT " + getGUIDFuncStr();
        } else {
            if (!StrUtil.isEmpty(defaultValue)) {
                sql = "ALTER TABLE " + (schemaName == null ? "" : schemaName + ".")
                        + tableName + " ALTER COLUMN " + colName + " SET DEFAULT '" + StrUtil.replace(defaultValue, "'", "''") + "'";
            }
        }
        return sql;
    }

    @Override
    public String getLinkStr() {
        return "jdbc:kingbase://[IP或主机名]/[数据库名]";
    }
}
