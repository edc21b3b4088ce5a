// Stand-in for the host platform: the designer's calls to the gateway for database browsing. The
// gateway's datasources are kept here by name, each reached through its JDBC URL; the empty name
// stands for the project's default datasource.
package com.garvozo.ignition.designer.gateway;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.datasource.DatabaseVendor;

import java.awt.Component;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DTGatewayInterface {
    /** Error code of a failed database call. */
    public static final int DB_ERROR = 500;
    /** Error code of a datasource name the gateway does not know. */
    public static final int NOT_FOUND = 404;

    private static final DTGatewayInterface INSTANCE = new DTGatewayInterface();

    private final Map<String, DatasourceInfo> datasources = new LinkedHashMap<>();
    private String defaultDatasource;

    public static DTGatewayInterface getInstance() {
        return INSTANCE;
    }

    private final List<String> projects = new ArrayList<>();

    /** Makes the project known to the gateway. */
    public synchronized void registerProject(String name) {
        if (name != null && !projects.contains(name)) {
            projects.add(name);
        }
    }

    /** The names of the gateway's projects, in the order they were made known. */
    public synchronized List<String> getProjectList(Component parent) throws GatewayException {
        return new ArrayList<>(projects);
    }

    /** Adds a datasource of the gateway, reached through the JDBC URL. */
    public synchronized void registerDatasource(String name, String jdbcUrl) throws GatewayException {
        DatabaseVendor vendor;
        try (Connection c = DriverManager.getConnection(jdbcUrl)) {
            vendor = DatabaseVendor.fromProductName(c.getMetaData().getDatabaseProductName());
        } catch (SQLException ex) {
            throw new GatewayException(DB_ERROR, "Cannot connect to datasource '" + name + "'", ex);
        }
        datasources.put(name, new DatasourceInfo(name, vendor, jdbcUrl));
    }

    /** Names the project's default datasource, which the empty name stands for. */
    public synchronized void setDefaultDatasource(String name) {
        defaultDatasource = name;
    }

    /** The gateway's datasources, by name, in the order they were added. */
    public synchronized Map<String, DatasourceInfo> getDatasources(Component parent) throws GatewayException {
        return new LinkedHashMap<>(datasources);
    }

    private synchronized DatasourceInfo resolve(String dsn) throws GatewayException {
        String name = (dsn == null || dsn.isEmpty()) ? defaultDatasource : dsn;
        DatasourceInfo info = name == null ? null : datasources.get(name);
        if (info == null) {
            throw new GatewayException(NOT_FOUND, "Datasource '" + (name == null ? "" : name) + "' not found.");
        }
        return info;
    }

    /** The names of the tables of a datasource. */
    public String[] getTableList(Component parent, String dsn) throws GatewayException {
        DatasourceInfo info = resolve(dsn);
        try (Connection c = DriverManager.getConnection(info.jdbcUrl);
             ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[]{"TABLE", "VIEW"})) {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
            return names.toArray(new String[0]);
        } catch (SQLException ex) {
            throw new GatewayException(DB_ERROR, "Error listing tables of '" + info.name + "'", ex);
        }
    }

    /**
     * The columns of a table, one row each: column_name, type_name, column_size, data_type (the
     * java.sql.Types code) and primary_key.
     */
    public Dataset getColumnList(Component parent, String dsn, String table) throws GatewayException {
        DatasourceInfo info = resolve(dsn);
        try (Connection c = DriverManager.getConnection(info.jdbcUrl)) {
            DatabaseMetaData md = c.getMetaData();
            Set<String> keys = new HashSet<>();
            try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = md.getColumns(null, null, table, "%")) {
                while (rs.next()) {
                    String name = rs.getString("COLUMN_NAME");
                    rows.add(new Object[]{name, rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"),
                            rs.getInt("DATA_TYPE"), keys.contains(name)});
                }
            }
            if (rows.isEmpty()) {
                throw new GatewayException(NOT_FOUND, "Table '" + table + "' not found in '" + info.name + "'");
            }
            Object[][] data = new Object[5][rows.size()];
            for (int r = 0; r < rows.size(); r++) {
                for (int col = 0; col < 5; col++) {
                    data[col][r] = rows.get(r)[col];
                }
            }
            return new BasicDataset(Arrays.asList("column_name", "type_name", "column_size", "data_type", "primary_key"),
                    Arrays.<Class<?>>asList(String.class, String.class, Integer.class, Integer.class, Boolean.class), data);
        } catch (SQLException ex) {
            throw new GatewayException(DB_ERROR, "Error listing columns of '" + table + "'", ex);
        }
    }

    public Dataset runQuery(Component parent, String query, String dsn) throws GatewayException {
        return runQuery(parent, query, dsn, 0);
    }

    /**
     * Runs a query on a datasource; at most maxRows rows are returned (all when 0).
     */
    public Dataset runQuery(Component parent, String query, String dsn, int maxRows) throws GatewayException {
        DatasourceInfo info = resolve(dsn);
        try (Connection c = DriverManager.getConnection(info.jdbcUrl);
             Statement st = c.createStatement()) {
            st.setMaxRows(Math.max(0, maxRows));
            try (ResultSet rs = st.executeQuery(query)) {
                ResultSetMetaData md = rs.getMetaData();
                int cols = md.getColumnCount();
                List<String> names = new ArrayList<>();
                List<Class<?>> types = new ArrayList<>();
                for (int i = 1; i <= cols; i++) {
                    names.add(md.getColumnLabel(i));
                    types.add(Object.class);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[cols];
                    for (int i = 0; i < cols; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                // Each column takes the class its values share, so numbers read as numbers.
                Object[][] data = new Object[cols][rows.size()];
                for (int i = 0; i < cols; i++) {
                    Class<?> type = null;
                    for (int r = 0; r < rows.size(); r++) {
                        Object v = rows.get(r)[i];
                        data[i][r] = v;
                        if (v != null) {
                            type = type == null || type == v.getClass() ? v.getClass() : Object.class;
                        }
                    }
                    types.set(i, type == null ? Object.class : type);
                }
                return new BasicDataset(names, types, data);
            }
        } catch (SQLException ex) {
            throw new GatewayException(DB_ERROR, "Error running query: " + ex.getMessage(), ex);
        }
    }

    /** A datasource of the gateway: its name and the kind of database behind it. */
    public static class DatasourceInfo {
        private final String name;
        private final DatabaseVendor type;
        private final String jdbcUrl;

        DatasourceInfo(String name, DatabaseVendor type, String jdbcUrl) {
            this.name = name;
            this.type = type;
            this.jdbcUrl = jdbcUrl;
        }

        public String getName() {
            return name;
        }

        public DatabaseVendor getType() {
            return type;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
