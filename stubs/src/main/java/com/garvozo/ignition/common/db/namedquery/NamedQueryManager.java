// Stand-in for the host platform: runs a project's named queries (by path, or a query object),
// their transactions and caches.
package com.garvozo.ignition.common.db.namedquery;

import java.util.Map;

public interface NamedQueryManager {
    /** Starts a transaction on the datasource; gives its id for later execute calls. */
    String beginTransaction(String projectName, String datasource, int isolationLevel, long timeout) throws Exception;

    /**
     * Runs the saved query at the path with the parameters: a dataset for a select, an update
     * count otherwise (the generated key with getKey), inside the transaction when tx is set.
     */
    Object execute(String projectName, String queryPath, Map<String, Object> parameters, boolean canCache,
                   boolean canLimit, String tx, boolean getKey) throws Exception;

    Object execute(String projectName, NamedQuery query, Map<String, Object> parameters, boolean canCache,
                   boolean canLimit, String tx, boolean getKey) throws Exception;

    NamedQuery getQueryFromPath(String project, String queryPath) throws Exception;

    void clearCache(String project, String namedQueries) throws Exception;

    void clearAllCaches(String project) throws Exception;
}
