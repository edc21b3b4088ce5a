/*
 * Records one change to a component property's binding as an undoable step, holding the
 * configuration before and after. execute applies the new configuration and undo applies the old
 * one, both through the designer. A null configuration means no binding, so the property's adapter
 * is removed from the controller instead. undoNeeded compares the two configurations.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.designer.UndoManager;

import java.awt.Component;

public class PropertyBindingUndoAction implements UndoManager.UndoAction {

    private BindingConfiguration oldBindingConfig;
    private BindingConfiguration newBindingConfig;
    private Component comp;
    private String propName;
    private VisionDesignerImpl visionDesignerImpl;
    private InteractionController controller;
    private String description;

    public PropertyBindingUndoAction(
            BindingConfiguration oldBindingConfig,
            BindingConfiguration newBindingConfig,
            Component comp,
            String propName,
            VisionDesignerImpl visionDesignerImpl,
            InteractionController controller
    ) {
        this.oldBindingConfig = oldBindingConfig;
        this.newBindingConfig = newBindingConfig;
        this.propName = propName;
        this.visionDesignerImpl = visionDesignerImpl;
        this.controller = controller;
        this.comp = comp;
        // The description is fixed, whatever the binding type.
        description = "property binding";
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns true whatever happens, because failures are swallowed in the helpers below.
     */
    @Override
    public boolean undo() {
        setBindingConfiguration(oldBindingConfig);
        return true;
    }

    @Override
    public boolean execute() {
        setBindingConfiguration(newBindingConfig);
        return true;
    }

    /**
     * null means the property had no binding on that side of the change.
     */
    private void setBindingConfiguration(BindingConfiguration config) {
        assert comp != null;
        assert propName != null;

        if (config != null) {
            configureBinding(config);
        } else if (comp != null && propName != null) {
            try {
                controller.removePropertyAdapter(comp, propName);
            } catch (Exception e) {
                // Shouldn't happen
                assert (false);
            }
        }
    }

    public boolean isGroupSequenceIndependent() {
        return true;
    }

    private void configureBinding(BindingConfiguration configuration) {
        assert configuration != null;
        assert comp != null;
        assert propName != null;
        assert visionDesignerImpl != null;

        try {
            visionDesignerImpl.configureBinding(comp, propName, configuration);
        } catch (Exception e) {
            // Shouldn't happen
            assert (false);
        }
    }

    /**
     * Both null gives false, and exactly one null gives true. When both are present, the result
     * depends on equals, so two equal configurations need no undo entry.
     */
    public boolean undoNeeded() {
        if (this.oldBindingConfig != null) {
            if (this.newBindingConfig != null) {
                return !(this.oldBindingConfig.equals(this.newBindingConfig));
            } else {
                return true;
            }
        } else if (this.newBindingConfig != null) {
            return true;
        } else {
            return false;
        }
    }

}
