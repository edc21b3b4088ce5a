// Stand-in for the host platform: the client's tag manager. Paths of a client provider ("[client]"
// project tags, registered with addClientTagProvider) and of the system provider ("[System]name/",
// registered sub managers) are served in the client; any other provider's tags are read, written
// and browsed through the gateway ("Tags.read", "Tags.write", "Tags.browse", ...) and their
// subscriptions are polled at the client's tag poll rate (and told to the gateway, "Tags.subscribe",
// "Tags.unsubscribe"; while the gateway can't be read, a subscribed tag keeps its last value with
// the quality Bad_GatewayCommOff); their listeners are told of changes on the event dispatch
// thread, where the client's bindings take them. A path without a provider is in the default
// provider.
package com.garvozo.ignition.client.tags.impl;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.WriteOperation;
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.types.WriteResponse;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;

import java.awt.EventQueue;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ClientTagManagerImpl implements ClientTagManager {
    private static final Logger LOG = Logger.getLogger(ClientTagManagerImpl.class);
    public static final String SYSTEM_PROVIDER = "System";

    private final ClientContext context;
    private final Map<String, SubManagerAdapter> clientProviders = new ConcurrentHashMap<>();
    private final Map<String, ClientSubManager> systemManagers = new ConcurrentHashMap<>();
    private final Map<TagPath, List<TagChangeListener>> gatewaySubscriptions = new ConcurrentHashMap<>();
    private final Map<TagPath, QualifiedValue> lastValues = new ConcurrentHashMap<>();
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ClientTagPoller");
        t.setDaemon(true);
        return t;
    });
    private volatile ScheduledFuture<?> pollTask;
    /** The gateway session that was told of the subscriptions. */
    private volatile String toldSession;

    private final SystemTagManager systemTagManager = (name, sub) -> {
        systemManagers.put(name.toLowerCase(), sub);
        sub.startup();
    };

    public ClientTagManagerImpl(ClientContext context) {
        this.context = context;
    }

    private String defaultProvider() {
        String p = context.getDefaultTagProviderName();
        return p == null ? "default" : p;
    }

    private TagPath resolve(TagPath path) {
        return path.getSource() == null || path.getSource().isEmpty()
            ? new SourceAlteredTagPath(path, defaultProvider()) : path;
    }

    /** The client-side sub manager of the path, or null for a gateway path. */
    private ClientSubManager subManagerFor(TagPath path) {
        String source = path.getSource();
        if (SYSTEM_PROVIDER.equalsIgnoreCase(source)) {
            return path.getPathLength() == 0 ? null : systemManagers.get(path.getPathComponent(0).toLowerCase());
        }
        SubManagerAdapter a = source == null ? null : clientProviders.get(source.toLowerCase());
        return a == null ? null : a.getSubManager();
    }

    @Override
    public SystemTagManager getSystemTagManager() {
        return systemTagManager;
    }

    @Override
    public void addClientTagProvider(SubManagerAdapter adapter) {
        SubManagerAdapter old = clientProviders.put(adapter.getName().toLowerCase(), adapter);
        if (old != null && old.getSubManager() != adapter.getSubManager()) {
            old.getSubManager().shutdown();
        }
        adapter.getSubManager().startup();
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths) {
        return CompletableFuture.supplyAsync(() -> read(paths));
    }

    @SuppressWarnings("unchecked")
    private List<QualifiedValue> read(List<TagPath> paths) {
        QualifiedValue[] out = new QualifiedValue[paths.size()];
        List<Integer> gatewayIdx = new ArrayList<>();
        ArrayList<TagPath> gatewayPaths = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            TagPath p = resolve(paths.get(i));
            ClientSubManager sub = subManagerFor(p);
            if (sub != null && RuntimeTagProps.NodeDescription.equals(p.getProperty())) {
                Tag t = sub.getTag(p);
                out[i] = t == null ? QualifiedValue.NOT_FOUND : new BasicQualifiedValue(describe(t));
            } else if (sub != null) {
                List<QualifiedValue> v = sub.read(List.of(p));
                out[i] = v == null || v.isEmpty() || v.get(0) == null ? QualifiedValue.NOT_FOUND : v.get(0);
            } else if (SYSTEM_PROVIDER.equalsIgnoreCase(p.getSource())) {
                out[i] = QualifiedValue.NOT_FOUND;
            } else {
                gatewayIdx.add(i);
                gatewayPaths.add(p);
            }
        }
        if (!gatewayPaths.isEmpty()) {
            List<QualifiedValue> values;
            try {
                values = (List<QualifiedValue>) GatewayConnectionManager.getInstance().getGatewayInterface()
                    .invoke("Tags.read", gatewayPaths);
            } catch (GatewayException | RuntimeException e) {
                values = null;
            }
            for (int k = 0; k < gatewayIdx.size(); k++) {
                // a tag not read (the gateway is away) keeps its last value, with the bad quality
                QualifiedValue last = lastValues.get(gatewayPaths.get(k));
                out[gatewayIdx.get(k)] = values != null && k < values.size() && values.get(k) != null
                    ? values.get(k) : new BasicQualifiedValue(last == null ? null : last.getValue(),
                    QualityCode.Bad_GatewayCommOff);
            }
        }
        return List.of(out);
    }

    @Override
    @SuppressWarnings("unchecked")
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<Object> values) {
        return CompletableFuture.supplyAsync(() -> {
            List<QualityCode> out = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                TagPath p = resolve(paths.get(i));
                Object v = values.get(i);
                ClientSubManager sub = subManagerFor(p);
                if (sub != null) {
                    WriteOperation op = sub.write(p, v);
                    out.add(op == null || op.getWriteResponse() == WriteResponse.FAIL ? QualityCode.Bad_AccessDenied
                        : op.getWriteResponse() == WriteResponse.PENDING ? QualityCode.Good_WritePending : QualityCode.Good);
                } else {
                    try {
                        ArrayList<TagPath> ps = new ArrayList<>(List.of(p));
                        ArrayList<Object> vs = new ArrayList<>();
                        vs.add(v);
                        List<QualityCode> r = (List<QualityCode>) GatewayConnectionManager.getInstance().getGatewayInterface()
                            .invoke("Tags.write", ps, vs);
                        out.add(r == null || r.isEmpty() ? QualityCode.Bad_Failure : r.get(0));
                    } catch (GatewayException | RuntimeException e) {
                        out.add(QualityCode.Bad_GatewayCommOff);
                    }
                }
            }
            return out;
        });
    }

    @Override
    public CompletableFuture<Void> subscribeAsync(TagPath path, TagChangeListener listener) {
        TagPath p = resolve(path);
        ClientSubManager sub = subManagerFor(p);
        if (sub != null) {
            sub.subscribe(p, listener);
        } else {
            if (!gatewaySubscriptions.containsKey(p)) {
                tellGateway("Tags.subscribe", List.of(p));
            }
            gatewaySubscriptions.computeIfAbsent(p, k -> new CopyOnWriteArrayList<>()).add(listener);
            startPolling();
            QualifiedValue v = read(List.of(p)).get(0);
            lastValues.put(p, v);
            TagChangeEvent e = new TagChangeEvent(p, v);
            if (EventQueue.isDispatchThread()) {
                listener.tagChanged(e);
            } else {
                EventQueue.invokeLater(() -> listener.tagChanged(e));
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(TagPath path, TagChangeListener listener) {
        TagPath p = resolve(path);
        ClientSubManager sub = subManagerFor(p);
        if (sub != null) {
            sub.unsubscribe(p, listener);
        } else {
            List<TagChangeListener> ls = gatewaySubscriptions.get(p);
            if (ls != null) {
                ls.remove(listener);
                if (ls.isEmpty()) {
                    gatewaySubscriptions.remove(p);
                    lastValues.remove(p);
                    tellGateway("Tags.unsubscribe", List.of(p));
                }
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Tells the gateway of tags subscribed to, or no longer (the gateway counts a client's subscriptions); false when it failed. */
    private static boolean tellGateway(String function, List<TagPath> paths) {
        try {
            GatewayConnectionManager.getInstance().getGatewayInterface().invoke(function, new ArrayList<>(paths));
            return true;
        } catch (GatewayException | RuntimeException e) {
            LOG.debug(function + " failed: " + e.getMessage());
            return false;
        }
    }

    private synchronized void startPolling() {
        if (pollTask == null) {
            long rate = Math.max(50, context.getTagPollRate());
            pollTask = poller.scheduleWithFixedDelay(this::poll, rate, rate, TimeUnit.MILLISECONDS);
        }
    }

    private void poll() {
        List<TagPath> paths = new ArrayList<>(gatewaySubscriptions.keySet());
        if (paths.isEmpty()) {
            return;
        }
        try {
            // a new session (the client connected anew) knows none of them: told once the client is logged in there
            String session = GatewayConnectionManager.getInstance().getGatewayInterface().getCookie();
            if (session != null && !session.equals(toldSession) && tellGateway("Tags.subscribe", paths)) {
                toldSession = session;
            }
            List<QualifiedValue> values = read(paths);
            for (int i = 0; i < paths.size(); i++) {
                TagPath p = paths.get(i);
                QualifiedValue v = values.get(i);
                QualifiedValue old = lastValues.put(p, v);
                if (old == null || !Objects.equals(old.getValue(), v.getValue()) || !old.getQuality().equals(v.getQuality())) {
                    TagChangeEvent e = new TagChangeEvent(p, v);
                    EventQueue.invokeLater(() -> {
                        for (TagChangeListener l : gatewaySubscriptions.getOrDefault(p, List.of())) {
                            try {
                                l.tagChanged(e);
                            } catch (RuntimeException ex) {
                                LOG.error("Tag change listener failed.", ex);
                            }
                        }
                    });
                }
            }
        } catch (RuntimeException e) {
            LOG.warn("Tag poll failed: " + e.getMessage());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter) {
        return CompletableFuture.supplyAsync(() -> {
            BrowseFilter f = filter == null ? BrowseFilter.NONE : filter;
            if (path == null || ((path.getSource() == null || path.getSource().isEmpty()) && path.getPathLength() == 0)) {
                List<NodeDescription> providers = new ArrayList<>();
                for (TagProviderProps props : getProviderProperties()) {
                    if (f.accepts(props.getName())) {
                        providers.add(new NodeDescription.NodeDescriptionBuilder().name(props.getName())
                            .objectType(TagObjectType.Provider)
                            .hasChildren(true).build());
                    }
                }
                return new Results<>(providers);
            }
            TagPath p = resolve(path);
            ClientSubManager sub = subManagerFor(p);
            if (sub != null) {
                List<NodeDescription> nodes = new ArrayList<>();
                List<Tag> tags = sub.browse(p);
                if (tags != null) {
                    for (Tag t : tags) {
                        if (f.accepts(t.getName())) {
                            nodes.add(describe(t));
                        }
                    }
                }
                return new Results<>(nodes);
            }
            try {
                return (Results<NodeDescription>) GatewayConnectionManager.getInstance().getGatewayInterface()
                    .invoke("Tags.browse", p, f);
            } catch (GatewayException | RuntimeException e) {
                return new Results<>(List.of(), QualityCode.Bad_GatewayCommOff);
            }
        });
    }

    /** A client-side tag as browsing shows it (also its NodeDescription property). */
    private static NodeDescription describe(Tag t) {
        boolean children = t instanceof TagNode n && n.getChildren() != null && !n.getChildren().isEmpty();
        return new NodeDescription.NodeDescriptionBuilder().name(t.getName()).dataType(t.getDataType())
            .objectType(t.getType() == null ? null : t.getType().toTagObjectType())
            .value(t.getCurrentValue()).hasChildren(children).build();
    }

    @Override
    public UdtDefinitionInfo getTypeDefinition(TagPath path) {
        return getTypeDefinitions(List.of(path)).get(path);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<TagPath, UdtDefinitionInfo> getTypeDefinitions(List<TagPath> paths) {
        ArrayList<TagPath> resolved = new ArrayList<>();
        for (TagPath p : paths) {
            resolved.add(resolve(p));
        }
        Map<TagPath, UdtDefinitionInfo> out = new LinkedHashMap<>();
        try {
            Map<TagPath, UdtDefinitionInfo> r = (Map<TagPath, UdtDefinitionInfo>) GatewayConnectionManager.getInstance()
                .getGatewayInterface().invoke("Tags.getTypeDefinitions", resolved);
            for (int i = 0; i < paths.size(); i++) {
                out.put(paths.get(i), r == null ? null : r.get(resolved.get(i)));
            }
        } catch (GatewayException | RuntimeException e) {
            LOG.warn("Unable to read type definitions: " + e.getMessage());
        }
        return out;
    }

    @Override
    public boolean isAncestorOf(TagPath ancestorType, TagPath type) {
        TagPath current = type;
        for (int depth = 0; current != null && depth < 64; depth++) {
            if (resolve(current).equals(resolve(ancestorType))) {
                return true;
            }
            UdtDefinitionInfo def = getTypeDefinition(current);
            current = def == null ? null : def.getParentType();
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<TagProviderProps> getProviderProperties() {
        List<TagProviderProps> out = new ArrayList<>();
        clientProviders.values().forEach(a -> out.add(a.getProps()));
        try {
            Collection<TagProviderProps> gw = (Collection<TagProviderProps>) GatewayConnectionManager.getInstance()
                .getGatewayInterface().invoke("Tags.getProviders");
            if (gw != null) {
                out.addAll(gw);
            }
        } catch (GatewayException | RuntimeException e) {
            LOG.debug("Unable to read tag providers: " + e.getMessage());
        }
        return out;
    }

    @Override
    public TagProviderProps getProviderProperties(String providerName) {
        for (TagProviderProps p : getProviderProperties()) {
            if (p.getName() != null && p.getName().equalsIgnoreCase(providerName)) {
                return p;
            }
        }
        return null;
    }

    public void shutdown() {
        ScheduledFuture<?> t = pollTask;
        if (t != null) {
            t.cancel(false);
        }
        poller.shutdownNow();
        systemManagers.values().forEach(ClientSubManager::shutdown);
        clientProviders.values().forEach(a -> a.getSubManager().shutdown());
        gatewaySubscriptions.clear();
    }
}
