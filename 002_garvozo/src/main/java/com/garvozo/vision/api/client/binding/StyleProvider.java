/*
 * Adds a styles Dataset, read and replaced whole, to the component lifecycle contract.
 */
package com.garvozo.vision.api.client.binding;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;

public interface StyleProvider extends ComponentLifecycle {
    public Dataset getStyles();
    public void setStyles(Dataset dsStyles);
}
