/*
 * Callbacks for internal-frame lifecycle events on a desktop, covering open, focus, close, resize
 * and removal.
 */
package com.garvozo.factorypmi.application.model;

import java.util.EventListener;

import javax.swing.event.InternalFrameEvent;

public interface DesktopListener extends EventListener {
	/**
	 * These ids continue InternalFrameEvent's range just past its last standard id, to tag resize
	 * and removal events.
	 */
	public final static int INTERNAL_FRAME_RESIZED = 25556;
	public final static int INTERNAL_FRAME_REMOVED = 25557;

	public void windowClosed (InternalFrameEvent evt);
	public void windowClosing(InternalFrameEvent evt);
	public void windowGainedFocus(InternalFrameEvent evt);
	public void windowLostFocus(InternalFrameEvent evt);
	public void windowOpened(InternalFrameEvent evt);
	public void windowResized(InternalFrameEvent evt);
	public void windowRemoved(InternalFrameEvent evt);
}
