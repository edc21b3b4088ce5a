package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.awt.EventQueue;

import javax.swing.JComponent;

/**
 * A {@link CachedComponent} contains a reference to a component inside of a window.
 * To reference the component, both the window's resource path and a path to the
 * component inside the window are stored.
 */
public class CachedComponent {
    /**
     * Holds only the window path and component path; live objects are fetched again so they follow
     * window reloads.
     */
    private InstanceCache cache;
    private ResourcePath windowId;
    private String componentPath;
    private JComponent component;
    private TopLevelContainer window;


    public CachedComponent(InstanceCache cache, ResourcePath windowId, String componentPath) {
        this.cache = cache;
        this.windowId = windowId;
        this.componentPath = componentPath;
    }

    /**
     * Returns the referenced component, looking it up again by its path if the
     * cached window has changed since the last lookup.
     */
    public JComponent component() throws WindowLockedException {
        // The lookup is redone when the cache returns a different window instance, or when no
        // component was resolved before.
        if (window() != window || component == null) {
            window = window();
            // This assumes the path resolves to a JComponent; a null result is cached and looked
            // up again on the next call.
            component = (JComponent) window.getComponentForPath(componentPath);
        }
        return component;
    }

    public TopLevelContainer window() throws WindowLockedException {
        return cache.getWindow(windowId);
    }


    public VisionDesignerInterface getDesigner() {
        return cache.getDesigner();
    }

    /**
     * Returns the active workspace for the designer.
     * @return the active workspace
     */
    public WindowWorkspace getWorkspace() {
        return cache.getDesigner().getWorkspace();
    }

    public void changed() {
        cache.notifyChanged(windowId);
    }


    public void locate() {
        try {
            if (component() != null) {
                if (TemplateManager.RESOURCE_TYPE.equals(windowId.getResourceType())) {
                    // A template opens in its own tab from its saved copy, so a changed detached
                    // copy is committed first and then dropped from the cache.
                    if (cache.isChanged(windowId) && !getWorkspace().isOpen(windowId)) {
                        window().putClientProperty(WindowWorkspace.COMMIT_HINT, Boolean.TRUE);
                        getWorkspace().onClose(window());
                    }
                    cache.purge(windowId);
                    getWorkspace().openTemplate(windowId);
                } else {
                    cache.getDesigner().getWorkspace().openWindow(getWindowPath());
                }
                // Selection is deferred to the event queue so the window opened above is present
                // in the workspace before items are selected.
                EventQueue.invokeLater(() -> {
                    try {
                        // component() is called again here because the window may have been
                        // reloaded by the time this runs.
                        cache.getDesigner().getWorkspace().setSelectedItems(new JComponent[]{component()});
                    } catch (WindowLockedException wle) {
                        // window is locked; nothing to select
                    }
                });
            }

        } catch (WindowLockedException wle) {
            // window is locked; nothing to locate
        }
    }

    public CachedComponent getChild(int index) throws WindowLockedException {
        // The child's path is taken from the window, so the new reference survives reloads just
        // like this one.
        String path = window().getPathForComponent(component().getComponent(index));
        return new CachedComponent(cache, windowId, path);
    }

    public InstanceCache getCache() {
        return cache;
    }

    public ResourcePath getWindowId() {
        return windowId;
    }

    public String getWindowPath() {
        return windowId.getFolderPath();
    }

    public String getComponentPath() {
        return componentPath;
    }
}
