package com.garvozo.factorypmi.application.binding;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.awt.Component;

public interface Adapter {

    void startup();

    void shutdown();

    void disconnect();

    void connect(VisionClientContext appContext);

    /**
     * InteractionDescriptors represent a source of a binding that would force the binding to update the target component;
     * there can be multiple sources for a single Property Adapter.
     *
     * @return the interaction descriptors of this binding
     */
    InteractionDescriptor[] getInteractions();

    /**
     * Target of the binding.
     *
     * @return the target of the binding
     */
    Component getTarget();

    /**
     * Set the target component of a binding.
     *
     * @param component the target component.
     */
    void setTarget(Component component);

    /**
     * Determine if the binding is valid
     *
     * @return true if the binding is valid
     */
    boolean isValid();

    interface ValueHolder {

        /**
         * Get the value held.
         *
         * @return the value
         */
        QualifiedValue getQValue();

        /**
         * Set the value held.
         *
         * @param value the value
         */
        void setQValue(QualifiedValue value);

    }

}
