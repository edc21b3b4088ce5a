/*
 * Binds a component property to a tag whose path is rebuilt from literal text plus the current
 * values of other bindings. The path is stored as nodes, each either a literal string or an
 * integer index into the references map of PropertyListenerDescriptors. On startup, and whenever a
 * referenced interaction changes while running, substitute concatenates the nodes and the result
 * is parsed into a TagPath. The inherited tag subscription restarts only if that path differs from
 * the current one. parseIndirect turns text such as "Line{1}/Motor" into nodes, and pathToString
 * turns nodes back into that text for saving.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.IndirectTagBindingConfig;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Adapter is dynamically bound to re-evaluate a tag path from a concatenation of static text
 * and interpolated string values from other bindings.
 */
public class IndirectTagBindingAdapter extends SimpleBoundTagAdapter implements InteractionListener {
    /**
     * Keyed by the number written in braces; a reference node's refIdx looks up its descriptor
     * here.
     */
    Map<Integer, PropertyListenerDescriptor> references;
    IndirectTagPathNode[] pathParts;
    /**
     * The last computed path. It is null before startup, after shutdown or after a failed
     * substitution, and getCurrentTagPath hands it to the superclass.
     */
    TagPath tagPath;
    /**
     * Guards childInteractionUpdated, so changes before startup or after shutdown don't
     * resubscribe.
     */
    boolean running = false;

    /**
     * Set only by setReferences and null until then.
     */
    InteractionDescriptor[] interactions = null;

    @Override
    public BindingConfiguration getBindingConfiguration() {
        Map<Integer, String> refs = new HashMap<Integer, String>();
        if (references != null) {
            for (Map.Entry<Integer, PropertyListenerDescriptor> entry : references.entrySet()) {
                String path = entry.getValue().getPath();
                // Descriptors without a path are dropped from the saved config.
                if (path != null) {
                    refs.put(entry.getKey(), path);
                }
            }
        }
        // The saved config gets its own ColorStateTable built from the current one.
        ColorStateTable table = colorMappingTable == null ? null : new ColorStateTable(colorMappingTable);

        return new IndirectTagBindingConfig(
                pathToString(pathParts), refs, isBidirectional(), getFallbackDelay(), isOverlayOptOut(), table);
    }

    private void updateTagPath() {
        TagPath newPath = null;
        try {
            newPath = TagPathParser.parse(substitute(pathParts, references));
        } catch (Exception e) {
            Logger.getLogger(getClass()).error("Error substituting indirect tag path references " +
                "for binding on " + getTargetDesc(), e);
        }

        // A reference change that yields the same path causes no restart. The old subscription is
        // shut down first, but only if there was one.
        if (!TypeUtilities.equals(newPath, tagPath)) {
            if (tagPath != null) {
                super.shutdown();
            }

            tagPath = newPath;
            // tagPath is assigned before super.startup, which can see it through the overridden
            // getCurrentTagPath.
            super.startup();
        }
    }

    @Override
    public void startup() {
        running = true;
        // shutdown cleared tagPath, so any successfully parsed path counts as a change here. If
        // substitution fails, both paths are null and super.startup isn't called.
        updateTagPath();
    }

    @Override
    public void shutdown() {
        // Cleared first so that the next startup treats the rebuilt path as new.
        tagPath = null;
        super.shutdown();
        running = false;
    }

    @Override
    public void childInteractionUpdated() {
        if (running)
            updateTagPath();
    }

    @Override
    protected TagPath getCurrentTagPath() {
        return tagPath;
    }

    public IndirectTagPathNode[] getPathParts() {
        return pathParts;
    }

    public void setPathParts(IndirectTagPathNode[] pathParts) {
        this.pathParts = pathParts;
    }

    public Map<Integer, PropertyListenerDescriptor> getReferences() {
        return references;
    }

    public void setReferences(Map<Integer, PropertyListenerDescriptor> references) {
        this.references = references;
        // Rebuilds interactions from the map's values in iteration order; references must not be
        // null.
        interactions = new InteractionDescriptor[references.size()];
        int idx = 0;
        for (PropertyListenerDescriptor pld : references.values()) {
            interactions[idx++] = pld;
        }
    }

    public InteractionDescriptor[] getInteractions() {
        return interactions;
    }

    /*
     * Returns null; this adapter builds its tag path from the path parts and references
     * instead of keeping a tag path string.
     */
    public String getTagPathString() {
        return null;
    }

    /**
     * Ignored; the path comes from setPathParts and setReferences.
     */
    public void setTagPathString(String tagPathString) {

    }

    public static String pathToString(IndirectTagPathNode[] pathParts) {
        StringBuilder sb = new StringBuilder();
        // Inverse of parseIndirect: literals are copied as they are and references are written as
        // {n}.
        for (IndirectTagPathNode node : pathParts) {
            sb.append(node.toString());
        }
        return sb.toString();
    }

