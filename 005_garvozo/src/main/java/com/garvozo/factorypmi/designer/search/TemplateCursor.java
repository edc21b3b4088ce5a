/*
 * Yields the searchable contents of one template. On the first call to next() the cursor reports
 * progress, loads the template into the shared instance cache if needed, and returns a single
 * ComponentCursor over the component named after the template. Every later call returns null, and
 * a locked template yields nothing.
 */
package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;

import java.util.Collection;

public class TemplateCursor extends SearchObjectCursor {

	private ResourcePath templateId;
	private InstanceCache cache;
	private TaskProgressListener progress;
	private int progressNumber;
	private Collection<? extends Enum<?>> categories;
	/**
	 * Ensures the progress update and loading happen only on the first call to next().
	 */
	private boolean initialized;

	private int step = 0;

	public TemplateCursor(ResourcePath windowId, InstanceCache cache,
			TaskProgressListener progress, int progressNumber, Collection<? extends Enum<?>> categories) {
		this.templateId = windowId;
		this.cache = cache;
		this.progress = progress;
		this.progressNumber = progressNumber;
		this.categories = categories;
	}

	/**
	 * Returns false only when loading throws because the template is locked. Because initialized
	 * is already set, later calls return true.
	 */
	private boolean init() {
		if (!initialized) {
			initialized = true;
			progress.setProgress(progressNumber);
			if (!cache.isWindowAvailable(templateId)) {
				progress.setNote("Deserializing template...");
				try {
					cache.getWindow(templateId);
					progress.setNote("Searching template...");
				} catch (WindowLockedException ex) {
					progress.setNote("Template locked");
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
		// Post-increment, so only the first call sees step 0.
		int currentStep = step++;
		if (currentStep == 0) {
			try {
				VisionTemplate template = (VisionTemplate) cache
						.getWindow(templateId);				
				return new ComponentCursor(new CachedComponent(
						cache, templateId, template.getName()), categories);
			} catch (WindowLockedException ex) {
				
				// The step has already advanced to 1, so this retry returns null and ends the
				// cursor instead of looping.
				return next();
			}
		}
		else {
			return null;
		}

	}
}
