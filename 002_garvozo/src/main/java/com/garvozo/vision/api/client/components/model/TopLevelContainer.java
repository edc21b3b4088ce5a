package com.garvozo.vision.api.client.components.model;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.ignition.client.designable.DesignableContainer;

/**
 * Marker interface for containers which can be used at the top level of a window,
 * as they need to do a few other things besides {@link VisionContainer} is capable of.
 **/
public interface TopLevelContainer extends BindingRoot, DesignableContainer {
}
