/*
 * Exercises TableMaintain against live servers. createTables builds the fixture tables and
 * triggers once. The tests then read table lists, triggers and column structure, check table
 * existence, and drive tabSync through creating and altering a table and through its error
 * messages. The describe helper reads information_schema, so the expected strings show exactly
 * what the server holds after each sync.
 */
package com.callevex.sc.rdc.business.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callevex.sc.rdc.business.TestDatabases;
import com.callevex.sc.rdc.business.database.RDB;
import com.callevex.sc.rdc.business.plugin.vo.ResultResponse;
import com.callevex.sc.rdc.plugin.api.plugin.vo.ColumnInfo;
import com.callevex.sc.rdc.plugin.api.plugin.vo.TableInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

public class TableMaintainTest {

    private static final DataSource MARIADB = TestDatabases.mariaDb();
    /**
     * The current database of a MariaDB connection, read once in createTables and passed as the
     * schema to most TableMaintain calls.
     */
    private static String schema;

    @BeforeClass
    public static void createTables() throws Exception {
        try (Connection conn = MARIADB.getConnection()) {
            schema = conn.getCatalog();
        }
        // Dropping first lets a rerun start clean. tm_t1 gets a key, a NOT NULL commented column
        // and two triggers, while tm_t2 gets no comment and one trigger; these fix the counts the
        // later tests expect.
        TestDatabases.execute(MARIADB, "DROP TABLE IF EXISTS tm_t1", "DROP TABLE IF EXISTS tm_t2",
                "CREATE TABLE tm_t1 (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL COMMENT 'the name', amount DECIMAL(10,2)) COMMENT 'table one'",
                "CREATE TABLE tm_t2 (id INT)",
                "CREATE TRIGGER tm_t1_bi BEFORE INSERT ON tm_t1 FOR EACH ROW SET NEW.name = UPPER(NEW.name)",
                "CREATE TRIGGER tm_t1_bu BEFORE UPDATE ON tm_t1 FOR EACH ROW SET NEW.name = UPPER(NEW.name)",
                "CREATE TRIGGER tm_t2_bi BEFORE INSERT ON tm_t2 FOR EACH ROW SET NEW.id = NEW.id + 1");
        TestDatabases.execute(TestDatabases.postgres(), "DROP TABLE IF EXISTS tm_pg", "CREATE TABLE tm_pg (id INT)");
    }

    @Test
    public void getAllTabsListsTheSchemasTables() throws Exception {
        try (Connection conn = MARIADB.getConnection()) {
            // MySQL names come back schema-qualified, so lookups use schema plus table.
            Map<String, String> tabs = TableMaintain.getAllTabs(conn, RDB.MYSQL, schema).stream()
                    .collect(Collectors.toMap(TableInfo::getTableName, TableInfo::getTableMemo));
            assertEquals("table one", tabs.get(schema + ".tm_t1"));
            // A table with no comment yields an empty memo rather than null.
            assertEquals("", tabs.get(schema + ".tm_t2"));
        }
        try (Connection conn = TestDatabases.postgres().getConnection()) {
            List<String> names = TableMaintain.getAllTabs(conn, RDB.PGSQL, "public").stream()
                    .map(TableInfo::getTableName).collect(Collectors.toList());
            assertTrue(names.contains("tm_pg"));
        }
    }

    @Test
    public void getTriggersJoinsEachTablesTriggers() throws Exception {
        // The tables go in as one comma-separated string of qualified names. Each result map
        // carries a bare tableName and that table's triggers joined by commas.
        Map<Object, Object> triggers = TableMaintain.getTriggers(MARIADB, schema + ".tm_t1," + schema + ".tm_t2", RDB.MYSQL, schema)
                .stream().collect(Collectors.toMap(m -> m.get("tableName"), m -> m.get("triggerName")));
        assertEquals(2, triggers.size());
        // Sorted so the test does not depend on the order of the joined trigger names.
        assertEquals(Arrays.asList("tm_t1_bi", "tm_t1_bu"), Arrays.stream(((String) triggers.get("tm_t1")).split(","))
                .sorted().collect(Collectors.toList()));
        assertEquals("tm_t2_bi", triggers.get("tm_t2"));
    }

