// Stand-in for the host platform: the designer's calls to the gateway for database browsing: its
// datasources, their tables and columns, and queries, asked of the gateway the designer is
// connected to; the empty name stands for the project's default datasource.
package com.garvozo.ignition.designer.gateway;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.datasource.DatabaseVendor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTGatewayInterface {
    private static final DTGatewayInterface INSTANCE = new DTGatewayInterface();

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

    private static GatewayInterface gateway() throws GatewayException {
        GatewayInterface gateway = GatewayConnectionManager.isInitialized()
            ? GatewayConnectionManager.getInstance().getGatewayInterface() : null;
        if (gateway == null) {
            throw new GatewayException(503, "Not connected to a gateway.");
        }
        return gateway;
    }

    /** The gateway's datasources, by name, in the gateway's order ("Database.getDatasources"). */
    @SuppressWarnings("unchecked")
    public Map<String, DatasourceInfo> getDatasources(Component parent) throws GatewayException {
        Map<String, String> products = (Map<String, String>) gateway().invoke("Database.getDatasources");
        Map<String, DatasourceInfo> out = new LinkedHashMap<>();
        products.forEach((name, product) -> out.put(name, new DatasourceInfo(name, DatabaseVendor.fromProductName(product))));
        return out;
    }

    /** The names of the tables of a datasource ("Database.getTables"). */
    @SuppressWarnings("unchecked")
    public String[] getTableList(Component parent, String dsn) throws GatewayException {
        return ((List<String>) gateway().invoke("Database.getTables", dsn)).toArray(new String[0]);
    }

    /**
     * The columns of a table, one row each: column_name, type_name, column_size, data_type (the
     * java.sql.Types code) and primary_key ("Database.getColumns").
     */
    public Dataset getColumnList(Component parent, String dsn, String table) throws GatewayException {
        return (Dataset) gateway().invoke("Database.getColumns", dsn, table);
    }

    public Dataset runQuery(Component parent, String query, String dsn) throws GatewayException {
        return runQuery(parent, query, dsn, 0);
    }

    /**
     * Runs a query on a datasource of the gateway; at most maxRows rows are returned (all when 0).
     */
    public Dataset runQuery(Component parent, String query, String dsn, int maxRows) throws GatewayException {
        Dataset all = gateway().runQuery(query, dsn);
        if (maxRows <= 0 || all.getRowCount() <= maxRows) {
            return all;
        }
        Object[][] data = new Object[all.getColumnCount()][maxRows];
        for (int c = 0; c < data.length; c++) {
            for (int r = 0; r < maxRows; r++) {
                data[c][r] = all.getValueAt(r, c);
            }
        }
        return new BasicDataset(all.getColumnNames(), all.getColumnTypes(), data);
    }

    /** A datasource of the gateway: its name and the kind of database behind it. */
    public static class DatasourceInfo {
        private final String name;
        private final DatabaseVendor type;

        DatasourceInfo(String name, DatabaseVendor type) {
            this.name = name;
            this.type = type;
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
