/*
 * Script functions under system.net for opening a URL and asking the gateway for the external IP
 * address. The openURL overloads all lead to the three-argument form. That form shows the page
 * through an enclosing applet only when useApplet is requested, the client is in RUNTIME mode and
 * an applet is found; otherwise it falls back to BrowserLauncher.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.python.core.Py;

@PythonBuiltinLib(mountPath="system.net", scope="C")
public class VisionNetUtilities {
	
    static
    {
    	BundleUtil.get().addBundle(
    	        VisionNetUtilities.class.getSimpleName(),
    	        VisionNetUtilities.class.getClassLoader(),
    	        VisionNetUtilities.class.getName().replace('.','/'));
    }
    
    FPMIApp app;

    public VisionNetUtilities(FPMIApp app) {
        this.app = app;
    }

    @NoHint
    public static void openURL(String url) throws IOException {
        // Passes no component and turns the applet option off, so this form always goes straight
        // to BrowserLauncher.
        openURL(url, null, false);
    }

    @ScriptFunction(docBundlePrefix="VisionNetUtilities")
    public void openURL(
            @ScriptArg("url") String url,
            @ScriptArg(value="useApplet", optional=true) boolean useApplet) throws IOException {
        // Passes app as the component, so the search for an enclosing applet starts from the
        // application itself.
        openURL(url, app, useApplet);
    }
    
    @NoHint
    public static void openURL(String url, Component comp, boolean useApplet) throws IOException {
        if (useApplet && FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
            // We can only use the applet if we're running in it!
            JApplet applet = (JApplet) SwingUtilities.getAncestorOfClass(JApplet.class, comp);
            // If no JApplet encloses the component, control falls through to the normal browser
            // launch.
            if (applet != null) {
                applet.getAppletContext().showDocument(new URL(url));
                return;
            }
        }
        BrowserLauncher.openURL(url);
    }
    
    @ScriptFunction(docBundlePrefix="VisionNetUtilities")
    public static String getExternalIpAddress() {
        try {
            // Makes the "GetExternalIp" gateway call and casts the result to String. Any failure
            // is rethrown as a Python-side Java error.
            return (String) (GatewayConnectionManager.getInstance().getGatewayInterface().invoke("GetExternalIp"));
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }
}
