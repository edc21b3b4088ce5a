// Stand-in for the host platform: a tag provider whose tags are values held in memory, by path
// (case ignored); a write replaces a tag's value, a path it doesn't hold reads as not found.
// Folders are the paths above its tags. It holds UDT definitions (under the "_types_" folder, each
// with its members' data types) and instances of them (a folder of member tags). A tag's data type
// is that of its first value (a UDT member's is its definition's). The values of recorded tags are
// kept with their times as they change (their history). Listeners hear every value a tag takes.
// Property paths ("Tank/Level.DataType") read the node's properties; others read their default.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class MemoryTagProvider {
    /** The provider attribute: history is read from the tag's own provider. */
    private static final int HISTORY_IN_PROVIDER = 64;
    private static final String TYPES = TagConstants.TYPES_FOLDER + "/";

    private final String name;
    private final Map<String, QualifiedValue> values = new ConcurrentHashMap<>();
    /** Every node's path as written (tags, UDT instances, "_types_/{definition}"), by key. */
    private final Map<String, String> paths = new ConcurrentHashMap<>();
    private final Map<String, DataType> dataTypes = new ConcurrentHashMap<>();
    /** The UDT definitions (key "_types_/{path}"): their members' data types, by member name. */
    private final Map<String, Map<String, DataType>> types = new ConcurrentHashMap<>();
    /** The UDT instances: the key of their definition. */
    private final Map<String, String> instances = new ConcurrentHashMap<>();
    /** The recorded tags' values, oldest first. */
    private final Map<String, List<QualifiedValue>> history = new ConcurrentHashMap<>();
    private final List<BiConsumer<String, QualifiedValue>> listeners = new CopyOnWriteArrayList<>();

    public MemoryTagProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private String key(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    /** The tag path within the provider, or null for a path of another provider or of a tag property. */
    private String key(TagPath path) {
        return name.equalsIgnoreCase(path.getSource()) && path.getProperty() == null ? key(path.toStringPartial()) : null;
    }

    /** The path of the node within the provider, without a property; null for a path of another provider. */
    private String nodeKey(TagPath path) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }
        return name.equalsIgnoreCase(path.getSource()) ? key(String.join("/", parts)) : null;
    }

    /** Adds the tag (path within the provider, e.g. "Tank/Level") with its value. */
    public void set(String path, Object value) {
        String k = key(path);
        paths.putIfAbsent(k, path);
        DataType type = dataTypes.computeIfAbsent(k, x -> DataType.getTypeForClass(value == null ? null : value.getClass()));
        update(k, TypeUtilities.coerce(value, type.getJavaType()));
    }

    private void update(String k, Object value) {
        QualifiedValue v = new BasicQualifiedValue(value);
        values.put(k, v);
        List<QualifiedValue> record = history.get(k);
        if (record != null) {
            synchronized (record) {
                if (record.isEmpty() || !Objects.equals(record.get(record.size() - 1).getValue(), value)) {
                    record.add(v);
                }
            }
        }
        listeners.forEach(l -> l.accept(paths.get(k), v));
    }

    /** Calls the listener with the path (as written) and the value of every value a tag takes. */
    public void addListener(BiConsumer<String, QualifiedValue> listener) {
        listeners.add(listener);
    }

    public QualifiedValue read(String path) {
        return values.getOrDefault(key(path), new BasicQualifiedValue(null, QualityCode.Bad_NotFound));
    }

    /** Reads the tags (a folder, UDT or definition reads as a good null) and tag properties of the paths. */
    public ArrayList<QualifiedValue> read(List<? extends TagPath> paths) {
        ArrayList<QualifiedValue> out = new ArrayList<>();
        for (TagPath p : paths) {
            String k = nodeKey(p);
            NodeDescription node = k == null ? null : describe(k);
            out.add(node == null ? new BasicQualifiedValue(null, QualityCode.Bad_NotFound)
                : p.getProperty() == null ? values.getOrDefault(k, new BasicQualifiedValue(null)) : property(k, node, p.getProperty()));
        }
        return out;
    }

    private QualifiedValue property(String k, NodeDescription node, Property<?> property) {
        Object v;
        switch (property.getName().toLowerCase(Locale.ROOT)) {
            case "value" -> v = values.getOrDefault(k, new BasicQualifiedValue(null)).getValue();
            case "quality" -> v = values.getOrDefault(k, new BasicQualifiedValue(null)).getQuality();
            case "name" -> v = node.getName();
            case "datatype" -> v = node.getDataType();
            case "nodedescription" -> v = node;
            case "historyenabled" -> v = history.containsKey(k);
            case "historyprovider" -> v = history.containsKey(k) ? name : null;
            default -> {
                if (property.getDefault() == null) {
                    return new BasicQualifiedValue(null, QualityCode.Bad_NotFound);
                }
                v = property.getDefault();
            }
        }
        return new BasicQualifiedValue(v);
    }

    /**
     * Writes the values, converted to the tags' data types, to the tags of the paths; a tag the provider
     * doesn't hold is not found, a value that doesn't convert is refused (the tag keeps its value).
     */
    public ArrayList<QualityCode> write(List<? extends TagPath> paths, List<?> newValues) {
        ArrayList<QualityCode> out = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            String k = key(paths.get(i));
            QualityCode q = k != null && values.containsKey(k) ? QualityCode.Good : QualityCode.Bad_NotFound;
            if (q.isGood()) {
                try {
                    update(k, TypeUtilities.coerce(newValues.get(i), dataTypes.get(k).getJavaType()));
                } catch (ClassCastException e) {
                    q = QualityCode.Error_TypeConversion;
                }
            }
            out.add(q);
        }
        return out;
    }

    /**
     * Reads the provider's settings lines besides its tags: UDT definitions ("type.{path}={member}:{data
     * type},..."), then UDT instances ("instance.{path}={definition path}"), then the recorded tags
     * ("history.{path}=true").
     */
    public void configure(Properties settings) {
        List<String> keys = new ArrayList<>(settings.stringPropertyNames());
        Collections.sort(keys);
        for (String prefix : List.of("type.", "instance.", "history.")) {
            for (String key : keys) {
                if (!key.startsWith(prefix)) {
                    continue;
                }
                String path = key.substring(prefix.length());
                String v = settings.getProperty(key).trim();
                if (prefix.equals("type.")) {
                    Map<String, DataType> members = new LinkedHashMap<>();
                    for (String m : v.split(",")) {
                        String[] nameAndType = m.split(":");
                        members.put(nameAndType[0].trim(), DataType.valueOf(nameAndType[1].trim()));
                    }
                    paths.put(key(TYPES + path), TYPES + path);
                    types.put(key(TYPES + path), members);
                } else if (prefix.equals("instance.")) {
                    addInstance(path, v);
                } else if (Boolean.parseBoolean(v)) {
                    List<QualifiedValue> record = Collections.synchronizedList(new ArrayList<>());
                    QualifiedValue now = values.get(key(path));
                    if (now != null) {
                        record.add(now);
                    }
                    history.put(key(path), record);
                }
            }
        }
    }

    /** Adds the UDT instance: its member tags, with the values they have or their data type's default. */
    private void addInstance(String path, String definition) {
        String type = key(TYPES + definition);
        Map<String, DataType> members = types.get(type);
        if (members == null) {
            throw new IllegalArgumentException("No UDT definition " + definition + " for the instance " + path);
        }
        paths.put(key(path), path);
        instances.put(key(path), type);
        for (Map.Entry<String, DataType> m : members.entrySet()) {
            String k = key(path + "/" + m.getKey());
            QualifiedValue now = values.get(k);
            dataTypes.put(k, m.getValue());
            set(path + "/" + m.getKey(), now != null ? now.getValue() : initial(m.getValue()));
        }
    }

    private static Object initial(DataType type) {
        return type.isNumeric() || type == DataType.Boolean ? TypeUtilities.coerce(0, type.getJavaType())
            : type.getJavaType() == String.class ? "" : null;
    }

    /** The recorded values of the tag (path within the provider), oldest first; null for a tag not recorded. */
    public List<QualifiedValue> history(String path) {
        List<QualifiedValue> record = history.get(key(path));
        if (record == null) {
            return null;
        }
        synchronized (record) {
            return new ArrayList<>(record);
        }
    }

    /** The paths of the recorded tags, as written, sorted. */
    public List<String> recorded() {
        return history.keySet().stream().map(k -> paths.getOrDefault(k, k)).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /** The data type of the tag, or null for a path that is no tag. */
    public DataType getDataType(String path) {
        return dataTypes.get(key(path));
    }

    /** The node of the key: a tag, UDT instance, UDT definition or folder; null for none. */
    private NodeDescription describe(String k) {
        String path = paths.get(k);
        for (Map.Entry<String, String> e : paths.entrySet()) {
            if (path == null && e.getKey().startsWith(k + "/")) {
                path = e.getValue().substring(0, k.length());
            }
        }
        if (path == null) {
            return null;
        }
        NodeDescription.NodeDescriptionBuilder node = new NodeDescription.NodeDescriptionBuilder()
            .name(path.substring(path.lastIndexOf('/') + 1)).hasChildren(true);
        if (types.containsKey(k)) {
            return node.objectType(TagObjectType.UdtType).hasChildren(!types.get(k).isEmpty()).build();
        } else if (instances.containsKey(k)) {
            return node.objectType(TagObjectType.UdtInstance).subTypeId(paths.get(instances.get(k))).build();
        } else if (values.containsKey(k)) {
            return node.objectType(TagObjectType.AtomicTag).dataType(dataTypes.get(k)).value(values.get(k)).hasChildren(false).build();
        }
        return node.objectType(TagObjectType.Folder).build();
    }

    /** The nodes below the path (a folder, UDT instance or definition) that pass the filter, by name. */
    public Results<NodeDescription> browse(TagPath path, BrowseFilter filter) {
        String k = nodeKey(path);
        NodeDescription parent = k == null || k.isEmpty() ? null : describe(k);
        if (k == null || !k.isEmpty() && (parent == null || !parent.hasChildren())) {
            return new Results<>(List.of(), QualityCode.Bad_NotFound);
        }
        Map<String, NodeDescription> children = new TreeMap<>();
        if (types.containsKey(k)) {
            definition(types.get(k)).forEach((member, node) -> children.put(key(member.toStringPartial()), node));
        } else {
            for (String child : paths.keySet()) {
                if (k.isEmpty() || child.startsWith(k + "/")) {
                    String rest = k.isEmpty() ? child : child.substring(k.length() + 1);
                    String c = (k.isEmpty() ? "" : k + "/") + rest.split("/")[0];
                    children.computeIfAbsent(c, this::describe);
                }
            }
        }
        List<NodeDescription> out = new ArrayList<>();
        for (NodeDescription node : children.values()) {
            if ((filter == null ? BrowseFilter.NONE : filter).accepts(node.getName())) {
                out.add(node);
            }
        }
        return new Results<>(out);
    }

    /** The members of a UDT definition by their path relative to it, each with its data type and initial value. */
    private static Map<TagPath, NodeDescription> definition(Map<String, DataType> members) {
        Map<TagPath, NodeDescription> out = new LinkedHashMap<>();
        members.forEach((member, type) -> out.put(new BasicTagPath("", List.of(member)), new NodeDescription.NodeDescriptionBuilder()
            .name(member).objectType(TagObjectType.AtomicTag).dataType(type).value(new BasicQualifiedValue(initial(type))).build()));
        return out;
    }

    /** The UDT definitions of the paths (with or without the "_types_" folder), by those paths; unknown ones left out. */
    public HashMap<TagPath, UdtDefinitionInfo> getTypeDefinitions(List<? extends TagPath> typePaths) {
        HashMap<TagPath, UdtDefinitionInfo> out = new HashMap<>();
        for (TagPath p : typePaths) {
            TagPath type = TagConstants.makeTypePath(p);
            Map<String, DataType> members = name.equalsIgnoreCase(p.getSource()) ? types.get(key(type.toStringPartial())) : null;
            if (members != null) {
                out.put(p, new UdtDefinitionInfo(new BasicTagPath(name, List.of(paths.get(key(type.toStringPartial())).split("/"))),
                    null, definition(members)));
            }
        }
        return out;
    }

    /** What a client sees of the provider: its name, that it holds folders and UDTs, and that it keeps its tags' history. */
    public TagProviderProps getProperties() {
        return new TagProviderProps.Builder().name(name).desc("Memory tags")
            .allowedTypes(TagTypeDescriptor.FOLDER, TagTypeDescriptor.UDT_TYPE).attribute(HISTORY_IN_PROVIDER).build();
    }
}
