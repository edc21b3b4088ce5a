// Stand-in for the host platform: settings the client applies to its embedded browsers (never
// save passwords; accept a server certificate as the browser engine's own checks decide).
package com.garvozo.ignition.client.util;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.password.callback.SavePasswordCallback;

public class JxBrowserUtil {
    /** Makes the browser answer every offer to save a password with "never". */
    public static void neverAskToSavePasswords(Browser browser) {
        browser.set(SavePasswordCallback.class, params -> SavePasswordCallback.Response.neverSave());
    }

    /** Accepts a certificate that passed the engine's checks and refuses one that did not. */
    public static VerifyCertificateCallback.Response verifyCertificate(VerifyCertificateCallback.Params params) {
        return params.isValid() ? VerifyCertificateCallback.Response.valid() : VerifyCertificateCallback.Response.invalid();
    }
}
