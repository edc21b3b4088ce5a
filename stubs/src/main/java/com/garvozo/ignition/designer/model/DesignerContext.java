// Stand-in for the host platform: the designer's context, handed to modules and their editors.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.beans.BeanInfoFactory;

public interface DesignerContext extends ClientContext {

    /**
     * The designer-side hook of the module with that id, or null when no such module is loaded.
     */
    Object getModule(String moduleId);

    /** The designer's own preferences, kept between sessions. */
    com.garvozo.ignition.common.PersistentProperties getDesignerPrefs();

    /** The designer's main window. */
    java.awt.Frame getFrame();

    StatusBar getStatusBar();

    /** The root of the project browser tree; modules add their nodes to it. */
    com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode getProjectBrowserRoot();

    /** A serializer set up with the designer's modules' encoders. */
    com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer createSerializer();

    /** The project open in the designer. */
    @Override
    com.garvozo.ignition.designer.project.DesignableProject getProject();

    /** A deserializer set up with the designer's modules' handlers. */
    com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer createDeserializer();

    /**
     * Adds a page (an AbstractPropertyEditorPanel or CategoryPanel class) to the project properties
     * editor.
     */
    void addPropertyEditor(Class<?> editorClass);

    /** Adds a workspace the designer can switch to. */
    void registerResourceWorkspace(ResourceWorkspace workspace);

    /** Adds a source of search objects to find/replace. */
    void registerSearchProvider(com.garvozo.ignition.designer.findreplace.SearchProvider provider);

    /** Lets the user export the resources to a file. */
    void exportResources(java.util.List<? extends com.garvozo.ignition.common.resourcecollection.ResourcePath> resourcePaths);

    /** Lets the user edit the documentation (notes) of the resource. */
    void editResourceDocs(com.garvozo.ignition.common.project.resource.ProjectResource resource);

    /** The docking manager of the designer's main window. */
    com.jidesoft.docking.DockingManager getDockingManager();

    /** The client permissions of the project's general settings: id to bundle key. */
    java.util.Map<String, String> getClientPermissionBundleKeys();

    /** The designer's translations; switched off while windows are saved. */
    @Override
    com.garvozo.ignition.designer.i18n.DesignerLocalizationManager getLocalizationManager();

    /** The designer's edit actions (menu and toolbar); they act on the current workspace. */
    javax.swing.Action getCutAction();

    javax.swing.Action getCopyAction();

    javax.swing.Action getPasteAction();

    javax.swing.Action getDeleteAction();

    /**
     * Makes the bean infos in the package known to the designer's bean info lookup.
     */
    default void addBeanInfoSearchPath(String packageName) {
        BeanInfoFactory.addSearchPath(packageName);
    }
}
