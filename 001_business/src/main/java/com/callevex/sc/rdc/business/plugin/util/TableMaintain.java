/*
 * Reads table, trigger and column metadata through JDBC and Apache MetaModel, and applies DDL so a
 * target table matches a list of ColumnInfo records. The reading helpers run SQL produced by the
 * RDB dialect chosen by RDB.forName, ask MetaModel's JdbcDataContext, or take the result-set
 * metadata of a query. tabSync is the write entry point: from the column states and whether the
 * table already exists, it chooses createTable or modifyTable. Both of those finish through
 * setDefaultAndIndexAndComment, which runs per-column index, comment and default statements via
 * executeSql. Most validation failures are reported in a ResultResponse; SQL errors are usually
 * rethrown. Connection ownership differs per method, so check whether a given method closes the
 * connection it was handed.
 */
package com.callevex.sc.rdc.business.plugin.util;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.callevex.sc.rdc.business.database.RDB;
import com.callevex.sc.rdc.business.database.impl.HiveDB;
import com.callevex.sc.rdc.business.database.impl.PGSQL;
import com.callevex.sc.rdc.business.plugin.vo.ResultResponse;
import com.callevex.sc.rdc.plugin.api.plugin.vo.ColumnInfo;
import com.callevex.sc.rdc.plugin.api.plugin.vo.TableInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.metamodel.create.TableCreationBuilder;
import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.schema.Column;
import org.apache.metamodel.schema.ColumnType;
import org.apache.metamodel.schema.ColumnTypeImpl;
import org.apache.metamodel.schema.Schema;
import org.apache.metamodel.schema.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述:
 * 1.查询Metamodel中的表结构
 * 2.表结构维护。 创建/更新
 *
 */
public class TableMaintain {
    private static final Logger LOGGER = LoggerFactory.getLogger(TableMaintain.class);

    /**
     * Runs the dialect's table-list SQL for schemaName and maps each row to a TableInfo. Column 1
     * is the table name, and column 2 is the memo. Only the statement and result set are closed;
     * the caller keeps and must close conn. Exceptions are logged and rethrown unchanged.
     */
    public static ArrayList<TableInfo> getAllTabs(Connection conn, String databaseType, String schemaName) throws SQLException {
        LOGGER.info("进入getAllTabs方法,{}", conn);
        PreparedStatement pstm = null;
        ResultSet rs = null;
        ArrayList<TableInfo> tabList = new ArrayList<>();
        try {
            // 2.构造SQL语句
            String sql = RDB.forName(databaseType).getTableInfoSQL(schemaName);
            // 5.执行查询
            pstm = conn.prepareStatement(sql);
            rs = pstm.executeQuery();
            // The column count is read once because a dialect's query may return only names; in
            // that case tableMemo stays unset for every row.
            int colCount =  rs.getMetaData().getColumnCount();
            // 6.构建list
            while (rs.next()) {
                TableInfo tableInfo = new TableInfo();
                tableInfo.setTableName(rs.getString(1));
                if (colCount > 1) {
                    tableInfo.setTableMemo(rs.getString(2));
                }
                tabList.add(tableInfo);
            }
            LOGGER.info("查询全表结束，共有" + tabList.size() + "张表,dbId={}", conn);
        } catch (Exception e) {
            LOGGER.error("查询全表信息失败", e);
            throw e;
        } finally {
            // 关闭连接
            close(null, pstm, rs);
        }
        return tabList;
    }

