/*
 * Event that carries the ResourcePath of a template along with its source; only classes in this
 * package can construct it.
 */
package com.garvozo.factorypmi.application.model;

import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.util.EventObject;

public class TemplateEvent extends EventObject {

	private ResourcePath templateId;

	/**
	 * Creates a new instance of TemplateEvent
	 */
	TemplateEvent(Object source, ResourcePath templateId) {
        super(source);
        this.templateId = templateId;
	}

	public ResourcePath getTemplateId() {
		return templateId;
	}

}
