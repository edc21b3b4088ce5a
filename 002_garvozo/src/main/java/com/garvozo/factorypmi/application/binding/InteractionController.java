package com.garvozo.factorypmi.application.binding;

import java.awt.Component;
import java.util.List;

/**
 * Responsible for maintaining PropertyAdapter and Adapter objects that are connected to a given
 * component.
 */
public interface InteractionController {
    /**
     * Returns the property adapter registered for the given property of the target.
     * @param target The component whose PropertyAdapters we are exploring.
     * @param propertyName The target PropertyDescriptor name of interest.
     * @return The registered PropertyAdapter.
     */
    PropertyAdapter getPropertyAdapter(Component target, String propertyName);

    /**
     * All the Adapters where the passed-in component is the one sending.
     * @param source the component whose connections we desire.
     * @return an array of InteractionDescriptor objects.
     */
    InteractionDescriptor[] getInteractionDescriptorsWithSource(Component source);

    /**
     * All the Adapters where the passed-in component is the target.
     * @param target the component whose connections we desire.
     * @return an array of InteractionDescriptor objects.
     */
    InteractionDescriptor[] getInteractionDescriptorsWithTarget(Component target);

    /**
     * Gets all the Adapter objects which are bound to this component.
     * @param target The component whose Adapters we are exploring.
     * @return an array of Adapter objects.
     */
    Adapter[] getAllAdaptersForTarget(Component target);

    /**
     * Removes all adapters for this target, and returns them in a list.
     * @param target The component whose Adapters we are removing.
     * @return a list of Adapters removed.
     */
    List<Adapter> removeAllAdaptersForTarget(Component target);

    /**
     * If we previously had a PropertyAdapter registered for this property name, it will get replaced.
     * @param target The Component with the property we're counting on.
     * @param propertyName The name of the propertyDescriptor that we're trying to set.
     * @param adapter The PropertyAdapter that is responsible for handling this Property.
     */
    void setPropertyAdapter(Component target, String propertyName, PropertyAdapter adapter);

    /**
     * Removes whatever PropertyAdapter is currently handling this PropertyName.
     * @param target The Component with the property we're counting on.
     * @param propertyName The name of the propertyDescriptor that we're trying to set.
     */
    void removePropertyAdapter(Component target, String propertyName);

    /**
     * Adds an Adapter to those controlling this component.
     * @param target The Component with the property we're counting on.
     * @param adapter The Adapter that is responsible for handling this component.
     */
    void addAdapter(Component target, Adapter adapter);

    /**
     * Removes a single Adapter from those controlling this component.
     */
    void removeAdapter(Component target, Adapter adapter);
}
