// Stand-in for the host platform: a message asking the gateway to run a prepared statement with
// arguments, optionally returning the generated keys.
package com.garvozo.ignition.client.gateway_interface.messages;

import java.io.Serializable;

public class RunPrepStmtMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String query;
    private String database;
    private boolean getIds;
    private Object[] queryArgs = new Object[0];
    private boolean skipAudit;

    public RunPrepStmtMessage(String query) {
        this.query = query;
    }

    public RunPrepStmtMessage database(String database) {
        this.database = database;
        return this;
    }

    public RunPrepStmtMessage getIds(boolean getIds) {
        this.getIds = getIds;
        return this;
    }

    public RunPrepStmtMessage queryArgs(Object[] queryArgs) {
        this.queryArgs = queryArgs == null ? new Object[0] : queryArgs.clone();
        return this;
    }

    public RunPrepStmtMessage skipAudit(boolean skipAudit) {
        this.skipAudit = skipAudit;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public String getDatabase() {
        return database;
    }

    public boolean isGetIds() {
        return getIds;
    }

    public Object[] getQueryArgs() {
        return queryArgs.clone();
    }

    public boolean isSkipAudit() {
        return skipAudit;
    }
}
