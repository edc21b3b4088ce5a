/*
 * Holds polling, threading and network timing settings with their defaults. apply passes the query
 * base rate to the app and the connect, socket, OPC browse timeout and HTTP concurrency values to
 * the GatewayConnectionManager singleton. The fetch and update thread counts are only stored and
 * read here.
 */
package com.garvozo.factorypmi.application.model.properties;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.project.resource.ResourceType;

public class PollingProps {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.vision", "polling-properties");

    int queryBaseRate = 5000;

    int fetchThreadCount = 7;
    int updateThreadCount = 3;
    int connectTimeout = 10000;
    int socketTimeout = 60000;
    int opcBrowseTimeout = 120000;
    int httpConcurrency = 0;


    public int getQueryBaseRate() {
        return queryBaseRate;
    }

    public void setQueryBaseRate(int queryBaseRate) {
        this.queryBaseRate = queryBaseRate;
    }

    public int getFetchThreadCount() {
        return fetchThreadCount;
    }

    public void setFetchThreadCount(int fetchThreadCount) {
        this.fetchThreadCount = fetchThreadCount;
    }

    public int getUpdateThreadCount() {
        return updateThreadCount;
    }

    public void setUpdateThreadCount(int updateThreadCount) {
        this.updateThreadCount = updateThreadCount;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getOpcBrowseTimeout() {
        return opcBrowseTimeout;
    }

    public void setOpcBrowseTimeout(int opcBrowseTimeout) {
        this.opcBrowseTimeout = opcBrowseTimeout;
    }

    public void setHttpConcurrency(int httpConcurrency) {
        this.httpConcurrency = httpConcurrency;
    }

    public int getHttpConcurrency() {
        return httpConcurrency;
    }

    /**
     * The timeouts are set on a process-wide singleton, so calling apply changes connection timing
     * for every user of that manager, not only for this app.
     */
    public void apply(FPMIApp app) {
        app.setUpdateBase(getQueryBaseRate());
        // Reads the fields directly rather than through the getters.
        GatewayConnectionManager.getInstance().setConnectTimeout(connectTimeout);
        GatewayConnectionManager.getInstance().setSocketTimeout(socketTimeout);
        GatewayConnectionManager.getInstance().setOpcBrowseTimeout(opcBrowseTimeout);
        GatewayConnectionManager.getInstance().setHttpConcurrency(httpConcurrency);
    }
}
