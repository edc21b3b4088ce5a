// Stand-in for the host platform: the gateway's tag history browse (TagHistory.browse of a qualified
// path). The history provider is the memory tag provider, which records its tags itself, under its
// own name: the root lists it ("histprov:default"), the provider its one driver, the gateway's
// provider ("drv:{system name}:default"), and the driver the tags it records, each a leaf under its
// whole path ("histprov:default:/drv:{system name}:default:/tag:Tank/Level"). Other paths list nothing.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;

import java.util.ArrayList;
import java.util.List;

final class HistoryBrowse {
    private HistoryBrowse() {
    }

    static Results<Result> browse(GatewayHost host, QualifiedPath path) {
        MemoryTagProvider tags = host.getTags();
        QualifiedPath provider = QualifiedPath.of("histprov", tags.getName());
        QualifiedPath driver = provider.extend("drv", host.getGateway().getGatewayNetworkManager().getServerId().systemName() + ":" + tags.getName());
        List<Result> out = new ArrayList<>();
        if (path == null || path.getPathLength() == 0) {
            out.add(new Result(provider, true));
        } else if (path.equals(provider)) {
            out.add(new Result(driver, true));
        } else if (path.equals(driver)) {
            tags.recorded().forEach(tag -> out.add(new Result(driver.extend("tag", tag), false)));
        }
        return new Results<>(out);
    }
}
