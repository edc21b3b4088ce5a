// Stand-in for the host platform: adds entries to the connections part of the status overview.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import com.garvozo.ignition.gateway.model.GatewayContext;

public interface OverviewContributor {
    Iterable<ConnectionsEntry> getConnectionsEntries(GatewayContext context);
}
