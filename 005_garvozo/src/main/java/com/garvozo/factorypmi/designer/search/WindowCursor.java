/*
 * Yields the searchable contents of one window in two steps. On the first call to next() the
 * cursor reports progress and loads the window into the shared cache if needed. The first call
 * returns a ComponentCursor for the fixed path "_parent", the second returns one for the root
 * container's path, and later calls return null. A locked window yields nothing.
 */
package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;

import java.util.Collection;

public class WindowCursor extends SearchObjectCursor {

	protected ResourcePath windowId;
	protected InstanceCache cache;
	protected TaskProgressListener progress;
	protected int progressNumber;
	protected Collection<? extends Enum<?>> categories;

	boolean initialized = false;

	protected int step = 0;

	public WindowCursor(ResourcePath windowId, InstanceCache cache,
			TaskProgressListener progress, int progressNumber, Collection<? extends Enum<?>> categories) {
		this.windowId = windowId;
		this.cache = cache;
		this.progress = progress;
		this.progressNumber = progressNumber;
		this.categories = categories;
	}

	/**
	 * Returns false only when the first load throws because the window is locked. Because
	 * initialized is already set, later calls return true.
	 */
	protected boolean init() {
		if (!initialized) {
			initialized = true;
			progress.setProgress(progressNumber);
			if (!cache.isWindowAvailable(windowId)) {
				progress.setNote("Deserializing window...");
				try {
					cache.getWindow(windowId);
					progress.setNote("Searching window...");
				} catch (WindowLockedException ex) {
					progress.setNote("Window locked");
					return false;
				}
			}
		}
		return true;
	}

	public Object next() {
		if (!init()) {
			return null;
		}
		// Post-increment maps calls one and two to steps 0 and 1.
		int currentStep = step++;
		if (currentStep == 0) {
			try {
				FPMIWindow window = (FPMIWindow) cache
						.getWindow(windowId);				
				return new ComponentCursor(new CachedComponent(
						cache, windowId, "_parent"), categories);
			} catch (WindowLockedException ex) {
				
				// The step has already advanced, so this retry moves on to the root-container step
				// rather than repeating step 0.
				return next();
			}
		}
		else if (currentStep == 1) {
			try {
				FPMIWindow window = (FPMIWindow) cache
						.getWindow(windowId);
				// Asks the window for the path of its own root container.
				String path = window.getPathForComponent(window
						.getRootContainer());
				return new ComponentCursor(new CachedComponent(
						cache, windowId, path), categories);
			} catch (WindowLockedException ex) {
				// A retry here reaches step 2 and ends the cursor with null.
				return next();
			}
		}
		else {
			return null;
		}

	}
}
