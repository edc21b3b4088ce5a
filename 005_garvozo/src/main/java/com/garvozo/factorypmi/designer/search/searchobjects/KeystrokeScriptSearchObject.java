/*
 * Exposes one keystroke script resource to the designer's find and replace. The constructor parses
 * the resource once into a KeystrokeScript, and getText returns that script's body. setText builds
 * a new value that keeps the keystroke key and swaps in the new body, then calls the base class's
 * saveResource. serializeResource writes the current key and body into a ResourceBuilder, and
 * openEditor opens the script in the window workspace by its resource path.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.script.ClientScriptConfig.KeystrokeScript;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.search.AbstractScriptSearchObject;

import javax.swing.Icon;

public class KeystrokeScriptSearchObject extends AbstractScriptSearchObject {

    /**
     * Not final because setText replaces the whole value instead of changing it.
     */
    private KeystrokeScript keystrokeScript;


    public KeystrokeScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);

        keystrokeScript = KeystrokeScript.ofResource(resource);
    }


    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("keyboard-key");
    }

    @Override
    public String getOwnerName() {
        // The resource name goes inside the brackets, so a resource named F5 gives "(C) Keystroke
        // Scripts[F5]".
        return String.format("(C) Keystroke Scripts[%s]", resource.getResourceName());
    }

    @Override
    public String getText() {
        return keystrokeScript.script();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        // Only the body changes; the key is copied from the old value so the binding is kept. The
        // field must be replaced before saveResource so that it sees the new text.
        keystrokeScript = new KeystrokeScript(keystrokeScript.keystrokeKey(), value);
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
        // Reads the field at call time, so the result reflects the latest setText.
        KeystrokeScript
            .serialize(keystrokeScript.keystrokeKey(), keystrokeScript.script())
            .accept(builder);
    }
}
