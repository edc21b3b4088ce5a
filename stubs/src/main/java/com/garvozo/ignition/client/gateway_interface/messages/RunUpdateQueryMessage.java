// Stand-in for the host platform: a message asking the gateway to run an update query.
package com.garvozo.ignition.client.gateway_interface.messages;

import java.io.Serializable;

public class RunUpdateQueryMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String query;
    private String database;
    private boolean skipAudit;

    public RunUpdateQueryMessage(String query) {
        this.query = query;
    }

    public RunUpdateQueryMessage database(String database) {
        this.database = database;
        return this;
    }

    public RunUpdateQueryMessage skipAudit(boolean skipAudit) {
        this.skipAudit = skipAudit;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public String getDatabase() {
        return database;
    }

    public boolean isSkipAudit() {
        return skipAudit;
    }
}
