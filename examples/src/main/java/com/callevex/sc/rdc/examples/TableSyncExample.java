/*
 * Checks through TableMaintain whether the table exists in the schema and builds the column list
 * to match, then hands that list with the dialect to tabSync. Afterwards it reads the schema's
 * tables and the table's columns back over a fresh connection. Each run therefore either creates
 * the two-column table or adds one more column, so reruns grow the table by one column each time.
 */
package com.callevex.sc.rdc.examples;

import cn.hutool.db.ds.simple.SimpleDataSource;

import com.callevex.sc.rdc.business.plugin.util.TableMaintain;
import com.callevex.sc.rdc.business.plugin.vo.ResultResponse;
import com.callevex.sc.rdc.plugin.api.plugin.vo.ColumnInfo;
import com.callevex.sc.rdc.plugin.api.plugin.vo.TableInfo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Syncs a table: creates it with an ID and a NAME column, or adds a column when it exists; then
 * prints the schema's tables, the table's columns and whether it exists.
 * <p>
 * Arguments: jdbcUrl dialect schema table [user] [password]
 */
public class TableSyncExample {

    public static void main(String[] args) throws Exception {
        String url = args[0], dialect = args[1], schema = args[2], table = args[3];
        // The user defaults to root and the password to an empty string when the fifth and sixth
        // arguments are absent.
        DataSource ds = new SimpleDataSource(url, args.length > 4 ? args[4] : "root", args.length > 5 ? args[5] : "");

        List<ColumnInfo> columns = new ArrayList<>();
        if (TableMaintain.validateTableExist(ds, table, schema)) {
            try (Connection conn = ds.getConnection()) {
                // The new column's name comes from the current column count, e.g. a table holding
                // ID and NAME gets COL_3, and the next run adds COL_4.
                columns.add(column("COL_" + (TableMaintain.queryTableColumns(conn, schema, table).size() + 1), 20, false));
            }
        } else {
            columns.add(column("ID", 10, true));
            columns.add(column("NAME", 50, false));
        }
        ResultResponse response = TableMaintain.tabSync(ds, schema, table, columns, dialect);
        System.out.println("sync: " + (response.isSuccess() ? "success" : "failed, " + response.getMessage()));

        try (Connection conn = ds.getConnection()) {
            for (TableInfo info : TableMaintain.getAllTabs(conn, dialect, schema)) {
                System.out.println("table: " + info.getTableName() + " " + info.getTableMemo());
            }
            for (ColumnInfo col : TableMaintain.queryTableColumns(conn, schema, table)) {
                System.out.println("column: " + col.getColName() + " " + col.getColType() + "(" + col.getPrecision() + ")");
            }
        }
        // Checked again after the sync, so the output shows whether the table now exists.
        System.out.println("exists: " + TableMaintain.validateTableExist(ds, table, schema));
    }

    private static ColumnInfo column(String name, int size, boolean primaryKey) {
        ColumnInfo col = new ColumnInfo();
        col.setColName(name);
        // Only the primary key is INTEGER and not nullable; every other column is a nullable
        // VARCHAR whose precision is the given size.
        col.setColType(primaryKey ? "INTEGER" : "VARCHAR");
        col.setMetaModelType(col.getColType());
        col.setPrecision(size);
        col.setPrimaryKey(primaryKey);
        col.setNullable(!primaryKey);
        col.setColMemo(name.toLowerCase() + " column");
        col.setStates("A");
        return col;
    }
}
