/*
 * MySQL dialect: identifiers use backticks, and literals double backslashes as well as single
 * quotes, because MySQL treats backslash as an escape character. It overrides nearly every
 * builder: column DDL, index creation, comments through MODIFY COLUMN, and defaults through ALTER
 * COLUMN SET DEFAULT. Its connection properties turn on batch rewriting in the driver.
 */
package com.callevex.sc.rdc.business.database.impl;

import cn.hutool.core.util.StrUtil;

import com.callevex.sc.rdc.business.database.RDB;

import java.util.Properties;

public final class MySqlDB extends RDB {


    @Override
    public String getTestSQL() {
        return "SELECT 1";
    }

    @Override
    public String getDriver() {
        return "com.mysql.jdbc.Driver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // Each table comes back qualified as schema.table, for example db1.orders.
        return "SELECT concat(table_schema,'.',table_name) table_name,table_comment FROM information_schema.tables WHERE table_schema='" + escapeLiteral(schemaName) + "'";
    }

    private static String escapeLiteral(String value) {
        // Example: a\b'c becomes a\\b''c. A null input stays null, so string concatenation inserts
        // the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    protected String toSQLStrList(String[] names) {
        if (names == null) {
            return super.toSQLStrList(null);
        }
        String[] escaped = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Only backslashes are doubled here; the base helper doubles the quotes afterwards,
            // and null elements pass through for the base to turn into ''.
            escaped[i] = names[i] == null ? null : names[i].replace("\\", "\\\\");
        }
        return super.toSQLStrList(escaped);
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        String tablenameList = toSQLStrList(tableNames);
        // The schema goes through escapeLiteral and the table list through the overridden
        // toSQLStrList, so both are escaped the same way.
        return "select t.TRIGGER_NAME,t.EVENT_OBJECT_TABLE as table_name from information_schema.triggers t where t.TRIGGER_SCHEMA = '" + escapeLiteral(schemaName) + "' "
                + "  and t.EVENT_OBJECT_TABLE in" + tablenameList;
    }

    @Override
    public String getModifyColumnSQL(String tableName, String colName, String combinType) {
        return "alter table " + tableName + " modify `" + colName + "` " + combinType;
    }

    @Override
    public String getAddColumnSQL(String tableName, String colName, String combinType) {
        return "alter table " + tableName + " add `" + colName + "` " + combinType;
    }

    @Override
    public String getDelColumnSQL(String tableName, String colName) {
        return "alter table " + tableName + " drop column `" + colName + "`";
    }

    @Override
    public String getSysDateSQL(String tableName) {
        return "SELECT CURRENT_TIMESTAMP";
    }

    @Override
    protected String getGUIDFuncStr() {
        return "uuid()";
    }

    @Override
    public String getLinkStr() {
        return "jdbc:mysql://[IP或主机名]:3306/[数据库名]";
    }

    @Override
    public String getSimpleColumnName(String columnName) {
        return String.format("`%s`", columnName);
    }

    @Override
    public String getColumnCommentSQL(String schemaName, String tableName, String colName,
                                      String colType, String memo) {
        // MySQL has no COMMENT ON, so the comment is set by restating the column with colType; a
        // missing colType would break the column definition.
        return "ALTER TABLE " + (schemaName == null ? "" : schemaName + ".")
                + tableName + " MODIFY COLUMN `" + colName + "` " + colType + " COMMENT '" + escapeLiteral(memo) + "'";
    }

    @Override
    public String getCreateIndexSQL(String schemaName, String tableName, String colName) {
        // Double quotes are stripped, so a pre-quoted "x" becomes `x`, and the index name uses the
        // stripped form too (INX_T_x).
        colName = colName.replaceAll("\"", "");
        return "CREATE INDEX INX_" + tableName + "_" + colName + " ON "
                + (schemaName == null ? "" : schemaName + ".") + tableName + " (`" + colName + "`)";
    }

    @Override
    public String getSetColumnDefaultSQL(String schemaName, String tableName, String colName,
                                         String defaultValue, boolean isGUID) {
        String sql = "";
        if (isGUID) {
            // Produces ALTER COLUMN `c` SET DEFAULT uuid() with no parentheses around the
            // function.
            sql = "ALTER TABLE " + (schemaName == null ? "" : schemaName + ".")
                    + tableName + " ALTER COLUMN `" + colName + "` SET DEFAULT " + getGUIDFuncStr();
        } else {
            if (!StrUtil.isEmpty(defaultValue)) {
                sql = "ALTER TABLE " + (schemaName == null ? "" : schemaName + ".")
                        + tableName + " ALTER COLUMN `" + colName + "` SET DEFAULT '" + escapeLiteral(defaultValue) + "'";
            }
        }
        return sql;
    }

    /**
     * MySQL批量更新性能优化
     */
    @Override
    public Properties getDefaultProperties() {
        Properties props = new Properties();
        // rewriteBatchedStatements is the Connector/J option that lets batched statements be sent
        // as fewer, combined statements.
        props.put("rewriteBatchedStatements", "true");
        return props;
    }
}
