// Stand-in for the host platform: client tag manager (client.tags.model).
package com.garvozo.ignition.client.tags.model;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;

import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface ClientTagManager extends com.garvozo.ignition.common.tags.model.TagManager {
    /**
     * The nodes directly below the path: below a path with no source and no components (the
     * root), the tag providers.
     */
    CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter);

    /** The client's system tags ("[System]..."), made of named sub managers. */
    interface SystemTagManager {
        /** Serves the tags "[System]name/..." from the sub manager. */
        void addSystemSubManager(String name, ClientSubManager subManager);
    }

    /** The qualities of the writes, in order. */
    CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<Object> values);

    CompletableFuture<Void> subscribeAsync(TagPath path, TagChangeListener listener);

    CompletableFuture<Void> unsubscribeAsync(TagPath path, TagChangeListener listener);

    /** The UDT definition at the path, or null. */
    UdtDefinitionInfo getTypeDefinition(TagPath path);

    Map<TagPath, UdtDefinitionInfo> getTypeDefinitions(List<TagPath> paths);

    /** True when the type is the ancestor type (or inherits from it, directly or not). */
    boolean isAncestorOf(TagPath ancestorType, TagPath type);

    Collection<TagProviderProps> getProviderProperties();

    TagProviderProps getProviderProperties(String providerName);

    SystemTagManager getSystemTagManager();

    /** Serves the tags "[name]..." of the adapter's provider from its sub manager, which it starts (a provider of the same name is replaced and shut down). */
    void addClientTagProvider(SubManagerAdapter adapter);
}
