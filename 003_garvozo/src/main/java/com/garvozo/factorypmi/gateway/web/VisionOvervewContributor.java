/*
 * Gives the gateway status overview one connections entry for Vision clients: a localized title, a
 * link to the client status page, an edition-specific icon and a count of open client sessions.
 */
package com.garvozo.factorypmi.gateway.web;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.ConnectionsEntry;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;

import java.util.Collections;

public class VisionOvervewContributor implements OverviewContributor {

    @Override
    public Iterable<ConnectionsEntry> getConnectionsEntries(GatewayContext context) {
        // Counts only sessions scoped to CLIENT, so with none open the line reads "*0* open".
        int clientCount = context.getGatewaySessionManager().findSessions(ApplicationScope.CLIENT).size();
        // Edge editions get their own icon, and every other edition uses the standard one.
        String iconPath = PlatformEdition.isEdge()
                ? "/res/vision/img/status/edge/c_vision.png"
                : "/res/vision/img/status/c_vision.png";

        ConnectionsEntry entry = new ConnectionsEntry(
                BundleUtil.i18n("fpmi.Status.Title"),
                "/web/status/con.vision-clients",
                iconPath)
                .addLine(String.format("*%d* open", clientCount), false);

        return Collections.singletonList(entry);
    }

}