    @Test
    public void columnStructureFromMetaModelQueryAndDescribe() throws Exception {
        try (Connection conn = MARIADB.getConnection()) {
            // Columns come back in table order, with key, nullability, comment, and the VARCHAR
            // length as precision.
            List<ColumnInfo> cols = TableMaintain.queryTableColumns(conn, schema, "tm_t1");
            assertEquals(Arrays.asList("id", "name", "amount"), names(cols));
            assertTrue(cols.get(0).isPrimaryKey());
            assertFalse(cols.get(1).isNullable());
            assertEquals("the name", cols.get(1).getColMemo());
            assertEquals(20, cols.get(1).getPrecision());

            // Runs the given describe statement and takes each row's column name and type text,
            // including precision and scale.
            List<ColumnInfo> described = TableMaintain.getTableColumns4Hive(conn, "describe tm_t1");
            assertEquals(Arrays.asList("id", "name", "amount"), names(described));
            assertEquals("DECIMAL(10,2)", described.get(2).getColType());
        }
        // The statement carries a ? parameter, a ## marker and a '${user}' literal, yet the call
        // still reports the select list. The alias total names the third column, id maps to
        // MetaModel INTEGER, and total keeps scale 2.
        List<ColumnInfo> bySql = TableMaintain.getSourceTabStructBySql(MARIADB.getConnection(),
                "select id, name, amount total from tm_t1 where id = ? and name = ## and name <> '${user}'");
        assertEquals(Arrays.asList("id", "name", "total"), names(bySql));
        assertEquals("INTEGER", bySql.get(0).getMetaModelType());
        assertEquals(2, bySql.get(2).getScale());
    }

    @Test
    public void validateTableExistWithAndWithoutSchema() throws Exception {
        // With a schema the lookup stays in that schema. With null, the existing tm_t2 is still
        // found, and an empty schema gives false for a missing table.
        assertTrue(TableMaintain.validateTableExist(MARIADB, "tm_t1", schema));
        assertFalse(TableMaintain.validateTableExist(MARIADB, "tm_none", schema));
        assertTrue(TableMaintain.validateTableExist(MARIADB, "tm_t2", null));
        assertFalse(TableMaintain.validateTableExist(MARIADB, "tm_none", ""));
    }

    @Test
    public void tabSyncCreatesThenAltersTheTable() throws Exception {
        // Dropping first makes the first tabSync a create, since every column is in state A.
        TestDatabases.execute(MARIADB, "DROP TABLE IF EXISTS tm_sync");
        ColumnInfo id = column("ID", "INTEGER", "INTEGER", 10, 0, "A");
        id.setPrimaryKey(true);
        ColumnInfo name = column("NAME", "VARCHAR", "VARCHAR", 30, 0, "A");
        name.setNullable(true);
        name.setIndex(true);
        name.setColMemo("it's the name");
        name.setDefaultValue("none");
        ColumnInfo price = column("PRICE", "DECIMAL", "DECIMAL", 12, 2, "A");
        price.setNullable(true);
        assertSuccess(TableMaintain.tabSync(MARIADB, schema, "tm_sync", Arrays.asList(id, name, price), RDB.MYSQL));

        // Each bracket is name, key, type, default, comment, nullable. Lowercase null is a SQL
        // NULL printed by the helper, while NULL is text the server itself reports as the default.
        assertEquals("[ID, PRI, int(10), null, , NO], [NAME, MUL, varchar(30), 'none', it's the name, YES],"
                + " [PRICE, , decimal(12,2), NULL, , YES]", describe("tm_sync"));

        // In the second sync, S leaves ID alone, U alters NAME to length 40 with its default and
        // comment cleared, D drops PRICE and A adds CODE.
        id.setStates("S");
        name.setStates("U");
        name.setPrecision(40);
        name.setIndex(false);
        name.setColMemo(null);
        name.setDefaultValue(null);
        price.setStates("D");
        // CODE has no MetaModel type, only the database type VARCHAR, and still comes out as
        // varchar(8).
        ColumnInfo code = column("CODE", "VARCHAR", null, 8, 0, "A");
        code.setIndex(true);
        code.setDefaultValue("X");
        code.setColMemo("code");
        assertSuccess(TableMaintain.tabSync(MARIADB, schema, "tm_sync", Arrays.asList(id, name, price, code), RDB.MYSQL));
        // PRICE is gone and CODE is appended after the remaining columns.
        assertEquals("[ID, PRI, int(10), null, , NO], [NAME, MUL, varchar(40), NULL, , YES], [CODE, MUL, varchar(8), 'X', code, YES]",
                describe("tm_sync"));
    }

