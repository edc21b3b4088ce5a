// Stand-in for the host platform: the gateway functions a designer browses the gateway's database
// connections with: their names and kinds (Database.getDatasources), the tables of one
// (Database.getTables) and the columns of a table (Database.getColumns), read from the
// connection's JDBC metadata. A blank connection name stands for the default one.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

final class DatabaseBrowsing {
    private DatabaseBrowsing() {
    }

    /** The database connections: name to the database product name. */
    static LinkedHashMap<String, String> datasources(GatewayHost host) throws Exception {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (host.getDatabaseName() != null) {
            try (Connection c = host.getDatabase(null).getConnection()) {
                out.put(host.getDatabaseName(), c.getMetaData().getDatabaseProductName());
            }
        }
        return out;
    }

    /** The names of the tables and views of the connection. */
    static ArrayList<String> tables(GatewayHost host, String datasource) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        try (Connection c = host.getDatabase(datasource).getConnection();
             ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[]{"TABLE", "VIEW"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        return names;
    }

    /**
     * The columns of a table, one row each: column_name, type_name, column_size, data_type (the
     * java.sql.Types code) and primary_key.
     */
    static BasicDataset columns(GatewayHost host, String datasource, String table) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (Connection c = host.getDatabase(datasource).getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, table, "%")) {
                while (rs.next()) {
                    String name = rs.getString("COLUMN_NAME");
                    rows.add(new Object[]{name, rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"),
                        rs.getInt("DATA_TYPE"), false});
                }
            }
            // data_type as the connection's queries type the column (SQLite's metadata lists DATETIME as VARCHAR), and
            // primary_key: of a table that exists (SQLite's getPrimaryKeys throws for a missing one)
            if (!rows.isEmpty()) {
                Set<String> keys = new HashSet<>();
                try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
                    while (rs.next()) {
                        keys.add(rs.getString("COLUMN_NAME"));
                    }
                }
                try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\" WHERE 0 = 1")) {
                    ResultSetMetaData q = rs.getMetaData();
                    for (int i = 1; i <= q.getColumnCount(); i++) {
                        for (Object[] row : rows) {
                            if (row[0].equals(q.getColumnName(i))) {
                                row[3] = q.getColumnType(i);
                                row[4] = keys.contains(row[0]);
                            }
                        }
                    }
                }
            }
        }
        if (rows.isEmpty()) {
            throw new GatewayFunctionException(404, "No table '" + table + "' in database connection '" + datasource + "'");
        }
        DatasetBuilder out = DatasetBuilder.newBuilder().colNames("column_name", "type_name", "column_size", "data_type", "primary_key")
            .colTypes(String.class, String.class, Integer.class, Integer.class, Boolean.class);
        rows.forEach(out::addRow);
        return out.build();
    }
}
