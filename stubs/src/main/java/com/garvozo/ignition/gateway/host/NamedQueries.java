// Stand-in for the host platform: runs the named queries of the session's project
// (NamedQueryFunctions.execute: path, parameters, transaction, get key). A named query is a project
// resource (ignition/named-query/{path}) whose data is the serialized NamedQuery: its SQL, database,
// type and parameters. A QueryString parameter {name} is put into the SQL as text; a value parameter
// :name is passed to the database as a query argument, of the parameter's data type.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NamedQueries {
    /** A value parameter in the SQL (not a "::" cast). */
    private static final Pattern VALUE = Pattern.compile("(?<![:\\w]):([A-Za-z_]\\w*)");

    private NamedQueries() {
    }

    @SuppressWarnings("unchecked")
    static void register(GatewayHost host, Map<String, GatewayFunctions.Function> functions) {
        functions.put("NamedQueryFunctions.execute", (s, a) -> execute(host, s, (String) a[0], (Map<String, Object>) a[1],
            (String) a[2], Boolean.TRUE.equals(a[3])));
    }

    /** The saved query at the path of the project. */
    static NamedQuery find(GatewayHost host, String project, String path) throws Exception {
        ResourcePath rp = new ResourcePath(NamedQuery.RESOURCE_TYPE, path == null ? "" : path);
        Resource r = host.getGateway().getProjectManager().find(project).stream()
            .flatMap(p -> p.getResourcesOfType(NamedQuery.RESOURCE_TYPE).stream())
            .filter(x -> rp.equals(x.getResourcePath()) && x.getData().isPresent()).findFirst()
            .orElseThrow(() -> new GatewayFunctionException(404, "No named query '" + path + "' in project " + project));
        List<Object> roots = host.getGateway().createDeserializer().deserialize(r.getData().get().getBytes()).getRootObjects();
        if (roots.isEmpty() || !(roots.get(0) instanceof NamedQuery q)) {
            throw new GatewayFunctionException(500, "The resource of named query '" + path + "' holds no named query");
        }
        return q;
    }

    /** A dataset (Query), its first value (ScalarQuery), or the rows changed or key generated (UpdateQuery). */
    static Object execute(GatewayHost host, GWSession session, String path, Map<String, Object> params, String tx,
                          boolean getKey) throws Exception {
        // A transaction id is always refused in this stub, while the host platform runs the query
        // inside the open transaction of that id.
        if (tx != null) {
            throw new GatewayFunctionException(404, "No transaction " + tx);
        }
        NamedQuery q = find(host, (String) session.getAttribute("projectName"), path);
        String sql = q.getQuery() == null ? "" : q.getQuery();
        Map<String, NamedQuery.Parameter> values = new HashMap<>();
        for (NamedQuery.Parameter p : q.getParameters()) {
            if (p.getType() == NamedQuery.ParameterType.QueryString) {
                sql = sql.replace("{" + p.getIdentifier() + "}", String.valueOf(params.get(p.getIdentifier())));
            } else {
                values.putIfAbsent(p.getIdentifier(), p);
            }
        }
        List<Object> args = new ArrayList<>();
        StringBuilder prepared = new StringBuilder();
        Matcher m = VALUE.matcher(sql);
        while (m.find()) {
            NamedQuery.Parameter p = values.get(m.group(1));
            if (p != null) {
                Object v = params.get(p.getIdentifier());
                args.add(v == null || p.getSqlType() == null ? v : TypeUtilities.coerce(v, p.getSqlType().getJavaType()));
                m.appendReplacement(prepared, "?");
            }
        }
        m.appendTail(prepared);
        Object[] a = args.toArray();
        return switch (q.getType()) {
            case Query -> Database.query(host, q.getDatabase(), prepared.toString(), a);
            case ScalarQuery -> {
                Dataset ds = Database.query(host, q.getDatabase(), prepared.toString(), a);
                yield ds.getRowCount() == 0 || ds.getColumnCount() == 0 ? null : ds.getValueAt(0, 0);
            }
            case UpdateQuery -> Database.key(Database.update(host, q.getDatabase(), prepared.toString(), a, getKey));
        };
    }
}
