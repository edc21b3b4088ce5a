// Stand-in for the host platform: the client's interface to one gateway. Every call is a named
// gateway function with serializable arguments, carried by the connection's Invoker (the
// transport, e.g. HTTP); the typed methods are named functions too.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectSnapshot;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GatewayInterface {
    /** Default timeout of a call, in milliseconds. */
    public static final int DEFAULT_TIMEOUT = 60000;

    /** Carries one function call to the gateway and brings back its result. */
    public interface Invoker {
        Object invoke(String function, Serializable[] args, int timeoutMillis) throws GatewayException;
    }

    private final HttpURL address;
    private final Invoker invoker;
    private volatile String cookie;

    public GatewayInterface(HttpURL address, Invoker invoker) {
        this.address = address;
        this.invoker = invoker;
    }

    public HttpURL getAddress() {
        return address;
    }

    /** The session id the gateway gave this client (sent as a header with HTTP requests). */
    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public Object invoke(String function, Serializable... args) throws GatewayException {
        return invokeWithTimeout(function, DEFAULT_TIMEOUT, args);
    }

    public Object invokeWithTimeout(String function, int timeoutMillis, Serializable... args) throws GatewayException {
        if (invoker == null) {
            throw new GatewayException(503, address == null ? "No gateway is set." : "No connection to the gateway at " + address + ".");
        }
        return invoker.invoke(function, args == null ? new Serializable[0] : args, timeoutMillis);
    }

    /** Calls a function a module registered on the gateway. */
    public Object moduleInvoke(String moduleId, String function, Serializable... args) throws GatewayException {
        List<Serializable> a = new ArrayList<>();
        a.add(moduleId);
        a.add(function);
        a.add(args == null ? new Serializable[0] : args);
        return invoke("ModuleRPC.invoke", a.toArray(new Serializable[0]));
    }

    /** Calls a module function whose parameter types are given, so that null arguments are typed. */
    public Object moduleInvokeSafe(String moduleId, String function, Class<?>[] argTypes, Serializable[] args)
        throws GatewayException {
        String[] typeNames = new String[argTypes == null ? 0 : argTypes.length];
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = argTypes[i].getName();
        }
        return invoke("ModuleRPC.invokeSafe", moduleId, function, typeNames, args == null ? new Serializable[0] : args);
    }

    /** Sends a message object (a query message, for example) to the gateway; returns its answer. */
    public Object sendMessage(Serializable message) throws GatewayException {
        return invoke("Messages.send", message);
    }

    public Object sendMessage(String message, Serializable attachment, int timeoutMillis) throws GatewayException {
        return invokeWithTimeout("Messages.send", timeoutMillis, message, attachment);
    }

    /** The text of a numbered gateway message. */
    public static String createMessage(int messageId) {
        return "MSG:" + messageId;
    }

    /** Runs a query without arguments on the datasource. */
    public Dataset runQuery(String query, String datasource) throws GatewayException {
        return runQuery(query, datasource, null, new Serializable[0], new Class<?>[0]);
    }

    public Dataset runQuery(String query, String datasource, String transactionId, Serializable[] args,
                            Class<?>[] argTypes) throws GatewayException {
        String[] typeNames = new String[argTypes == null ? 0 : argTypes.length];
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = argTypes[i] == null ? null : argTypes[i].getName();
        }
        return (Dataset) invoke("Database.runPrepQuery", query, datasource, transactionId, args, typeNames);
    }

    public int runUpdateQuery(String query, String datasource) throws GatewayException {
        Object ret = invoke("Database.runUpdateQuery", query, datasource);
        return ret instanceof Number n ? n.intValue() : 0;
    }

    public Dataset runTagDensityQuery(List<? extends Serializable> paths, Date start, Date end) throws GatewayException {
        return (Dataset) invoke("TagHistory.queryDensity", new ArrayList<>(paths), start, end);
    }

    public Dataset runTagHistoryQuery(List<?> paths, Date start, Date end, int returnSize,
                                      Aggregate aggregate, ReturnFormat format, List<String> aliases,
                                      List<? extends Aggregate> columnAggregates, Flags flags) throws GatewayException {
        return (Dataset) invoke("TagHistory.query", new ArrayList<>(paths), start, end, returnSize, (Serializable) aggregate,
            format, aliases == null ? null : new ArrayList<>(aliases),
            columnAggregates == null ? null : new ArrayList<>(columnAggregates), flags);
    }

    @SuppressWarnings("unchecked")
    public List<ModuleInfo> getModules() throws GatewayException {
        return (List<ModuleInfo>) invoke("Modules.getModules");
    }

    public String getPlatformEdition() throws GatewayException {
        return (String) invoke("Platform.getEdition");
    }

    public ProjectDiff getProjectDiff(ProjectSnapshot snapshot) throws GatewayException {
        return (ProjectDiff) invoke("Projects.getDiff", snapshot);
    }

    public void reportError(String message, String details, Map<String, String> systemProperties,
                            String userDescription, String userName, String userContact) throws GatewayException {
        invoke("Errors.report", message, details,
            systemProperties == null ? null : new java.util.HashMap<>(systemProperties), userDescription, userName,
            userContact);
    }
}
