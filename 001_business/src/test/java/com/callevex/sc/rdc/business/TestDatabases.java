/*
 * Builds the data sources for the live MariaDB and PostgreSQL test servers and runs setup
 * statements on them. Each connection setting goes through setting before falling back to a local
 * default.
 */
package com.callevex.sc.rdc.business;

import com.mysql.cj.jdbc.MysqlDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * The real servers of the tests: a system property or environment variable (MARIADB_URL for
 * mariadb.url) overrides each default, which points at this machine.
 */
public final class TestDatabases {

    public static String setting(String name, String defaultValue) {
        // A system property wins over the environment variable, whose name is the setting
        // upper-cased with dots turned into underscores, so postgres.user reads POSTGRES_USER.
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value == null ? defaultValue : value;
    }

    public static DataSource mariaDb() {
        MysqlDataSource ds = new MysqlDataSource();
        ds.setURL(setting("mariadb.url", "jdbc:mysql://127.0.0.1:3306/test"));
        ds.setUser(setting("mariadb.user", "root"));
        ds.setPassword(setting("mariadb.password", ""));
        return ds;
    }

    public static DataSource postgres() {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setURL(setting("postgres.url", "jdbc:postgresql://127.0.0.1:5432/test"));
        ds.setUser(setting("postgres.user", "postgres"));
        ds.setPassword(setting("postgres.password", ""));
        return ds;
    }

    public static void execute(DataSource ds, String... sqls) throws SQLException {
        try (Connection conn = ds.getConnection(); Statement stm = conn.createStatement()) {
            // Statements run in order on one connection; the first failure throws and skips the
            // rest.
            for (String sql : sqls) {
                stm.execute(sql);
            }
        }
    }
}
