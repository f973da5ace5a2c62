/*
 * Maps a database type name to a dialect object that builds vendor-specific SQL text and
 * connection details. forName picks the subclass from a fixed set of names and falls back to the
 * Oracle dialect, with an error log, for any other name. Subclasses supply the probe query, driver
 * class, URL template, table-catalog, trigger and current-time queries, and a GUID default
 * expression. The base class builds generic ALTER, COMMENT and INDEX statements with double-quoted
 * identifiers and doubled single quotes in literals, and subclasses override these where their
 * syntax differs. Each method only returns a string or Properties; none of them runs SQL.
 */
package com.callevex.sc.rdc.business.database;

import cn.hutool.core.util.StrUtil;

import com.callevex.sc.rdc.business.database.impl.DB2DB;
import com.callevex.sc.rdc.business.database.impl.DamengDB;
import com.callevex.sc.rdc.business.database.impl.H2DB;
import com.callevex.sc.rdc.business.database.impl.HiveDB;
import com.callevex.sc.rdc.business.database.impl.KingbaseESDB;
import com.callevex.sc.rdc.business.database.impl.MySqlDB;
import com.callevex.sc.rdc.business.database.impl.OracleDB;
import com.callevex.sc.rdc.business.database.impl.PGSQL;
import com.callevex.sc.rdc.business.database.impl.SQLServer2000DB;
import com.callevex.sc.rdc.business.database.impl.SQLServerDB;
import com.callevex.sc.rdc.business.database.impl.TDengine;
import com.callevex.sc.rdc.business.database.impl.TDengine_RS;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关系型数据库抽象
 */
public abstract class RDB {

    protected static final Logger  LOGGER = LoggerFactory.getLogger(RDB.class);

    /**
     * These constants are the exact keys forName matches, so the match is case-sensitive: "mysql"
     * does not equal "MySQL" and would fall through to the Oracle default.
     */
    public static final String ORACLE = "Oracle";
    public static final String DAMENG = "DAMENG";
    public static final String MYSQL = "MySQL";
    public static final String KINGBASEES = "KingbaseES";
    public static final String SQLSERVER = "SQLServer";
    public static final String SQLSERVER2000 = "SQLServer 2000";
    public static final String H2 = "H2";
    public static final String DB2 = "DB2";

    public static final String HIVE = "Hive";

    public static final String PGSQL = "PostgreSQL";

    public static final String TDENGINE = "TDengine";

    public static final String TDENGINE_RS = "TDengine-RS";

    /**
     * A String switch compares with equals, and a null dbType throws NullPointerException before
     * any case is tried. Each call returns a new dialect instance.
     */
    public static RDB forName(String dbType) {
        switch (dbType) {
            case ORACLE:
                return new OracleDB();
            case DAMENG:
                return new DamengDB();
            case MYSQL:
                return new MySqlDB();
            case KINGBASEES:
                return new KingbaseESDB();
            case SQLSERVER:
                return new SQLServerDB();
            case SQLSERVER2000:
                return new SQLServer2000DB();
            case H2:
                return new H2DB();
            case DB2:
                return new DB2DB();
            case HIVE:
                return new HiveDB();
            case PGSQL:
                return new PGSQL();
            case TDENGINE:
                return new TDengine();
            case TDENGINE_RS:
                return new TDengine_RS();
            default:
                // An unknown name is logged, not rejected, so callers always get a usable object
                // that produces Oracle syntax.
                LOGGER.error("无法识别的数据库类型：" + dbType + "。尝试按照Oracle语法进行处理。");
                return new OracleDB();
        }
    }

    public abstract String getTestSQL();

    public abstract String getLinkStr();

    public abstract String getDriver();

    public abstract String getTableInfoSQL(String schemaName);

    public abstract String getTriggerSql(String schemaName, String[] tableNames);

    public abstract String getSysDateSQL(String tableName);

    /** 获取全球唯一键默认值表达式 */
    protected abstract String getGUIDFuncStr();

    /**
     * 获取添加表字段的sql
     */
    public String getAddColumnSQL(String tableName, String colName, String combinType) {
        // tableName is inserted verbatim, so the caller supplies any schema prefix; only the
        // column is quoted. Example: ("T", "name", "varchar(20)") gives alter table T add "name"
        // varchar(20).
        return "alter table " + tableName + " add \"" + colName + "\" " + combinType;
    }

