/*
 * Edit states; enabled() is true for Adding and Editing only.
 */
package com.garvozo.factorypmi.application.components.managementpanel;

public enum EditMode
{
	Adding,
	Editing,
	NotInitialized;

	public boolean enabled()
	{
		return this != NotInitialized;
	}
}
