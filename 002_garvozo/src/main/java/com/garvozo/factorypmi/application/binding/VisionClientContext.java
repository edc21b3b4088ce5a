/*
 * Extends ClientContext with Vision client services: the primary desktop, the template manager,
 * project tags, and the script utility objects for system, windows, navigation, datasets and
 * Vision. UDTTagAdapter receives this context in connect before starting up, and later uses its
 * tag manager to subscribe to and load UDT definitions.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.script.builtin.ClientDatasetUtilities;
import com.garvozo.factorypmi.application.script.builtin.ClientSystemUtilities;
import com.garvozo.factorypmi.application.script.builtin.NavUtilities;
import com.garvozo.factorypmi.application.script.builtin.VisionUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.application.sqltags.project.ProjectTagManager;
import com.garvozo.ignition.client.model.ClientContext;

public interface VisionClientContext extends ClientContext
{
	int getUpdateBase();

	VisionDesktop getPrimaryDesktop();

	TemplateManager getTemplateManager();

	ClientSystemUtilities getSystemUtil();

	ProjectTagManager getProjectTags();

	WindowUtilities getGuiUtil();

	NavUtilities getNavUtil();

	ClientDatasetUtilities getDatasetUtil();

	VisionUtilities getVisionUtil();
}
