package com.garvozo.factorypmi.designer.search;

/**
 * An enumeration of the possible choices for the Windows section
 * of the Search toolbar.
 */
public enum WhichWindows {
	All,
	Selected,
	Open;
}
