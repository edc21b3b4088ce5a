/*
 * Runs FallbackCacheMeta's SQL statements and row mapping against a SQLite database file in a
 * JUnit temporary directory. Each helper call opens its own connection to the same file, so rows
 * written by store are seen by later query calls. store binds a FallbackCacheRow with toRow and
 * runs INSERT_ENTRY. query binds positional parameters and maps each result row back with fromRow.
 * The tests cover repeated table setup, validation and listing against a time bound, and
 * replacement on a second write.
 */
package com.garvozo.vision.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FallbackCacheMetaTest {
    @TempDir
    Path dir;

    private Connection open() throws SQLException {
        // Each test gets a fresh temporary directory, so the database file starts out empty.
        return DriverManager.getConnection("jdbc:sqlite:" + dir.resolve(FallbackCacheMeta.CACHE_DB_FILENAME));
    }

    private void store(FallbackCacheMeta.FallbackCacheRow row) throws SQLException {
        try (Connection c = open(); PreparedStatement st = c.prepareStatement(FallbackCacheMeta.INSERT_ENTRY)) {
            row.toRow(st);
            st.executeUpdate();
        }
    }

    private List<FallbackCacheMeta.FallbackCacheRow> query(String sql, Object... params) throws SQLException {
        List<FallbackCacheMeta.FallbackCacheRow> rows = new ArrayList<>();
        try (Connection c = open(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, so params[0] binds to parameter 1.
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    rows.add(FallbackCacheMeta.FallbackCacheRow.fromRow(rs));
                }
            }
        }
        return rows;
    }

    @Test
    void storesValidatesAndListsUsers() throws SQLException {
        // Running setup twice must not fail on a table that already exists.
        FallbackCacheMeta.initializeTable(this::open);
        FallbackCacheMeta.initializeTable(this::open);
        store(new FallbackCacheMeta.FallbackCacheRow("zoe", "{}", "hash-z", 2_000));
        store(new FallbackCacheMeta.FallbackCacheRow("adam", "{\"a\":1}", "hash-a", 5_000));

        // Adam's stored 5,000 is past the bound of 1,000, so his row comes back; zoe is not asked
        // for.
        List<FallbackCacheMeta.FallbackCacheRow> found = query(FallbackCacheMeta.VALIDATE_USER, "adam", 1_000L);
        // Record equality compares all four fields, so the JSON and hash must come back unchanged.
        assertEquals(List.of(new FallbackCacheMeta.FallbackCacheRow("adam", "{\"a\":1}", "hash-a", 5_000)), found);

        List<String> listed = query(FallbackCacheMeta.LIST_USERS, 1_000L).stream().map(FallbackCacheMeta.FallbackCacheRow::username).toList();
        // Expected as adam then zoe, the reverse of insertion order; both stored numbers (2,000
        // and 5,000) pass the bound of 1,000.
        assertEquals(List.of("adam", "zoe"), listed);
    }

    @Test
    void staleEntriesDontValidateAndWritingAgainReplaces() throws SQLException {
        FallbackCacheMeta.initializeTable(this::open);
        store(new FallbackCacheMeta.FallbackCacheRow("adam", "{}", "old", 1_000));
        // The stored 1,000 is below the bound of 3,000, so validation finds nothing.
        assertTrue(query(FallbackCacheMeta.VALIDATE_USER, "adam", 3_000L).isEmpty());
        // The same stale row still passes LIST_USERS with the lower bound of 500.
        assertFalse(query(FallbackCacheMeta.LIST_USERS, 500L).isEmpty());

        store(new FallbackCacheMeta.FallbackCacheRow("adam", "{}", "new", 4_000));
        List<FallbackCacheMeta.FallbackCacheRow> rows = query(FallbackCacheMeta.LIST_USERS, 0L);
        // A second write for the same username leaves one row holding the newer hash, not a
        // duplicate.
        assertEquals(1, rows.size());
        assertEquals("new", rows.get(0).hashedPassword());
    }
}
