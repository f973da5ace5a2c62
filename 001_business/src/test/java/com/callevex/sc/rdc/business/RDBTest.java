/*
 * Checks the RDB dialect factory. Each dialect constant must map to its implementation class, and
 * the test and system-date queries must return a row on live MariaDB and PostgreSQL servers.
 * Generated SQL must quote identifiers and escape literals.
 */
package com.callevex.sc.rdc.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callevex.sc.rdc.business.database.RDB;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.Test;

public class RDBTest {

    @Test
    public void forNameGivesEachDialectAndFallsBackToOracle() {
        // Each pair is a dialect name and the simple class name forName must return; the last
        // pair, an unlisted name, expects the Oracle fallback.
        String[][] dialects = {{RDB.ORACLE, "OracleDB"}, {RDB.DAMENG, "DamengDB"}, {RDB.MYSQL, "MySqlDB"},
                {RDB.KINGBASEES, "KingbaseESDB"}, {RDB.SQLSERVER, "SQLServerDB"}, {RDB.SQLSERVER2000, "SQLServer2000DB"},
                {RDB.H2, "H2DB"}, {RDB.DB2, "DB2DB"}, {RDB.HIVE, "HiveDB"}, {RDB.PGSQL, "PGSQL"},
                {RDB.TDENGINE, "TDengine"}, {RDB.TDENGINE_RS, "TDengine_RS"}, {"mysql", "OracleDB"}};
        for (String[] dialect : dialects) {
            assertEquals(dialect[0], dialect[1], RDB.forName(dialect[0]).getClass().getSimpleName());
        }
    }

    @Test
    public void dialectSqlRunsOnTheRealServers() throws Exception {
        assertRuns(TestDatabases.mariaDb(), RDB.forName(RDB.MYSQL));
        assertRuns(TestDatabases.postgres(), RDB.forName(RDB.PGSQL));
    }

    private static void assertRuns(DataSource ds, RDB db) throws Exception {
        try (Connection conn = ds.getConnection(); Statement stm = conn.createStatement()) {
            // Each query must yield at least one row; getSysDateSQL is given null.
            for (String sql : new String[]{db.getTestSQL(), db.getSysDateSQL(null)}) {
                try (ResultSet rs = stm.executeQuery(sql)) {
                    assertTrue(sql, rs.next());
                }
            }
        }
    }

    @Test
    public void literalsAreEscaped() {
        assertEquals("alter table T add `a` INT", RDB.forName(RDB.MYSQL).getAddColumnSQL("T", "a", "INT"));
        // A single quote inside a value is doubled, so B'C is emitted as 'B''C'.
        assertTrue(RDB.forName(RDB.ORACLE).getTriggerSql("s", new String[]{"A", "B'C"}).endsWith("in ('A','B''C')"));
        assertTrue(RDB.forName(RDB.MYSQL).getTriggerSql("s", null).endsWith("in('')"));
        // The schema a\'b comes out as 'a\\''b': on MySQL both the backslash and the quote are
        // doubled.
        assertTrue(RDB.forName(RDB.MYSQL).getTableInfoSQL("a\\'b").endsWith("table_schema='a\\\\''b'"));
    }
}
