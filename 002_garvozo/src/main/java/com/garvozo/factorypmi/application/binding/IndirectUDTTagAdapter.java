/*
 * Applies the same indirect path scheme to a UDT tag adapter, reusing IndirectTagBindingAdapter's
 * node type, substitute and pathToString. Only the handling of a changed path differs: the
 * sub-adapters are shut down, then the full superclass startup runs at startup, while later
 * reference changes only call initializeDefinition. The saved config carries no color table.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.IndirectTagBindingConfig;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adapter is dynamically bound to re-evaluate a UDT tag path from a concatenation of static text
 * and interpolated string values from other bindings.
 */
public class IndirectUDTTagAdapter extends UDTTagAdapter implements InteractionListener {
    Map<Integer, PropertyListenerDescriptor> references;
    IndirectTagBindingAdapter.IndirectTagPathNode[] pathParts;
    TagPath tagPath;
    boolean running = false;

    InteractionDescriptor[] interactions = null;

    @Override
    public BindingConfiguration getBindingConfiguration() {
        Map<Integer, String> refs = new HashMap<Integer, String>();
        if (references != null) {
            for (Map.Entry<Integer, PropertyListenerDescriptor> entry : references.entrySet()) {
                String path = entry.getValue().getPath();
                if (path != null) {
                    refs.put(entry.getKey(), path);
                }
            }
        }

        return new IndirectTagBindingConfig(
                IndirectTagBindingAdapter.pathToString(pathParts), refs, isBidirectional(), getFallbackDelay(), isOverlayOptOut(), null);
    }

    /**
     * startup is true only when called from startup(); childInteractionUpdated passes false.
     */
    private void updateTagPath(boolean startup) {
        TagPath newPath = null;
        try {
            newPath = TagPathParser.parse(IndirectTagBindingAdapter.substitute(pathParts, references));
        } catch (Exception e) {
            Logger.getLogger(getClass()).error("Error substituting indirect tag path references " +
                    "for binding on " + getTargetDesc(), e);
        }

        if (!TypeUtilities.equals(newPath, tagPath)) {
            if (tagPath != null) {
                // Only the sub-adapters are shut down, not the whole adapter.
                shutdownSubAdapters();
            }

            tagPath = newPath;
            // At startup the superclass runs its full startup; after a reference change only the
            // definition is reloaded for the new path.
            if (startup)
                super.startup();
            else
                initializeDefinition();
        }
    }

    @Override
    public void startup() {
        running = true;
        updateTagPath(true);
    }

    @Override
    public void shutdown() {
        // Cleared first so the next startup treats the rebuilt path as a change.
        tagPath = null;
        super.shutdown();
        running = false;
    }

    @Override
    public void childInteractionUpdated() {
        // Interaction changes are ignored unless the adapter is running.
        if (running)
            updateTagPath(false);
    }

    @Override
    protected TagPath getCurrentTagPath() {
        return tagPath;
    }

    public IndirectTagBindingAdapter.IndirectTagPathNode[] getPathParts() {
        return pathParts;
    }

    public void setPathParts(IndirectTagBindingAdapter.IndirectTagPathNode[] pathParts) {
        this.pathParts = pathParts;
    }

    public Map<Integer, PropertyListenerDescriptor> getReferences() {
        return references;
    }

    public void setReferences(Map<Integer, PropertyListenerDescriptor> references) {
        this.references = references;
        // Rebuilds interactions from the map's values; references must not be null.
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

}
