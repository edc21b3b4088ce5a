package com.garvozo.factorypmi.application.sqltags.project;

import com.garvozo.factorypmi.application.binding.VisionClientContext;

/**
 * Interface to a tag binding heirarchy implemented by various bindings
 */
public interface TagBinding {

    /**
     * Starts pushing values into the bound tag using the given context; implementations may keep
     * the context for later restarts.
     */
    public void startBinding(VisionClientContext context);

    public void stopBinding();
}
