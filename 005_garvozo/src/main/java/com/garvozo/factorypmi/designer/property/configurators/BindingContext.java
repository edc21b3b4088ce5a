/*
 * Holds the designer context, target component, property descriptor and binding root that property
 * configurators share. The create factory validates before building: the component needs a
 * BindingRoot ancestor, and the property must either resolve to a descriptor or, on a
 * DeferredPropertyDescriptor component, get a placeholder. Properties flagged "not-bindable" are
 * also refused. Each failure throws IllegalArgumentException, while the public constructor accepts
 * its arguments unchecked.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DeferredPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Component;
import java.beans.FeatureDescriptor;

/**
 * A utility class that contains references to common
 * classes used in many property configurators.
 */
public class BindingContext {
    
    private DesignerContext context;
    private Component component;
    private FeatureDescriptor property;
    private BindingRoot root;
    
    
    public static BindingContext create(DesignerContext context, 
                                                Component component, 
                                                String property) {
        
        BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, component);
        if (root == null)
            throw new IllegalArgumentException("Component " + component + " doesn't have a parent controller.");

        FeatureDescriptor featureDescriptor = BindUtilities.getFeatureDescriptor(component, property);
        if (featureDescriptor == null) {
            
            // When the lookup finds nothing and the component defers its properties, an
            // Object-typed dynamic descriptor is created for the name instead of failing.
            if (((Object) component) instanceof DeferredPropertyDescriptor) {
                featureDescriptor = new DynamicPropertyDescriptor(property, "", Object.class);
            }
            else {
                throw new IllegalArgumentException("Property \"" + property + "\" not found on component " + component);
            }
        }

        // Comparing against Boolean.TRUE treats an absent flag as bindable; only an explicit true
        // rejects the property.
        if (Boolean.TRUE.equals(featureDescriptor.getValue("not-bindable"))) {
            throw new IllegalArgumentException("Property \"" + property + "\" is not bindable on component " + component);
        }

        return new BindingContext(context, component, featureDescriptor, root);
    }
    
    
    /**
     * No validation happens here, unlike create.
     */
    public BindingContext(DesignerContext context, Component component, FeatureDescriptor property, BindingRoot root) {
        this.context = context;
        this.component = component;
        this.property = property;
        this.root = root;
    }
    
    
    public ClientTagManager getTagManager() {
        return context.getTagManager(); 
    }

    public DesignerContext getContext() {
        return context;
    }

    public Component getComponent() {
        return component;
    }

    public FeatureDescriptor getProperty() {
        return property;
    }

    public BindingRoot getBindingRoot() {
        return root;
    }
    
    /**
     * The controller is read from the root on every call rather than stored.
     */
    public InteractionController getController() {
        return root.getInteractionController();
    }
}
