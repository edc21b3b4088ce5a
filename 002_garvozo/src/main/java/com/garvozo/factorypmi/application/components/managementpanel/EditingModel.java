/*
 * Bindable model holding the current EditMode, starting at NotInitialized; setMode calls update()
 * so bound views refresh, and isEditable follows EditMode.enabled.
 */
package com.garvozo.factorypmi.application.components.managementpanel;

import com.palantir.ptoss.cinch.core.DefaultBindableModel;

public class EditingModel extends DefaultBindableModel
{
	private EditMode mode;

	public EditingModel()
	{
		mode = EditMode.NotInitialized;
	}

	public void setMode(EditMode mode)
	{
		this.mode = mode;
		update();
	}

	public EditMode getMode()
	{
		return mode;
	}

	public boolean isEditable()
	{
		return mode.enabled();
	}
}