    @Test
    public void tabSyncErrorPaths() throws Exception {
        // A column with a null state fails with a message naming the column.
        ColumnInfo noState = column("A", "INTEGER", "INTEGER", 0, 0, null);
        assertFailure("表字段A，状态为空", TableMaintain.tabSync(MARIADB, schema, "tm_new", Collections.singletonList(noState), RDB.MYSQL));

        // Scale 4 over precision 2 is rejected before any table is created, and the same message
        // comes back for the existing tm_t2.
        ColumnInfo badScale = column("B", "DECIMAL", "DECIMAL", 2, 4, "A");
        assertFailure("小数位数应小于总长度：B", TableMaintain.tabSync(MARIADB, schema, "tm_new", Collections.singletonList(badScale), RDB.MYSQL));
        assertFalse(TableMaintain.validateTableExist(MARIADB, "tm_new", schema));
        assertFailure("小数位数应小于总长度：B", TableMaintain.tabSync(MARIADB, schema, "tm_t2", Collections.singletonList(badScale), RDB.MYSQL));

        ColumnInfo badState = column("C", "INTEGER", "INTEGER", 0, 0, "X");
        // Any state outside A, U, D and S is rejected.
        assertFailure("列状态异常，非A/U/D/S", TableMaintain.tabSync(MARIADB, schema, "tm_t2", Collections.singletonList(badState), RDB.MYSQL));

        // A column in state U on a table that does not exist fails.
        ColumnInfo update = column("D", "INTEGER", "INTEGER", 0, 0, "U");
        assertFailure("需更新的表已被在数据库删除，请检查表的是否存在！",
                TableMaintain.tabSync(MARIADB, schema, "tm_gone", Collections.singletonList(update), RDB.MYSQL));
    }

    private static ColumnInfo column(String name, String colType, String metaModelType, int precision, int scale, String states) {
        ColumnInfo col = new ColumnInfo();
        col.setColName(name);
        col.setColType(colType);
        col.setMetaModelType(metaModelType);
        col.setPrecision(precision);
        col.setScale(scale);
        col.setStates(states);
        return col;
    }

    private static List<String> names(List<ColumnInfo> cols) {
        return cols.stream().map(ColumnInfo::getColName).collect(Collectors.toList());
    }

    /**
     * Lists the table's columns in ordinal order as [name, key, type, default, comment, nullable]
     * groups joined by commas; a SQL NULL is appended as null.
     */
    private static String describe(String table) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection conn = MARIADB.getConnection(); Statement stm = conn.createStatement();
             ResultSet rs = stm.executeQuery("SELECT column_name, column_key, column_type, column_default, column_comment, is_nullable"
                     + " FROM information_schema.columns WHERE table_schema = database() AND table_name = '" + table + "' ORDER BY ordinal_position")) {
            while (rs.next()) {
                sb.append(sb.length() == 0 ? "[" : ", [");
                for (int i = 1; i <= 6; i++) {
                    sb.append(i == 1 ? "" : ", ").append(rs.getString(i));
                }
                sb.append("]");
            }
        }
        return sb.toString();
    }

    private static void assertSuccess(ResultResponse response) {
        assertTrue(response.getMessage(), response.isSuccess());
    }

    /**
     * The message must match exactly, so any change to tabSync's text breaks these tests.
     */
    private static void assertFailure(String message, ResultResponse response) {
        assertFalse(response.isSuccess());
        assertEquals(message, response.getMessage());
    }
}
