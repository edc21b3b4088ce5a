/*
 * Lets a component install its own bindings through the given controller.
 */
package com.garvozo.vision.api.client.components.model;

import com.garvozo.factorypmi.application.binding.InteractionController;

public interface SelfBinder {

    void installBindings(InteractionController controller);

}
