/*
 * Callback that runs on each window during opening, before it becomes visible.
 */
package com.garvozo.factorypmi.application;

public interface WindowInitializer {
	public void initialize(FPMIWindow window);
}
