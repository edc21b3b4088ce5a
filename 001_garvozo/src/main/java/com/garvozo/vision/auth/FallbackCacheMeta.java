/*
 * Defines the SQLite table that caches users by username, storing each user's JSON, hashed
 * password and a timestamp. initializeTable creates the table, INSERT_ENTRY is filled by
 * FallbackCacheRow.toRow, and rows from the two queries are read back with
 * FallbackCacheRow.fromRow. Both queries take a timestamp cutoff and return only rows at or after
 * it.
 */
package com.garvozo.vision.auth;

import com.garvozo.ignition.common.functional.FragileSupplier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.intellij.lang.annotations.Language;

/**
 * Database schema for authentication fallback cache.
 */
public class FallbackCacheMeta {

    public static final String CACHE_DB_FILENAME = "cache.idb";

    @Language("SQLite")
    private static final String CREATE_TABLE =
        """
        CREATE TABLE IF NOT EXISTS cache
        (
            username        TEXT PRIMARY KEY,
            user_json       TEXT,
            hashed_password TEXT,
            timestamp       INTEGER
        )
        """;

    /**
     * Username is the primary key, so inserting an existing username replaces its old row instead
     * of failing.
     */
    @Language("SQLite")
    public static final String INSERT_ENTRY =
        """
        INSERT OR
        REPLACE INTO cache (username, user_json, hashed_password, timestamp)
        VALUES (?, ?, ?, ?)
        """;

    /**
     * The second parameter is a cutoff: a row stamped 100 matches a cutoff of 100 but not one of
     * 101.
     */
    @Language("SQLite")
    public static final String VALIDATE_USER =
        """
        SELECT username, user_json, hashed_password, timestamp
        FROM cache
        WHERE username = ?
          AND timestamp >= ?
        """;

    @Language("SQLite")
    public static final String LIST_USERS =
        """
        SELECT username, user_json, hashed_password, timestamp
        FROM cache
        WHERE timestamp >= ?
        ORDER BY username
        """;

    public record FallbackCacheRow(String username, String userJson, String hashedPassword, long timestamp) {

        /**
         * Reads columns by name, so it works for any query that selects these four columns.
         */
        public static FallbackCacheRow fromRow(ResultSet row) throws SQLException {
            return new FallbackCacheRow(
                row.getString("username"),
                row.getString("user_json"),
                row.getString("hashed_password"),
                row.getLong("timestamp")
            );
        }

        /**
         * Binds parameters 1 to 4 in the column order of INSERT_ENTRY.
         */
        public void toRow(PreparedStatement statement) throws SQLException {
            statement.setString(1, username());
            statement.setString(2, userJson());
            statement.setString(3, hashedPassword());
            statement.setLong(4, timestamp());
        }
    }

    /**
     * Closes both the connection and the statement, and IF NOT EXISTS means repeat calls leave
     * existing rows untouched.
     */
    public static void initializeTable(FragileSupplier<Connection, SQLException> connection) throws SQLException {
        try (Connection conn = connection.get();
             Statement statement = conn.createStatement()) {

            statement.execute(CREATE_TABLE);
        }
    }

}
