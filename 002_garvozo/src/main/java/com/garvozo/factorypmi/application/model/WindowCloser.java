/*
 * Callback contract for closing a given FPMIWindow.
 */
package com.garvozo.factorypmi.application.model;

import com.garvozo.factorypmi.application.FPMIWindow;

public interface WindowCloser {
	public void closeWindow(FPMIWindow window);
}
