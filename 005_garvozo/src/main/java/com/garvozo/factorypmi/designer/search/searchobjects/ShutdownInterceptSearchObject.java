/*
 * Exposes the project's shutdown intercept script to the designer's find and replace. The
 * constructor parses the resource into a ShutdownInterceptScript, and getText returns its script
 * text. setText builds a new value that keeps the enabled flag and replaces the text, then calls
 * the base class's saveResource. serializeResource writes the current text and flag into a
 * ResourceBuilder, and openEditor opens the script in the window workspace by its resource path.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.script.ClientScriptConfig.ShutdownInterceptScript;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.search.AbstractScriptSearchObject;

import javax.swing.Icon;

public class ShutdownInterceptSearchObject extends AbstractScriptSearchObject {

    /**
     * Not final because setText replaces the whole value; the enabled flag comes across from the
     * previous value.
     */
    private ShutdownInterceptScript shutdownInterceptScript;


    public ShutdownInterceptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);

        shutdownInterceptScript = ShutdownInterceptScript.ofResource(resource);
    }


    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scroll-stop");
    }

    @Override
    public String getOwnerName() {
        // The owner name is fixed, unlike the keystroke object, because the resource name is not
        // part of it.
        return "Shutdown Intercept";
    }

    @Override
    public String getText() {
        return shutdownInterceptScript.script();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        // Only the script text changes, and the enabled flag is copied over. The field is replaced
        // before saveResource so that serialization sees the new text.
        shutdownInterceptScript = new ShutdownInterceptScript(value, shutdownInterceptScript.enabled());
        saveResource();
    }

    /**
     * The cast requires the workspace to be a WindowWorkspace; any other type throws
     * ClassCastException.
     */
    @Override
    protected void openEditor() {
        ((WindowWorkspace)workspace).openScript(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        // Serializes from the field, so the output reflects the latest setText.
        ShutdownInterceptScript
            .serialize(shutdownInterceptScript.script(), shutdownInterceptScript.enabled())
            .accept(builder);
    }
}
