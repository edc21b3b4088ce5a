// Stand-in for the host platform: base of a module's designer hook; defaults for what a module does not provide.
package com.garvozo.ignition.designer.model;

import java.util.Collections;
import java.util.List;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockableFrame;

public abstract class AbstractDesignerModuleHook {

    /** Called when the designer loads the module (with the module's licence state). */
    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
    }

    public void shutdown() {
    }

    /** Menus merged into the designer's menu bar whatever workspace is showing. */
    public MenuBarMerge getModuleMenu() {
        return null;
    }

    /** Menus merged into the menu bar. */
    public MenuBarMerge getMenu() {
        return null;
    }

    public List<CommandBar> getModuleToolbars() {
        return Collections.emptyList();
    }

    /** Dockable frames the module adds to the designer. */
    public List<DockableFrame> getFrames() {
        return Collections.emptyList();
    }

    public void notifyActivationStateChanged(LicenseState licenseState) {
    }

    /** Adds the module's delegates to a serializer the designer made. */
    public void configureSerializer(XMLSerializer serializer) {
    }

    public void configureDeserializer(XMLDeserializer deserializer) {
    }

    /** Told before the project is saved: the module commits its open editors into the project. */
    public void notifyProjectSaveStart(SaveContext save) {
    }

    public void notifyProjectSaveDone() {
    }

    /** The bundle key of the category a resource of the module is listed under in exports; none by default. */
    public String getResourceCategoryKey(com.garvozo.ignition.common.project.resource.ProjectResourceId resource) {
        return null;
    }

    /** The name a resource of the module is listed under in exports: its path's last part by default. */
    public String getResourceDisplayName(com.garvozo.ignition.common.project.resource.ProjectResourceId resource) {
        return resource.getResourcePath().getName();
    }

    /** Told when the designer closes the editor of a designable container (window, template). */
    public void notifyDesignableContainerClosed(com.garvozo.ignition.common.project.resource.ResourcePath resourcePath) {
    }
}
