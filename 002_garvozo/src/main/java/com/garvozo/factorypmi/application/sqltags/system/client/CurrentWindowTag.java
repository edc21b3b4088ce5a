/*
 * Tracks the name of the current window as a string tag, driven by desktop events rather than
 * polling. Binding registers the tag on the primary desktop and remembers the context. Each window
 * event except closing re-reads the current window from the navigation helper and publishes it
 * only when it differs from the last value.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.model.DesktopListener;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import javax.swing.event.InternalFrameEvent;

public class CurrentWindowTag extends AbstractClientSystemTag implements DesktopListener {
	/**
	 * Last value published; starts empty to match the initial tag value.
	 */
	String val = "";
	VisionClientContext appContext;
	
	public CurrentWindowTag() {
		super("CurrentWindow", DataType.String, "");
	}
	
	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		super.startBinding(appContext, pathContext, rootListener);
		appContext.getPrimaryDesktop().addDesktopListener(this);
		// Events that arrive before this assignment find appContext null and are ignored by
		// update.
		this.appContext = appContext;
	}
	
	@Override
	public void stopBinding() {
		if( appContext != null ) {
			appContext.getPrimaryDesktop().removeDesktopListener(this);
			appContext = null;
		}
	}
	
	private void update() {
		if( appContext != null ) {
			String cw = appContext.getNavUtil().getCurrentWindow();
			// A null window name is stored as empty, so "no window" compares equal to the initial
			// value and is not republished.
			if( cw == null ) cw="";
			if( !cw.equals(val) ) {
				val = cw;
				_setValue(val);
			}
		}
	}
	
	public void windowClosed(InternalFrameEvent ife) {
		update();
	}
	public void windowClosing(InternalFrameEvent ife){}
	public void windowGainedFocus(InternalFrameEvent ife) {
		update();
	}
	public void windowLostFocus(InternalFrameEvent ife) {
		update();
	}
	public void windowOpened(InternalFrameEvent ife) {
		update();
	}
	public void windowRemoved(InternalFrameEvent ife) {
		update();
	}
	public void windowResized(InternalFrameEvent ife) {
		update();
	}
}
