/*
 * Names one table and its comment. getAllTabs fills the name as schema.table on MySQL and as the
 * bare name on PostgreSQL, with an empty memo for a table without a comment.
 */
package com.callevex.sc.rdc.plugin.api.plugin.vo;

/**
 * 表信息: 表名和表注释
 */
public class TableInfo {

    private String tableName;

    private String tableMemo;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableMemo() {
        return tableMemo;
    }

    public void setTableMemo(String tableMemo) {
        this.tableMemo = tableMemo;
    }
}
