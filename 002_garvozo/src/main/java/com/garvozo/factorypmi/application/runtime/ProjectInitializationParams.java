package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.script.builtin.WindowStateCollection;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthChallenge;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;

/**
 * Startup state handed to a project; serialized, so field changes affect reading stored instances.
 */
public class ProjectInitializationParams implements Serializable {
    /**
     * Fixed so older serialized instances still deserialize after compatible changes.
     */
    private static final long serialVersionUID = -6125512605990243563L;
    boolean touchscreen;
    String[] startupWindows;
    Map<String, PyObject> globalScriptingParams;
    WindowStateCollection windowState;
    String username;

    /**
     * Kept for serialized instances that still carry an embedded password.
     * Only used when no authChallenge is set.
     */
    @Deprecated
    String encPassword;
    AuthChallenge authChallenge;

    public String[] getStartupWindows() {
        return startupWindows;
    }

    public void setStartupWindows(String[] startupWindows) {
        this.startupWindows = startupWindows;
    }

    public Map<String, PyObject> getGlobalScriptingParams() {
        return globalScriptingParams;
    }

    public void setGlobalScriptingParams(Map<String, PyObject> globalScriptingParams) {
        this.globalScriptingParams = globalScriptingParams;
    }

    public boolean isTouchscreen() {
        return touchscreen;
    }

    public void setTouchscreen(boolean touchscreen) {
        this.touchscreen = touchscreen;
    }

    public WindowStateCollection getWindowState() {
        return windowState;
    }

    public void setWindowState(WindowStateCollection windowState) {
        this.windowState = windowState;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The legacy challenge is rebuilt on every call, so callers get a new object each time and
     * changes to it are not kept.
     */
    public AuthChallenge getAuthChallenge() {
        /*
         * Without a stored challenge, build a basic one from the legacy
         * username/encPassword pair if both are present. Otherwise return the
         * stored challenge as-is.
         */
        if (authChallenge == null && StringUtils.isNotBlank(username) && StringUtils.isNotBlank(encPassword)) {
            // Only the username is passed here; the stored encrypted password is attached through
            // the PasswordEnc key.
            BasicAuthChallenge challenge = new BasicAuthChallenge(username, null);
            challenge.set(BasicAuthChallenge.PasswordEnc, encPassword);
            return challenge;
        }

        return authChallenge;
    }

    /**
     * A null argument (no challenge, e.g. an identity-provider login) clears the challenge.
     */
    public void setAuthChallenge(AuthChallenge authChallenge) {
        // Encrypts the caller's object in place before keeping it, so the caller's copy is changed
        // too.
        if (authChallenge != null) authChallenge.encrypt();
        this.authChallenge = authChallenge;
    }
}
