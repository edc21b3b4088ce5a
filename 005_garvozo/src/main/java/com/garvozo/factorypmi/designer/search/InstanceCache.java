/*
 * Caches the windows and templates that find/replace opens, keyed by resource path, and records
 * which of them were changed. getWindow opens and caches on first request and notifyChanged marks
 * a path. Then either releaseUnmodifiedLocks closes the cached windows that were never marked, or
 * closeAndSerialize closes all cached ones and commits only the marked ones. Windows the user has
 * open in the workspace are left open by both, though closeAndSerialize still drops them from the
 * cache.
 */
package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The InstanceCache will be used to keep track of changes,
 * open/close windows w/o user interaction, etc.
 */
public class InstanceCache {
	VisionDesignerImpl designer;

	/**
	 * Holds each container opened through getWindow; failed lookups and resources that are neither
	 * windows nor templates are not stored.
	 */
	private Map<ResourcePath, TopLevelContainer> windows = new HashMap<>();
	/**
	 * Paths marked by notifyChanged; it decides the commit hint on close and is emptied only by
	 * closeAndSerialize.
	 */
	private Set<ResourcePath> changes = new HashSet<>();
	private final LoggerEx log = VisionModule.getLogger("FindReplace.InstanceCache");


	public InstanceCache(VisionDesignerImpl designer) {
		this.designer = designer;
	}

	private Project project() {
		return designer.getDesignerContext().getProject();
	}

	/**
	 * Checks the cache only and opens nothing, so it is false for a path not yet fetched through
	 * getWindow.
	 */
	public boolean isWindowAvailable(ResourcePath path) {
		boolean available = windows.containsKey(path);
		log.tracef("Checking if %s is available, result: %s", path, available);
		return available;
	}

	public VisionDesignerInterface getDesigner() {
		return designer;
	}

	public TopLevelContainer getWindow(ResourcePath path) throws WindowLockedException {
		TopLevelContainer window = windows.get(path);

		// On a cache miss, windows are opened through the window cache, and templates are reused
		// from the workspace when open there or else instantiated from the template manager; a
		// missing resource or any other type returns null.
		if (window == null) {
			ProjectResource resource = designer.getProject().getResource(path).orElse(null);
			if (resource != null) {
				if (WindowInfo.RESOURCE_TYPE.equals(resource.getResourceType())) {
					log.debugf("Opening window %s", path);
					window = (TopLevelContainer) designer.getRoot().getWindowCache().openWindow(path.getFolderPath(), null, false);
					// A null from openWindow is reported as WindowLockedException.
					if (window == null) {
						throw new WindowLockedException();
					}
				} else if (TemplateManager.RESOURCE_TYPE.equals(resource.getResourceType())) {
					if (designer.getWorkspace().isOpen(path)) {
						log.debug("Template was already open, returning");
						window = (TopLevelContainer) designer.getWorkspace().findDesignableContainer(path);
					} else {
						log.debug("Template not open, deserializing...");
						try {
							window = (TopLevelContainer) designer.getRoot().getTemplateManager().getTemplateInstance(path.getFolderPath());
						} catch (Exception e) {
							ErrorUtil.showError(e);
							return null;
						}
					}
				}
				if (window != null) {
					windows.put(path, window);
				}
			}
		} else {
			log.tracef("Retrieved window %s from cache.", path);
		}

		return window;
	}

	/**
	 * Only drops the cached container; it is not closed and its changed mark stays.
	 */
	public void purge(ResourcePath path) {
		TopLevelContainer removed = windows.remove(path);
		if (removed != null) {
			log.debugf("Removed %s (%s) from cache.", removed.getName(), path);
		}
	}

	public boolean isChanged(ResourcePath path) {
		return changes.contains(path);
	}

	/**
	 * Marking the same path twice has no extra effect, since changes is a set.
	 */
	public void notifyChanged(ResourcePath path) {
		log.debugf("Logged change for  %s.", path);
		changes.add(path);
	}

	/**
	 * Iterates over all cached windows, closes those that are unchanged and not open in the workspace.
	 */
	public void releaseUnmodifiedLocks() {
		// An explicit iterator lets entries be removed during the loop without
		// ConcurrentModificationException.
		Iterator<Map.Entry<ResourcePath, TopLevelContainer>> iter = windows.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<ResourcePath, TopLevelContainer> entry = iter.next();

			ResourcePath windowId = entry.getKey();
			TopLevelContainer window = entry.getValue();

			if (!changes.contains(windowId) && !designer.getWorkspace().isOpen(windowId)) { // unchanged, not visible
				iter.remove();

				log.debugf("Releasing unmodified lock for %s", window.getName());
				// The commit hint is set to FALSE before onClose because this window was never
				// marked changed.
				window.putClientProperty(WindowWorkspace.COMMIT_HINT, Boolean.FALSE);
				designer.getWorkspace().onClose(entry.getValue());
			}
		}
	}

	/**
	 * Closes all cached windows that are not open in the workspace, serializing the changed ones,
	 * then clears the cache.
	 */
	public void closeAndSerialize() {
		for (Map.Entry<ResourcePath, TopLevelContainer> entry : windows.entrySet()) {
			ResourcePath windowId = entry.getKey();
			if (!designer.getWorkspace().isOpen(windowId)) {
				TopLevelContainer window = entry.getValue();

				log.debugf("Closing and serializing %s", window.getName());
				// Marked windows get a commit hint of TRUE and unmarked ones FALSE before onClose.
				Boolean commit = changes.contains(windowId);
				window.putClientProperty(WindowWorkspace.COMMIT_HINT, commit);
				designer.getWorkspace().onClose(entry.getValue());
			}
		}

		// Both collections are cleared even for windows left open in the workspace, so their
		// change marks are dropped as well.
		windows.clear();
		changes.clear();
	}
}
