/*
 * Gives client scripts a global switch for overlays. Setting the flag goes through
 * `OverlayUtility` and then repaints the application so the change shows at once. The getter reads
 * the same flag back.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

@PythonBuiltinLib(mountPath = "system.tag", scope = "C")
public class FPMITagUtilities {
	static {
		BundleUtil.get().addBundle(FPMITagUtilities.class.getSimpleName(), 
			FPMITagUtilities.class.getClassLoader(), 
			FPMITagUtilities.class.getName().replace('.', '/'));
	}
	
	/**
	 * The application repainted after each change to the overlay flag.
	 */
	FPMIApp app;
	
	public FPMITagUtilities(FPMIApp app){
		this.app = app;
	}
	
	@ScriptFunction(docBundlePrefix = "FPMITagUtilities")
	public void setOverlaysEnabled(@ScriptArg("enabled") boolean enabled) {
		OverlayUtility.setOverlaysEnabled(enabled);
		// The repaint follows the flag change, so the next paint uses the new setting.
		app.repaint();
	}
	
	@ScriptFunction(docBundlePrefix = "FPMITagUtilities")
	public boolean isOverlaysEnabled() {
		return OverlayUtility.isOverlaysEnabled();
	}
	
}
