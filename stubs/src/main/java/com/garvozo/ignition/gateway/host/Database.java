// Stand-in for the host platform: the gateway's database functions on its SQLite connection.
// Queries answer datasets whose columns are typed from the JDBC metadata (a DATETIME column holds
// Dates, also when the result is empty); updates answer the number of rows changed or the keys they
// generated. Clients run them as gateway functions (Database.*) and as query messages (Messages.send).
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.client.gateway_interface.messages.RunPrepStmtMessage;
import com.garvozo.ignition.client.gateway_interface.messages.RunUpdateQueryMessage;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class Database {
    private Database() {
    }

    static void register(GatewayHost host, Map<String, GatewayFunctions.Function> functions) {
        // (query, datasource, transaction, arguments, argument type names)
        functions.put("Database.runPrepQuery", (s, a) -> query(host, (String) a[1], (String) a[0], (Object[]) a[3]));
        functions.put("Database.runUpdateQuery", (s, a) -> update(host, (String) a[1], (String) a[0], null, false));
        // (query, datasource, transaction, arguments, get key): the generated key, else the count
        functions.put("Database.runPrepUpdate", (s, a) -> key(update(host, (String) a[1], (String) a[0], (Object[]) a[3], (Boolean) a[4])));
        functions.put("Messages.send", (s, a) -> message(host, a[0]));
    }

    /** A prepared statement answers the keys it generated, an update query the number of rows changed. */
    private static Object message(GatewayHost host, Object message) throws Exception {
        if (message instanceof RunPrepStmtMessage m) {
            return update(host, m.getDatabase(), m.getQuery(), m.getQueryArgs(), true);
        } else if (message instanceof RunUpdateQueryMessage m) {
            return update(host, m.getDatabase(), m.getQuery(), null, false);
        }
        throw new GatewayFunctionException(400, "Unknown message " + (message == null ? null : message.getClass().getName()));
    }

    /** Runs the query on the database connection (null or blank: the default one); the rows as a dataset. */
    static BasicDataset query(GatewayHost host, String datasource, String sql, Object[] args) throws Exception {
        try (Connection con = host.getDatabase(datasource).getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            set(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                return dataset(rs);
            }
        }
    }

    /** Runs the update; with keys, the keys it generated (a dataset), else the number of rows changed. */
    static Object update(GatewayHost host, String datasource, String sql, Object[] args, boolean keys) throws Exception {
        try (Connection con = host.getDatabase(datasource).getConnection();
             PreparedStatement ps = con.prepareStatement(sql, keys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS)) {
            set(ps, args);
            int count = ps.executeUpdate();
            if (!keys) {
                return count;
            }
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return dataset(rs);
            }
        }
    }

    /** The first key of update's keys, or its count. */
    static Object key(Object updated) {
        return updated instanceof Dataset keys ? (keys.getRowCount() == 0 ? null : keys.getValueAt(0, 0)) : updated;
    }

    private static void set(PreparedStatement ps, Object[] args) throws SQLException {
        for (int i = 0; args != null && i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
    }

    /** The rows as a dataset, each column of the Java type of its JDBC type. */
    static BasicDataset dataset(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        List<String> names = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        for (int c = 1; c <= cols; c++) {
            names.add(md.getColumnLabel(c));
            types.add(javaType(md.getColumnType(c)));
        }
        DatasetBuilder out = DatasetBuilder.newBuilder().colNames(names).colTypes(types);
        while (rs.next()) {
            Object[] row = new Object[cols];
            for (int c = 0; c < cols; c++) {
                row[c] = value(rs, c + 1, types.get(c));
            }
            out.addRow(row);
        }
        return out.build();
    }

    private static Class<?> javaType(int sqlType) {
        return switch (sqlType) {
            case Types.BIT, Types.BOOLEAN -> Boolean.class;
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> Integer.class;
            case Types.BIGINT -> Long.class;
            case Types.REAL, Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> Double.class;
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.CLOB -> String.class;
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> Date.class;
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> byte[].class;
            default -> Object.class;
        };
    }

    private static Object value(ResultSet rs, int c, Class<?> type) throws SQLException {
        Object v;
        if (type == Date.class) {
            Timestamp t = rs.getTimestamp(c);
            v = t == null ? null : new Date(t.getTime());
        } else if (type == Boolean.class) {
            v = rs.getBoolean(c);
        } else if (type == Integer.class || type == Long.class) {
            // SQLite's INTEGER holds 64 bits: a value past an int's range stays a Long
            long l = rs.getLong(c);
            v = type == Integer.class && (int) l == l ? (Object) (int) l : (Object) l;
        } else if (type == Double.class) {
            v = rs.getDouble(c);
        } else if (type == String.class) {
            v = rs.getString(c);
        } else if (type == byte[].class) {
            v = rs.getBytes(c);
        } else {
            v = rs.getObject(c);
        }
        return rs.wasNull() ? null : v;
    }
}
