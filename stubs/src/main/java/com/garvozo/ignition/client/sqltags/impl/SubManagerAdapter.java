// Stand-in for the host platform: registers a client-side sub manager as a tag provider of the
// client's tag manager, under the provider properties (or just a name).
package com.garvozo.ignition.client.sqltags.impl;

import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.common.tags.model.TagProviderProps;

public class SubManagerAdapter {
    private final ClientSubManager subManager;
    private final TagProviderProps props;

    public SubManagerAdapter(String providerName, ClientSubManager subManager) {
        this(subManager, new TagProviderProps.Builder().name(providerName).build());
    }

    public SubManagerAdapter(ClientSubManager subManager, TagProviderProps props) {
        this.subManager = subManager;
        this.props = props;
    }

    public String getName() {
        return props.getName();
    }

    public TagProviderProps getProps() {
        return props;
    }

    public ClientSubManager getSubManager() {
        return subManager;
    }
}