    /**
     * 获取修改表字段的sql
     */
    public String getModifyColumnSQL(String tableName, String colName, String combinType) {
        return "alter table " + tableName + " modify \"" + colName + "\" " + combinType;
    }

    public String getDelColumnSQL(String tableName, String colName) {
        return "alter table " + tableName + " drop column \"" + colName + "\"";
    }

    /**
     * 根据数据库类型，对字段名进行转义
     */
    public String getSimpleColumnName(String columnName) {
        // Example: id becomes "id"; MySQL overrides this with backticks.
        return String.format("\"%s\"", columnName);
    }

    /** 返回连接串的连接字符 **/
    public String getConcatChar() {
        // Callers use this to join string expressions; SQL Server overrides it with "+".
        return "||";
    }

    /**
     * 获取表字段的默认值设置sql
     */
    public String getSetColumnDefaultSQL(String schemaName, String tableName, String colName, String defaultValue, boolean isGUID) {
        // The result stays an empty string when there is nothing to set, so callers must skip
        // executing an empty statement.
        String sql = "";
        if (isGUID) {
            // The GUID branch ignores defaultValue and wraps the dialect's function in
            // parentheses; colName is not quoted here, unlike the column add/modify builders.
            sql = "alter table " + (schemaName == null ? "" : schemaName + ".")
                    + tableName + " modify " + colName + " default (" + getGUIDFuncStr() + ")";
        } else {
            // StrUtil.isEmpty is true for both null and "", so either one skips the statement.
            // Example: O'Brien becomes default ('O''Brien').
            if (!StrUtil.isEmpty(defaultValue)) {
                sql = "alter table " + (schemaName == null ? "" : schemaName + ".")
                        + tableName + " modify " + colName + " default ('" + StrUtil.replace(defaultValue, "'", "''") + "')";
            } else {
                LOGGER.warn("没有设置列的默认值，不需要执行默认值设置SQL。表：{}，列：{}", tableName, colName);
            }
        }
        return sql;
    }

    /**
     * 获取创建索引的sql
     */
    public String getCreateIndexSQL(String schemaName, String tableName, String colName) {
        // The index name is derived as INX_<table>_<column>. Example: schema S, table T, column C
        // gives CREATE INDEX INX_T_C ON S.T (C). Only a null schema drops the prefix.
        return "CREATE INDEX INX_" + tableName + "_" + colName + " ON "
                + (schemaName == null ? "" : schemaName + ".") + tableName + " (" + colName + ")";
    }

    /**
     * 获取字段注释的sql
     *
     * @param colType    Oracle可不填，MySql必填
     */
    public String getColumnCommentSQL(String schemaName, String tableName, String colName, String colType, String memo) {
        // The base version ignores colType; MySQL needs it because it restates the column
        // definition.
        return "COMMENT ON COLUMN " + (schemaName == null ? "" : schemaName + ".") + tableName
                + "." + colName + " IS '" + StrUtil.replace(memo, "'", "''") + "'";
    }

    /**
     * 获取删除索引的sql
     */
    public String getDropIndexSQL(String schemaName, String tableName, String colName) {
        // Uses the same INX_<table>_<column> name formula as getCreateIndexSQL, so an index
        // created there is the one dropped here.
        return "DROP INDEX INX_" + tableName + "_" + colName + " ON "
                + (schemaName == null ? "" : schemaName + ".") + tableName;
    }

    /**
     * Builds a parenthesised list of quoted literals for IN clauses. Example: ["A", "B'C"] gives
     * ('A','B''C'). Null elements become ''. A null or empty array gives (''), which keeps the IN
     * clause valid and matches only an empty name.
     */
    protected String toSQLStrList(String[] names) {
        String rs = "('')";
        if (names != null && names.length != 0) {
            StringBuilder result = new StringBuilder("(");
            for (String string : names) {
                result.append("'" + null2String(string).replace("'", "''") + "',");
            }
            // Drops the trailing comma left by the loop before closing the parenthesis.
            rs = result.substring(0, result.length() - 1) + ")";
        }
        return rs;
    }

    private String null2String(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * The base adds no connection properties; Oracle and MySQL return their own driver settings. A
     * new object is built on each call, so callers may add to it.
     */
    public Properties getDefaultProperties() {
        return new Properties();
    }
}
