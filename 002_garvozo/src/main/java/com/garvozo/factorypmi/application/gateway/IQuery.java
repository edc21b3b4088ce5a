package com.garvozo.factorypmi.application.gateway;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.Dataset;

/**
 * A query that can be run - consists of a GatewayInterface implementation and a query.
 * This interface really represents a query as well as the data source it will be run against.
 * For an object that determines how often a query runs, which query it is, and the return value of the
 * query, see class Query.
 */
public interface IQuery {
    /**
     * Runs this query against the given interface. Callers in the query manager cast the result to
     * Dataset, and update queries return null.
     */
    public Dataset execute(GatewayInterface ifc) throws GatewayException;
}
