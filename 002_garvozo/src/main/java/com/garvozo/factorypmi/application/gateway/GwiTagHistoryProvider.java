package com.garvozo.factorypmi.application.gateway;

import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryProvider;

/**
 * A query provider that delegates to a gateway interface.
 * This acts as an adapter so that TagHistoryQueryParams can
 * run against a GatewayInterface.
 */
public class GwiTagHistoryProvider implements TagHistoryQueryProvider {

    /**
     * The interface that every query built by this adapter is sent through; it is fixed at
     * construction.
     */
    private GatewayInterface gi;


    public GwiTagHistoryProvider(GatewayInterface gi) {
        this.gi = gi;
    }

    public Dataset query(TagHistoryQueryParams params) throws Exception {
        // Passes each field of the params object straight through, with no defaults or validation
        // added here.
        return gi.runTagHistoryQuery(params.getPaths(), params.getStartDate(), params.getEndDate(), params.getReturnSize(),
                    params.getAggregationMode(), params.getReturnFormat(), params.getAliases(),
                    params.getColumnAggregationModes(), params.getQueryFlags());
    }
}
