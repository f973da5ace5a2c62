/*
 * Describes one table column for the table maintenance calls. It serves both as a column read back
 * from a database and as a request that tabSync turns into create or alter statements. The states
 * field tells tabSync whether the column is added, changed, dropped or left as it is.
 */
package com.callevex.sc.rdc.plugin.api.plugin.vo;

/**
 * 表字段信息
 */
public class ColumnInfo {

    private String colName;

    /** 数据库类型 */
    private String colType;

    /** MetaModel类型, 建表时使用 */
    private String metaModelType;

    /**
     * In the tests, a column marked as primary key is created as the table's key, which the server
     * shows as PRI.
     */
    private boolean primaryKey;

    /**
     * Defaults to false, so a column built without setting it is created NOT NULL.
     */
    private boolean nullable;

    /**
     * Total digits or character length. Precision 30 on VARCHAR gives varchar(30), and precision
     * 12 with scale 2 on DECIMAL gives decimal(12,2); queryTableColumns reads 20 for a VARCHAR(20)
     * column.
     */
    private int precision;

    /**
     * Digits after the point; tabSync rejects scale 4 with precision 2.
     */
    private int scale;

    /**
     * When true on an added column, tabSync indexes it, and the server then reports key MUL.
     */
    private boolean index;

    /** 字段状态: A新增, U修改, D删除, S未变 */
    private String states;

    /**
     * Becomes the column comment; a quote inside it, as in it's, reaches the server intact.
     */
    private String colMemo;

    private int length;

    /**
     * Becomes the column default: none gives 'none', while null leaves a nullable column reporting
     * NULL.
     */
    private String defaultValue;

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColType() {
        return colType;
    }

    public void setColType(String colType) {
        this.colType = colType;
    }

    public String getMetaModelType() {
        return metaModelType;
    }

    public void setMetaModelType(String metaModelType) {
        this.metaModelType = metaModelType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isIndex() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    public String getStates() {
        return states;
    }

    public void setStates(String states) {
        this.states = states;
    }

    public String getColMemo() {
        return colMemo;
    }

    public void setColMemo(String colMemo) {
        this.colMemo = colMemo;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return "ColumnInfo{" +
                "colName='" + colName + '\'' +
                ", colType='" + colType + '\'' +
                ", metaModelType='" + metaModelType + '\'' +
                ", primaryKey=" + primaryKey +
                ", nullable=" + nullable +
                ", precision=" + precision +
                ", scale=" + scale +
                ", index=" + index +
                ", states='" + states + '\'' +
                ", colMemo='" + colMemo + '\'' +
                ", length=" + length +
                ", defaultValue='" + defaultValue + '\'' +
                '}';
    }
}