    /**
     * Literal nodes are copied. A reference node appends its descriptor's current value as text,
     * or nothing if the value is null. E.g. nodes [Line, {1}, /Motor] with reference 1 holding 3
     * give "Line3/Motor". An index missing from references throws IllegalArgumentException.
     */
    static String substitute(IndirectTagPathNode[] pathParts, Map<Integer, PropertyListenerDescriptor> references) throws IOException, IllegalArgumentException {
        StringBuilder sb = new StringBuilder();
        for (IndirectTagPathNode node : pathParts) {
            if (node.getString() != null) {
                sb.append(node.getString());
            } else {
                PropertyListenerDescriptor pld = references.get(node.getRefIdx());
                if (pld == null) {
                    throw new IllegalArgumentException("Undefined reference {" + node.getRefIdx() + "} in indirect tag binding");
                } else {
                    QualifiedValue val = pld.getQValue();
                    if (val != null && val.getValue() != null) {
                        sb.append(TypeUtilities.toString(val.getValue()));
                    }
                }
            }
        }

        return sb.toString();
    }

    public static IndirectTagPathNode[] createBasic(TagPath tagPath) {
        return new IndirectTagPathNode[] { new IndirectTagPathNode(tagPath.toStringFull()) };
    }

    public static IndirectTagPathNode[] createBasic(QualifiedPath path) {
        return new IndirectTagPathNode[] { new IndirectTagPathNode(QualifiedPathUtils.toStringFromHistoricalPath(path)) };
    }

    /**
     * Takes an input string and returns an array of path nodes which can be evaluated,
     * together with the references, to produce an actual TagPath.  References are written
     * as an integer in braces, e.g. "{1}".
     * @param str The raw indirect path text.
     * @return an array of IndirectTagPathNode objects
     * @throws ParseException if a reference is nested, isn't an integer, isn't closed, or if
     * a closing brace has no reference to close.
     */
    public static IndirectTagPathNode[] parseIndirect(String str) throws ParseException {
        // Braces come back as their own tokens, so they can be told apart from text.
        StringTokenizer st = new StringTokenizer(str, "{}", true);

        List<IndirectTagPathNode> nodes = new ArrayList<IndirectTagPathNode>();

        // lastWasOpen means a { was just read and a number must follow; lastWasRef means a number
        // was read and a } must follow.
        boolean lastWasOpen = false;
        boolean lastWasRef = false;
        int x;
        int offset = 0;
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            // offset is the position just past the current token and serves as the error offset.
            offset += tok.length();
            if (tok.equals("{")) {
                if (lastWasOpen) {
                    throw new ParseException("Cannot have nested references.", offset);
                }
                lastWasOpen = true;
            } else if (lastWasOpen) {
                try {
                    x = Integer.parseInt(tok);
                    nodes.add(new IndirectTagPathNode(x));
                    lastWasOpen = false;
                    lastWasRef = true;
                } catch (NumberFormatException ex) {
                    throw new ParseException("Reference '" + tok + "' is not an integer.", offset);
                }
            } else if (tok.equals("}")) {
                if (lastWasRef) {
                    lastWasRef = false;
                    lastWasOpen = false;
                } else {
                    throw new ParseException("No enclosing reference to close.", offset);
                }
            } else {
                lastWasOpen = false;
                lastWasRef = false;
                nodes.add(new IndirectTagPathNode(tok));
            }
        }
        // Catches input that ends mid-reference, e.g. "Line{1" or "Line{".
        if (lastWasRef) {
            throw new ParseException("No closing delimiter for last reference.", offset);
        } else if (lastWasOpen) {
            throw new ParseException("No reference for opening delimiter and end of string.", offset);
        }

        return nodes.toArray(new IndirectTagPathNode[nodes.size()]);
    }

    /**
     * A node is a literal when string is non-null and a reference otherwise; a node with nothing
     * set is therefore read as reference 0.
     */
    public static class IndirectTagPathNode {
        private String string; // either a non-null string...
        private int refIdx; // ...or a reference index

        /**
         * Public no-arg constructor plus setters, so a node can be built as a bean.
         */
        public IndirectTagPathNode() {
        }

        IndirectTagPathNode(int refIdx) {
            this.refIdx = refIdx;
        }

        IndirectTagPathNode(String string) {
            this.string = string;
        }

        public void setString(String string) {
            this.string = string;
        }

        public void setRefIdx(int refIdx) {
            this.refIdx = refIdx;
        }

        public String getString() {
            return string;
        }

        public int getRefIdx() {
            return refIdx;
        }

        public String toString() {
            if (string != null)
                return string;
            else
                return "{" + refIdx + "}";
        }
    }
}
