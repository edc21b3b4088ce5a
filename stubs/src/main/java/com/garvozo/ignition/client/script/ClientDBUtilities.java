// Stand-in for the host platform: the database functions of system.db in client scope; the
// queries and updates run on the gateway (the project's default datasource when none is named);
// the queries give their rows as a PyDataSet (result[row][col]), as the module's scripts read them.
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.ScriptArg;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

public class ClientDBUtilities {
    private final ClientContext context;

    public ClientDBUtilities(ClientContext context) {
        this.context = context;
    }

    private GatewayInterface gateway() {
        return GatewayConnectionManager.getInstance().getGatewayInterface();
    }

    private String datasource(String database) {
        return database == null || database.isEmpty() ? context.getDefaultDatasourceName() : database;
    }

    public Dataset runQuery(@ScriptArg("query") String query) throws Exception {
        return runQuery(query, null);
    }

    public Dataset runQuery(@ScriptArg("query") String query, @ScriptArg("database") String database) throws Exception {
        return DatasetUtilities.toPyDataSet(gateway().runQuery(query, datasource(database)));
    }

    /** A query with "?" parameters, given in order: runPrepQuery(query, args[, database]), database also by keyword. */
    @KeywordArgs(names = {"query", "args", "database"}, types = {String.class, PyObject.class, String.class})
    public Dataset runPrepQuery(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap m = PyArgumentMap.interpretPyArgs(pyArgs, keywords, ClientDBUtilities.class, "runPrepQuery");
        Serializable[] values = toArgs((PyObject) m.getArg("args"));
        Class<?>[] types = new Class<?>[values.length];
        for (int i = 0; i < values.length; i++) {
            types[i] = values[i] == null ? Object.class : values[i].getClass();
        }
        return DatasetUtilities.toPyDataSet(gateway().runQuery(m.getStringArg("query"), datasource(m.getStringArg("database")), null, values, types));
    }

    /**
     * An update with "?" parameters, given in order: runPrepUpdate(query, args[, database]), database,
     * getKey and skipAudit also by keyword. With getKey the key it generated, else the rows changed.
     */
    @KeywordArgs(names = {"query", "args", "database", "getKey", "skipAudit"},
        types = {String.class, PyObject.class, String.class, Boolean.class, Boolean.class})
    public Object runPrepUpdate(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap m = PyArgumentMap.interpretPyArgs(pyArgs, keywords, ClientDBUtilities.class, "runPrepUpdate");
        return gateway().invoke("Database.runPrepUpdate", m.getStringArg("query"), datasource(m.getStringArg("database")),
            null, toArgs((PyObject) m.getArg("args")), m.getBooleanArg("getKey", false));
    }

    public int runUpdateQuery(@ScriptArg("query") String query, @ScriptArg("database") String database) throws Exception {
        return gateway().runUpdateQuery(query, datasource(database));
    }

    /** Runs the project's named query at the path with the parameters (a dict). */
    public Object runNamedQuery(@ScriptArg("path") String path, @ScriptArg("parameters") PyDictionary parameters) throws Exception {
        Map<String, Object> params = new HashMap<>();
        if (parameters != null) {
            for (PyObject k : parameters.keys().asIterable()) {
                params.put(k.toString(), TypeUtilities.pyToJava(parameters.__getitem__(k)));
            }
        }
        return context.getNamedQueryManager().execute(context.getProjectName(), path, params, true, false, null, false);
    }

    private static Serializable[] toArgs(PyObject args) {
        if (args == null) {
            return new Serializable[0];
        }
        java.util.List<Serializable> out = new java.util.ArrayList<>();
        for (PyObject a : args.asIterable()) {
            Object o = TypeUtilities.pyToJava(a);
            out.add(o instanceof Serializable s ? s : o == null ? null : o.toString());
        }
        return out.toArray(new Serializable[0]);
    }
}