    /**
     * Closes resources in reverse order of creation (result set, statement, connection) and skips
     * null arguments. An SQLException from one close is swallowed so the remaining closes still
     * run.
     */
    public static void close(Connection conn, Statement stm, ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
            }
        }
        if (stm != null) {
            try {
                stm.close();
            } catch (SQLException e) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
            }
        }
    }


    /**
     * Removes the schema prefix, in lower and in upper case, from the comma-separated table list
     * before asking the dialect for trigger SQL. For example, schema "Ods" and "ods.T1,ODS.T2"
     * become "T1,T2", but a mixed-case "Ods.T3" keeps its prefix. Returns one map per table, with
     * all its trigger names joined by commas. Opens its own connection from ds and closes it in
     * finally.
     */
    public static List<Map<String, Object>> getTriggers(DataSource ds, String tableNames, String dbType, String schemaName) throws SQLException {
        LOGGER.info("进入getTriggers方法,{}", ds);
        tableNames = tableNames.replace(schemaName.toLowerCase() + ".", "");
        tableNames = tableNames.replace(schemaName.toUpperCase() + ".", "");
        // Taken before the try, so if getConnection throws there is nothing yet for finally to
        // close.
        Connection conn = ds.getConnection();
        PreparedStatement pstm = null;
        ResultSet rs = null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> obj = null;
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        try {

            String sql = RDB.forName(dbType).getTriggerSql(schemaName, tableNames.split(","));

            pstm = conn.prepareStatement(sql);
            rs = pstm.executeQuery();

            // The dialect's SQL must return the trigger name in column 1 and the table name in
            // column 2.
            while (rs.next()) {
                obj = new HashMap<String, Object>();
                obj.put("tableName", rs.getString(2));
                obj.put("triggerName", rs.getString(1));
                list.add(obj);
            }

            // Groups rows by table and keeps the order in which tables are first seen. For
            // example, rows (TR1,T1),(TR2,T1),(TR3,T2) give [{T1,"TR1,TR2"},{T2,"TR3"}]. The first
            // map found for a table is itself added to result and then extended in place.
            for (Map<String, Object> map : list) {
                Object value = null;
                for (Map<String, Object> resultMap : result) {
                    if (resultMap.get("tableName").equals(map.get("tableName"))) {
                        value = resultMap.get("triggerName") + "," + map.get("triggerName");
                        resultMap.put("triggerName", value);
                        break;
                    }
                }
                // value is still null only when no earlier entry had this table name, so the row
                // starts a new group.
                if (value == null) {
                    result.add(map);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // 关闭连接
            close(conn, pstm, rs);
        }
        return result;
    }


    /**
     * Looks up the table first by tableName exactly as given, which may already be qualified, and
     * then as schemaName.tableName. If neither is found, it only logs and returns an empty list.
     * conn is wrapped but never closed here.
     */
    public static List<ColumnInfo> queryTableColumns(Connection conn, String schemaName, String tableName) throws Exception {
        JdbcDataContext dc = new JdbcDataContext(conn);
        List<ColumnInfo> colInfos = new ArrayList<ColumnInfo>();
        Table table = dc.getTableByQualifiedLabel(tableName);
        if (null == table) {
            table = dc.getTableByQualifiedLabel(schemaName + "." + tableName);
        }
        if (table != null) {
            for (Column c : table.getColumns()) {
                ColumnInfo cl = new ColumnInfo();
                cl.setColName(c.getName());
                // colType keeps the database's own type name, while metaModelType holds
                // MetaModel's normalized name; createRowDeal later builds columns from the latter.
                cl.setColType(c.getNativeType().toUpperCase()); // getNativeType得到的是数据库类型
                cl.setMetaModelType(c.getType().getName().toUpperCase());
                cl.setPrimaryKey(c.isPrimaryKey());
                cl.setNullable(c.isNullable());
                // Precision is set only when the driver reported a size; otherwise ColumnInfo
                // keeps its own default.
                if (c.getColumnSize() != null) {
                    cl.setPrecision(c.getColumnSize());
                }
                cl.setIndex(c.isIndexed());
                // Every column is marked "A". tabSync treats an all-"A" list as a request to
                // create the table when it does not exist yet.
                cl.setStates("A");
                cl.setColMemo(c.getRemarks());
                colInfos.add(cl);
            }
        } else {
            LOGGER.error("表不存在:" + tableName);
        }
        return colInfos;
    }


    /**
     * Executes caller-supplied SQL whose first two columns are name and type, and fills only
     * colName and an upper-cased colType. The statement and result set close through
     * try-with-resources; conn stays open.
     */
    public static List<ColumnInfo> getTableColumns4Hive(Connection conn, String sql) throws Exception {
        List<ColumnInfo> colInfos = new ArrayList<>();
        try (PreparedStatement pstm = conn.prepareStatement(sql); ResultSet rs = pstm.executeQuery()) {
            while (rs.next()) {
                String colName = rs.getString(1);
                String colTyp = rs.getString(2);
                ColumnInfo colInfo = new ColumnInfo();
                colInfo.setColName(colName);
                colInfo.setColType(colTyp.toUpperCase());
                colInfos.add(colInfo);
            }
            LOGGER.info("表结构信息：" + colInfos.toString());
        }
        return colInfos;
    }

    /**
     * 根据sql语句获取表的字段结构信息
     */
    public static List<ColumnInfo> getSourceTabStructBySql(Connection conn, String sql) throws Exception {
        // 获取字段结构
        LOGGER.info("进入getTabStructBySql方法");
        // Replaces placeholders with the literal '0' so the statement can be prepared and
        // described without binding anything. Both "##" and every "?" are replaced.
        String tmpSql = sql;
        if (tmpSql.contains("##")) {
            tmpSql = tmpSql.replaceAll("##", "'0'");
        }
        if (tmpSql.indexOf("?") >= 0) {
            tmpSql = tmpSql.replaceAll("\\?", "'0'");
        }

        // A quoted ${...} keeps its quotes and gets a bare 0: "d = '${day}'" becomes "d = '0'". An
        // unquoted one becomes '0': "n = ${num}" becomes "n = '0'". In the replacement "$10$2",
        // "$10" reads as group 1 followed by a literal 0, because the pattern has only two groups.
        if (tmpSql.matches("^.+'\\$\\{.+\\}'.*$")) {
            tmpSql = tmpSql.replaceAll("^(.+')\\$\\{.+\\}('.*)$", "$10$2");
        } else if (tmpSql.matches("^.+\\$\\{.+\\}.*$")) {
            tmpSql = tmpSql.replaceAll("^(.+)\\$\\{.+\\}(.*)$", "$1" + "'0'" + "$2");
        }

        List<ColumnInfo> colInfos = new ArrayList<ColumnInfo>();

        PreparedStatement pstm = null;
        try {
            pstm = conn.prepareStatement(tmpSql);
            // Column metadata is first taken from the prepared statement without running it. When
            // the driver returns null, the query is executed once just to get the metadata.
            ResultSetMetaData rsmd = pstm.getMetaData();
            if (null == rsmd) {
                rsmd = pstm.executeQuery().getMetaData();
            }
            int colCount = rsmd.getColumnCount();
            for (int i = 1; i <= colCount; i++) {
                ColumnInfo colInfo = new ColumnInfo();
                colInfo.setColName(rsmd.getColumnLabel(i));
                colInfo.setColType(rsmd.getColumnTypeName(i).toUpperCase());
                // Upper-casing first matters because transColumnType matches upper-case names
                // only. For example, "varchar2" becomes "VARCHAR2" and then "VARCHAR".
                colInfo.setMetaModelType(transColumnType(rsmd.getColumnTypeName(i).toUpperCase()));
                colInfo.setPrimaryKey(false);
                // Only ResultSetMetaData.columnNullable (1) counts as nullable; columnNoNulls (0)
                // and columnNullableUnknown (2) both give false.
                colInfo.setNullable(rsmd.isNullable(i) == 1);
                colInfo.setScale(rsmd.getScale(i));
                colInfo.setPrecision(rsmd.getPrecision(i));
                colInfo.setIndex(false);
                colInfo.setStates("A");
                colInfos.add(colInfo);
            }
            LOGGER.info("表结构信息：" + colInfos.toString());
        } finally {
            // Unlike the other reading helpers, this one closes the caller's connection too, so
            // conn cannot be reused after the call.
            close(conn, pstm, null);
        }

        return colInfos;
    }

    /**
     * With a blank schemaName, the lookup is by label, so tableName may be qualified. With a
     * schema, the schema is resolved by name and the table looked up by name inside it. In that
     * branch, any exception, including the "schema not found" one thrown here, is replaced by a
     * new Exception that names ds and the schema. The connection from ds is always closed in
     * finally.
     */
    public static boolean validateTableExist(DataSource ds, String tableName, String schemaName) throws Exception {

        Connection conn = ds.getConnection();
        try {
            JdbcDataContext dc = new JdbcDataContext(conn);
            Table table = null;
            // FIXME: 如果用户没有设置schemaName,说明需要 获取表基类名是唯一的标识, 如果目标数据库中有多个Schema下含有同名表,该结果有误(非唯一值)
            if (!StrUtil.isNotBlank(schemaName)) {
                table = dc.getTableByQualifiedLabel(tableName);
                if (table == null) {
                    return false;
                } else {
                    return true;
                }
            } else {
                try {
                    Schema s = dc.getSchemaByName(schemaName);
                    if (s == null) {
                        throw new Exception("找不到数据库连接!");
                    }
                    table = s.getTableByName(tableName);
                    if (table == null) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (Exception exc) {
                    throw new Exception("dbId:" + ds + "查找Schema失败:" + schemaName);
                }
            }
        } finally {
            try {
                conn.close();
            } catch (SQLException e) {
                LOGGER.error("关闭连接失败", e);
            }
        }
    }


    /**
     * A column with an empty state fails the request before anything is touched. operateFlag stays
     * true only if every state is "A". The loop stops at the first non-"A" state, so later columns
     * are validated by modifyTable's state check instead. For example, [A,A] with no table means
     * create; [A,U] with an existing table means modify; [A,U] with no table means failure. An
     * existing table is always modified, even for [A,A], which adds those columns.
     */
    public static ResultResponse tabSync(DataSource ds, String schemaName, String tableName, List<ColumnInfo> columnInfos, String dbType) throws Exception {
        LOGGER.info("进入tabSync表同步方法");
        ResultResponse response = new ResultResponse();
        Connection conn = ds.getConnection();
        try {
            boolean operateFlag = true;
            for (ColumnInfo colInfo : columnInfos) {
                if (StrUtil.isEmpty(colInfo.getStates())) {
                    LOGGER.error("表字段{}，状态为空", colInfo.getColName());
                    response.setMessage("表字段" + colInfo.getColName() + "，状态为空");
                    response.setSuccess(false);
                    return response;
                }
                // 比对表字段状态是否  只有新增不是新增字段
                if (!"A".equals(colInfo.getStates())) {
                    operateFlag = false;
                    break;
                }
            }

            JdbcDataContext dc = new JdbcDataContext(conn);
            Table table = dc.getTableByQualifiedLabel(tableName);

            // 如果表不存在需要创建表,不需要更新
            if (null == table && !tableName.contains(".")) {
                table = dc.getTableByQualifiedLabel(schemaName + "." + tableName);
            }
            if (!operateFlag && table == null) {
                LOGGER.error("需更新的表已被在数据库删除，请检查表的是否存在！");
                response.setMessage("需更新的表已被在数据库删除，请检查表的是否存在！");
                response.setSuccess(false);
                return response;
            }
            if (table != null) operateFlag = false;

            // 处理该表中字段
            if (operateFlag) {
                return createTable(schemaName, tableName, columnInfos, dc, dbType);
            } else {
                return modifyTable(schemaName, tableName, columnInfos, dc, dbType);
            }

        } catch (Exception e) {
            LOGGER.error("执行表同步发生异常", e);
            throw e;
        } finally {
            // The connection wrapped by the data context is closed here, after createTable or
            // modifyTable has finished all its statements.
            conn.close();
        }
    }

    /**
     * For each column not in state "S", builds a type string and runs one ADD, MODIFY or DROP
     * statement from the dialect. Each statement is executed immediately, so columns handled
     * before a failing one remain changed. After all columns, defaults, indexes and comments are
     * applied to the "A" and "U" columns.
     */
    private static ResultResponse modifyTable(String schemaName, String tableName, List<ColumnInfo> columnInfos, JdbcDataContext dc, String dbType) throws Exception {
        ResultResponse response = new ResultResponse();
        Table table = dc.getTableByQualifiedLabel(tableName);
        if (table == null) {
            table = dc.getTableByQualifiedLabel(schemaName + "." + tableName);
            if (null == table) {
                LOGGER.error("目标库不存在该表：{}", tableName);
                response.setMessage("目标库不存在该表：" + tableName);
                response.setSuccess(false);
                return response;
            }
        }

        LOGGER.info("dbType:{}", dbType);
        RDB db = RDB.forName(dbType);

        for (ColumnInfo colInfo : columnInfos) {
            // 1. 对于未作修改的,直接跳过,不做处理
            if ("S".equals(colInfo.getStates())) {
                continue;
            }

            // Builds the type suffix. Length gives "(len)", and a positive precision replaces it
            // with "(p)" or "(p,s)". For example, VARCHAR with length 50 gives VARCHAR(50), and
            // NUMBER with precision 10 and scale 2 gives NUMBER(10,2).
            String combinType = colInfo.getColType();
            if (colInfo.getLength() > 0) {
                combinType = combinType + "(" + colInfo.getLength() + ")";
            }
            if (colInfo.getPrecision() > 0) {
                if (colInfo.getScale() > 0) {
                    // Precision equal to scale is accepted: (3,3) passes, while (2,5) stops the
                    // whole method with a failure response.
                    if (colInfo.getPrecision() < colInfo.getScale()) {
                        LOGGER.error("小数位数应小于总长度：{}", colInfo.getColName());
                        response.setMessage("小数位数应小于总长度：" + colInfo.getColName());
                        response.setSuccess(false);
                        return response;
                    }
                    combinType = colInfo.getColType() + "(" + colInfo.getPrecision() + "," + colInfo.getScale() + ")";
                } else {
                    combinType = colInfo.getColType() + "(" + colInfo.getPrecision() + ")";
                }
            }

            String colName = colInfo.getColName();
            String sql;

            // 2. 根据状态，生成相应状态的SQL语句（新增一列、修改一列、删除一列）
            if ("A".equals(colInfo.getStates())) {  // add new one
                sql = db.getAddColumnSQL(tableName, colName, combinType);
                LOGGER.info("新增列:" + sql);
            } else if ("U".equals(colInfo.getStates())) { // update now
                sql = db.getModifyColumnSQL(tableName, colName, combinType);
                LOGGER.info("修改列:" + sql);
            } else if ("D".equals(colInfo.getStates())) { // delete old one
                sql = db.getDelColumnSQL(tableName, colName);
                LOGGER.info("删除列:" + sql);
            } else {  // 非ADUS子段校验
                LOGGER.error("列状态异常，非A/U/D/S");
                response.setMessage("列状态异常，非A/U/D/S");
                response.setSuccess(false);
                return response;
            }

            // 3. 执行SQL语句
            PreparedStatement statement = null;
            try {
                // Runs on the connection wrapped by dc, which is the one tabSync opened and closes
                // afterwards.
                statement = dc.getConnection().prepareStatement(sql);
                statement.execute();
            } finally {
                if (statement != null) {
                    // If closing fails, the method returns a failure even though this column's DDL
                    // has already executed.
                    try {
                        statement.close();
                    } catch (SQLException exc) {
                        LOGGER.error("修改表时关闭statement出错", exc);
                        response.setMessage("修改表时关闭statement出错");
                        response.setException(exc);
                        response.setSuccess(false);
                        return response;
                    }
                }
            }
        }

        // 4. 设置字段默认值、索引和备注
        List<ColumnInfo> columnInfoList = columnInfos.stream().filter(col -> col.getStates().equals("A") || col.getStates().equals("U")).collect(Collectors.toList());
        Schema schema;
        if (StrUtil.isEmpty(schemaName)) {
            schema = dc.getDefaultSchema();
        } else {
            // For PGSQL the default schema is used even when a schemaName was given.
            if (db instanceof PGSQL) {
                schema = dc.getDefaultSchema();
            } else {
                schema = dc.getSchemaByName(schemaName);
            }

        }
        // 找不到该Schema时,使用已修改的表所在的Schema
        if (schema == null) {
            // table is non-null here, because the lookup at the start of the method returned early
            // otherwise.
            schema = table.getSchema();
        }
        setDefaultAndIndexAndComment(columnInfoList, db, schema.getName(), tableName, dc, response);
        return response;
    }

    /**
     * 表不存在,则新建.
     */
    private static ResultResponse createTable(String schemaName, String tableName, List<ColumnInfo> columnInfos, JdbcDataContext dc, String dbType) throws Exception {
        // Fails if the table label already resolves. The new table is built inside
        // dc.executeUpdate, with one builder column per ColumnInfo from createRowDeal. The first
        // invalid column ends the callback before the builder executes, so no table is created.
        // After creation, all columns get defaults, indexes and comments. The response reflects
        // whatever the callback set.
        ResultResponse response = new ResultResponse();
        // 1. 检查表是否已存在
        Table table = dc.getTableByQualifiedLabel(tableName);
        if (table != null) {
            LOGGER.error("目标库已存在该表：{}", tableName);
            response.setSuccess(false);
            response.setMessage("目标库已存在该表：" + tableName);
            return response;
        }

        dc.executeUpdate(callback -> {
            // Drops everything up to the first dot. "ods.t1" gives "t1"; with no dot, indexOf is
            // -1, so substring(0) keeps the whole name.
            String simpleTable = tableName.substring(tableName.indexOf(".") + 1); // create now
            Schema schema;
            if (StrUtil.isEmpty(schemaName)) {
                schema = dc.getDefaultSchema();
            } else {
                schema = dc.getSchemaByName(schemaName);
            }
            TableCreationBuilder builder = callback.createTable(schema, simpleTable);
            RDB db = RDB.forName(dbType);
            // 3. 处理表中的每一列(构建语句)
            for (ColumnInfo colInfo : columnInfos) {
                createRowDeal(builder, colInfo, response);  // 每个字段的处理,都会赋值success字段.
                // createRowDeal sets success on every valid column, so the flag is true here only
                // while all columns so far were accepted.
                if (!response.isSuccess()) {
                    return;
                }
            }

            // 4. 执行
            Table createdTable;
            try {
                createdTable = builder.execute();
            } catch (Exception e) {
                LOGGER.error("表创建失败", e);
                response.setException(e);
                response.setMessage("表创建失败");
                response.setSuccess(false);
                return;
            }

            // 5. 表创建成功时，设置默认值
            if (createdTable != null) {
                LOGGER.info("表创建成功，开始建立索引，备注");
                // Receives the full tableName and the name of the schema the table was created in,
                // which the dialect uses in its statements.
                setDefaultAndIndexAndComment(columnInfos, db, schema.getName(), tableName, dc, response);
            } else {
                // When execute returns null, only a log line is written; the response is not
                // changed here.
                LOGGER.info("表创建失败，开始建立索引，备注");
            }

        });
        return response;
    }

    /**
     * Hive statements are executed one by one, and the update count is added only when execute
     * returned false (no result set). Other dialects send all statements in one JDBC batch and sum
     * the returned counts. JDBC's Statement.SUCCESS_NO_INFO (-2) entries are added as they are.
     * Only the statement is closed; the connection is left to the caller.
     */
    private static Long executeSql(RDB rdb, Connection conn, List<String> sqlList) throws SQLException {

        Statement stm = null;
        long updateCount = 0L;
        try {
            stm = conn.createStatement();
            if (rdb instanceof HiveDB) {
                for (String sql : sqlList) {
                    boolean result = stm.execute(sql);
                    if (!result) {
                        updateCount += stm.getUpdateCount();
                    }
                }
            } else {
                for (String sql : sqlList) {
                    stm.addBatch(sql);
                }
                int[] countArr = stm.executeBatch();
                for (int value : countArr) {
                    updateCount += value;
                }
            }
            return updateCount;
        } finally {
            close(null, stm, null);
        }
    }

    /**
     * Maps upper-case vendor type names to MetaModel's names; any other name passes through
     * unchanged. The result is later given to ColumnTypeImpl.valueOf. For example, "LONG" becomes
     * "BIGINT", while "NUMBER" stays "NUMBER".
     */
    private static String transColumnType(String type) throws Exception {
        String columnType;
        switch (type) {
            case "LONG":
                columnType = "BIGINT";
                break;
            case "TEXT":
                columnType = "CLOB";
                break;
            case "VARCHAR2":
                columnType = "VARCHAR";
                break;
            case "NVARCHAR2":
                columnType = "NVARCHAR";
                break;
            case "DATETIME":
                columnType = "TIMESTAMP";
                break;
            case "INT":
                columnType = "INTEGER";
                break;
            case "BINARY_FLOAT":
                columnType = "FLOAT";
                break;
            case "BINARY_DOUBLE":
                columnType = "DOUBLE";
                break;
            default:
                columnType = type;
                break;
        }
        return columnType;
    }

    /**
     * Adds one column to the builder and records the outcome in response. There are three shapes.
     * A positive precision with positive scale on a non-time type gives a native DECIMAL(p,s),
     * whatever the declared type. A positive precision with scale 0 gives the declared type with
     * size p. Otherwise the declared type is used alone. For example, NUMERIC with p10 and s2
     * becomes DECIMAL(10,2), VARCHAR with p50 and s0 becomes VARCHAR of size 50, and TIMESTAMP
     * with p23 stays plain TIMESTAMP.
     */
    private static void createRowDeal(TableCreationBuilder builder, ColumnInfo colInfo, ResultResponse response) {

        // 检查字段是否都有字段名和字段类型
        if (StrUtil.isNotBlank(colInfo.getColName()) && StrUtil.isNotBlank(colInfo.getMetaModelType())) {
            String colName = colInfo.getColName();
            // ColumnTypeImpl.valueOf resolves MetaModel's type by name and returns null for an
            // unknown name, which the next check turns into a failure.
            ColumnType type = ColumnTypeImpl.valueOf(colInfo.getMetaModelType());

            if (type == null) {
                LOGGER.error("列类型非自然类型：" + colInfo.getMetaModelType());
                response.setMessage("列类型非自然类型：" + colInfo.getMetaModelType());
                response.setSuccess(false);
                return;
            }

            // Time-based types skip the size branch, so a precision reported for a timestamp
            // column is not turned into a size.
            if (colInfo.getPrecision() > 0 && !type.isTimeBased()) {
                if (colInfo.getScale() > 0) {
                    if (colInfo.getPrecision() < colInfo.getScale()) {
                        LOGGER.error("小数位数应小于总长度：" + colInfo.getColName());
                        response.setMessage("小数位数应小于总长度：" + colInfo.getColName());
                        response.setSuccess(false);
                        return;
                    }
                    String combinType = "DECIMAL" + "(" + colInfo.getPrecision() + "," + colInfo.getScale() + ")";
                    // 生成sql
                    if (colInfo.isPrimaryKey()) {
                        builder.withColumn(colName).ofNativeType(combinType).asPrimaryKey().nullable(colInfo.isNullable());
                    } else {
                        builder.withColumn(colName).ofNativeType(combinType).nullable(colInfo.isNullable());
                    }
                } else { // scale位数为0, 当整数处理
                    if (colInfo.isPrimaryKey()) {
                        builder.withColumn(colName).ofType(type).ofSize(colInfo.getPrecision()).asPrimaryKey().nullable(colInfo.isNullable());
                    } else {
                        builder.withColumn(colName).ofType(type).ofSize(colInfo.getPrecision()).nullable(colInfo.isNullable());
                    }
                }

            } else {
                // The org.apache.metamodel.schema.builder.ColumnBuilderImpl.ofType(...) has size,
                // and don't need to  SetLength() method.
                if (colInfo.isPrimaryKey()) {
                    builder.withColumn(colName).ofType(type).asPrimaryKey().nullable(colInfo.isNullable());
                } else {
                    builder.withColumn(colName).ofType(type).nullable(colInfo.isNullable());
                }
            }

            // Set on every accepted column, which also clears a false left by an earlier step on
            // the same response.
            response.setSuccess(true);
        } else {
            LOGGER.error("维护的列名或列类型有为空。列名：" + colInfo.getColName() + ",类型：" + colInfo.getColType());
            response.setMessage("维护的列名或列类型有为空。列名：" + colInfo.getColName() + ",类型：" + colInfo.getColType());
            response.setSuccess(false);
        }
    }

    /**
     * For each column, builds up to three statements and runs them together. An index is added if
     * requested, the column is not a primary key, and it is not already indexed. A comment is
     * added if a memo is present. A default is added if the dialect returns one. A failure is
     * recorded in response and the loop goes on, so the response keeps the last failure's message
     * and exception.
     */
    private static void setDefaultAndIndexAndComment(List<ColumnInfo> columnInfos, RDB db, String schemaName, String tableName, JdbcDataContext dc, ResultResponse response) {
        List<String> sqls = new ArrayList<>();
        for (ColumnInfo col : columnInfos) {
            // Each column's statements are sent as a separate batch, so the list is reset before
            // it is built again.
            sqls.clear();
            String tmp;

            // Resolved again for each column, first by the given label and then with the schema
            // prefix, the same way as the other lookups.
            Table table = dc.getTableByQualifiedLabel(tableName);
            if (table == null) {
                table = dc.getTableByQualifiedLabel(schemaName + "." + tableName);
            }
            Column column = table.getColumnByName(col.getColName());

            // 创建索引
            if (col.isIndex() && !col.isPrimaryKey() && !column.isIndexed()) { // Caution of primary key or is indexed
                tmp = db.getCreateIndexSQL(schemaName, tableName, col.getColName());
                sqls.add(tmp);
            }

            if (!StrUtil.isEmpty(col.getColMemo())) {
                // get column TypeName
                String colType = col.getColType();
                // Rebuilds the type string the same way modifyTable does, because the dialect's
                // comment statement needs the column type; the precision/scale check is not
                // repeated here.
                if (col.getLength() > 0) {
                    colType = colType + "(" + col.getLength() + ")";
                }

                if (col.getPrecision() > 0) {
                    if (col.getScale() > 0) {
                        colType = col.getColType() + "(" + col.getPrecision() + "," + col.getScale() + ")";
                    } else {
                        colType = col.getColType() + "(" + col.getPrecision() + ")";
                    }
                }
                // 注释
                tmp = db.getColumnCommentSQL(schemaName, tableName, col.getColName(), colType, col.getColMemo());
                sqls.add(tmp);
            }

            // 默认值
            boolean isGUID = col.getColName().equals("DCGUID");
            tmp = db.getSetColumnDefaultSQL(schemaName, tableName, col.getColName(), col.getDefaultValue(), isGUID);
            // An empty or null result from the dialect means no default statement for this column.
            if (!StrUtil.isEmpty(tmp)) {
                sqls.add(tmp);
            }

            // 执行
            try {
                // An empty list is still passed on; for non-Hive dialects an empty batch adds
                // nothing to the count.
                executeSql(db, dc.getConnection(), sqls);
            } catch (Exception e) {
                LOGGER.error("创建默认值或索引或备注失败：{}", JSON.toJSONString(sqls), e);
                response.setException(e);
                response.setMessage("创建默认值或索引或备注失败：" + JSON.toJSONString(sqls));
                response.setSuccess(false);
            }
        }
    }
}
