/*
 * Serves named query requests in the client by forwarding each one to the gateway through
 * GatewayConnectionManager's gateway interface. Each call names a remote function as a string and
 * passes its arguments as a Serializable array. Only queries saved under a path can run; any call
 * that needs a NamedQuery object throws instead. Project name and the caching and limit flags are
 * not included in what is sent.
 */
package com.garvozo.factorypmi.application.db.namedqueries;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ClientNamedQueryManager implements NamedQueryManager {
    /**
     * Tries to begin a transaction on the given datasource.
     */
    public String beginTransaction(String projectName, String datasource, int isolationLevel,
                                   long timeout) throws Exception {

        // The int and long arguments are autoboxed to Integer and Long so they fit the
        // Serializable array, and the reply is cast to String.
        return (String) GatewayConnectionManager.getInstance().getGatewayInterface().
                invoke("NamedQueryFunctions.beginTransaction",
                       new Serializable[]{datasource, isolationLevel, timeout});
    }

    public Object execute(String projectName, String queryPath, Map<String, Object> parameters,
                          boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        // Copies the parameters into a HashMap, which is Serializable, because the declared Map
        // type need not be.
        HashMap<String, Object> serializableParameters = new HashMap<String, Object>(parameters);
        return GatewayConnectionManager.getInstance().getGatewayInterface().
                invoke("NamedQueryFunctions.execute",
                       new Serializable[]{queryPath, serializableParameters, tx, getKey});
    }

    public Object execute(String projectName, NamedQuery query, Map<String, Object> parameters,
                          boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        // Always throws: a query object cannot be run from the client.
        throw new UnsupportedOperationException("Can not execute unsaved named queries in the client.");
    }

    public NamedQuery getQueryFromPath(String project, String queryPath) throws Exception {
        // Always throws, so the client never resolves a path to a NamedQuery object.
        throw new UnsupportedOperationException("Can not execute unsaved named queries in the client.");
    }

    public void clearCache(String project, String namedQueries) throws Exception {
        GatewayConnectionManager.getInstance().getGatewayInterface().
                invoke("NamedQueryFunctions.clearCache", new Serializable[]{namedQueries});
    }

    public void clearAllCaches(String project) throws Exception {
        // Passes an empty argument array because the remote call takes no arguments.
        GatewayConnectionManager.getInstance().getGatewayInterface().
                invoke("NamedQueryFunctions.clearAllCaches", new Serializable[0]);
    }
}
