/*
 * Runs tag history queries through the shared tag history cache. The cache reaches the gateway
 * through an adapter around the interface passed to execute.
 */
package com.garvozo.factorypmi.application.gateway;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.cache.TagHistoryCache;

/**
 * Runs a tag history query through the cache.
 */
public class TagHistoryQuery implements IQuery {

    TagHistoryQueryParams params;

    public TagHistoryQuery(TagHistoryQueryParams params) {
        this.params = params;
    }

    @Override
    public String toString()
    {
        // The query flags are printed as their raw numeric value.
        return String.format("TagHistory(paths=%s, start=%s, end=%s, flags=%d)",
                params.getPaths(), params.getStartDate(), params.getEndDate(),
                params.getQueryFlags().rawValue());
    }

    @Override
    public Dataset execute(GatewayInterface ifc) throws GatewayException {
        try
        {
            // A new adapter is built on each call, so the cache uses the gateway interface given
            // for this run.
            return TagHistoryCache.getInstance().query(new GwiTagHistoryProvider(ifc), params);
        }
        catch(Exception ex)
        {
            // A GatewayException passes through; any other failure is logged and rethrown as a
            // GatewayException with code 500, so the executor sees one exception type.
            if (ex instanceof GatewayException)
            {
                throw (GatewayException) ex;
            }
            else
            {
                VisionModule.getLogger("TagHistoryQuery").error("Error executing tag history query.", ex);
                throw new GatewayException(500, "Unexpected error running tag history query.", ex);
            }
        }
    }
}
