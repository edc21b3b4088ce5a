// Stand-in for the host platform: a SQLite database file, with helpers that run a prepared query and
// map its rows.
package com.garvozo.ignition.gateway.util.sqlite;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SqliteInstance {
    private final Path path;

    public SqliteInstance(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    /** A new connection to the file (the caller closes it). */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + path.toAbsolutePath());
    }

    /** The rows the statement selects, mapped. */
    public <T> List<T> query(StatementFactory statement, RowMapper<T> mapper) throws SQLException {
        try (Connection conn = getConnection();
             PreparedStatement ps = statement.prepare(conn);
             ResultSet rs = ps.executeQuery()) {
            List<T> out = new ArrayList<>();
            while (rs.next()) {
                out.add(mapper.map(rs));
            }
            return out;
        }
    }

    /** The first row the statement selects, mapped; null when it selects none. */
    public <T> T queryOne(StatementFactory statement, RowMapper<T> mapper) throws SQLException {
        try (Connection conn = getConnection();
             PreparedStatement ps = statement.prepare(conn);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? mapper.map(rs) : null;
        }
    }

    @FunctionalInterface
    public interface StatementFactory {
        PreparedStatement prepare(Connection connection) throws SQLException;
    }

    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet row) throws SQLException;
    }
}
