/*
 * Cursor over one window's translatable terms. After a successful init, step 0 yields a
 * ComponentTermCursor for the "_parent" component and step 1 one for the window's root container;
 * later calls return null. If init fails, next returns null at once.
 */
package com.garvozo.factorypmi.designer.i18n.search;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.InstanceCache;
import com.garvozo.factorypmi.designer.search.WindowCursor;
import com.garvozo.factorypmi.designer.search.WindowLockedException;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.util.Collection;

public class WindowTermCursor extends WindowCursor {
    public WindowTermCursor(ResourcePath windowId, InstanceCache cache,
                        TaskProgressListener progress, int progressNumber,
                        Collection<? extends Enum<?>> categories) {
        super(windowId, cache, progress, progressNumber, categories);
    }

    /**
     * Returns null at the end of the cursor.
     */
    @Override
    public Object next() {
        if (!init())
            return null;

        // The step advances before any work. A WindowLockedException therefore moves on to the
        // next step through the recursive call instead of retrying the failed one.
        int currentStep = step++;

        if (currentStep == 0) {
            try {
                FPMIWindow window = (FPMIWindow) cache.getWindow(windowId);

                CachedComponent root = new CachedComponent(cache, windowId, "_parent");
                return new ComponentTermCursor((CachedComponent)root, categories);
            } catch (WindowLockedException ex) {
                return next();
            }
        } else if (currentStep == 1) {
            try {
                FPMIWindow window = (FPMIWindow) cache.getWindow(windowId);
                // The root container's path comes from the window itself and is then used to
                // address it through the cache.
                String path = window.getPathForComponent(
                                                    window.getRootContainer());
                return new ComponentTermCursor(
                        new CachedComponent(cache, windowId, path), categories);
            } catch (WindowLockedException ex) {
                return next();
            }
        }
        return null;
    }
}
