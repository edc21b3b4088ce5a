// Stand-in for the host platform: what modules add to the gateway's web server: servlets by name
// (served under /system/{name}) and pages of the gateway's navigation.
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.web.nav.NavigationModel;

import jakarta.servlet.Servlet;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebResourceManager {
    private final Map<String, Class<? extends Servlet>> servlets = new LinkedHashMap<>();
    private final NavigationModel navigationModel = new NavigationModel();
    private final WebServerManager webServerManager;

    public WebResourceManager(WebServerManager webServerManager) {
        this.webServerManager = webServerManager;
    }

    /** Registers the servlet class under the name; the gateway serves it at /system/{name}. */
    public synchronized void addServlet(String name, Class<? extends Servlet> servletClass) {
        if (servlets.containsKey(name)) {
            throw new IllegalArgumentException("A servlet is already registered under '" + name + "'");
        }
        servlets.put(name, servletClass);
    }

    public synchronized void removeServlet(String name) {
        servlets.remove(name);
    }

    /** The servlets registered now, by name. */
    public synchronized Map<String, Class<? extends Servlet>> getServlets() {
        return Map.copyOf(servlets);
    }

    public NavigationModel getNavigationModel() {
        return navigationModel;
    }

    public WebServerManager getWebServerManager() {
        return webServerManager;
    }
}
