package com.garvozo.factorypmi.application.binding;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.IOException;

/**
 * Base class for tag bindings. It reports no interaction sources, because the tag itself pushes
 * the values.
 */
public abstract class AbstractTagAdapter extends AbstractPropertyAdapter {

    private static final InteractionDescriptor[] INTERACTIONS = new InteractionDescriptor[0];

    protected String tagPathString;

    protected TagPath tagPath;

    protected boolean bidirectional = false;

    protected int fallbackDelay = 2500;

    /**
     * The fallback delay, in milliseconds.
     *
     * @return the delay
     */
    public int getFallbackDelay() {
        return fallbackDelay;
    }

    /**
     * Sets the fallback delay in milliseconds
     *
     * @param readAfterWriteDelay Desired fallback delay in ms
     */
    public void setFallbackDelay(int readAfterWriteDelay) {
        this.fallbackDelay = readAfterWriteDelay;
    }

    public TagPath _getTagPath() {
        return this.tagPath;
    }

    public void _setTagPath(TagPath path) {
        this.tagPath = path;
        // Keeps the string form in step with the parsed path. A null path throws here.
        this.tagPathString = path.toString();
    }

    /**
     * Get the string representation of the tag path.
     *
     * @return the string representation of the tag path.
     */
    public String getTagPathString() {
        return tagPathString;
    }

    /**
     * Set the tag path based on the tag path string.
     *
     * @param tagPathString the string version of the tag path.
     */
    public void setTagPathString(String tagPathString) {
        this.tagPathString = tagPathString;
        try {
            // If parsing fails, the string is still updated but tagPath keeps its previous value.
            tagPath = TagPathParser.parse(tagPathString);
        }
        catch (IOException e) {
            ErrorUtil.showError("Bad tag path for tag binding on '" + getTargetFullPath() + "': " + e.getMessage(), e);
        }

    }

    /**
     * Tells if the binding should support writes to the tag.
     *
     * @return true if bidirectional, false otherwise
     */
    public boolean isBidirectional() {
        return bidirectional;
    }

    /**
     * Determine whether to support writes
     *
     * @param bidirectional true if writes should be supported
     */
    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public PropertyAdapter.PAType getReferenceType() {
        return PropertyAdapter.PAType.TAG;
    }

    public InteractionDescriptor[] getInteractions() {
        return INTERACTIONS;
    }

}
