// Stand-in for JxBrowser: asked for credentials when a server or proxy requires them.
package com.teamdev.jxbrowser.net.callback;

@FunctionalInterface
public interface AuthenticateCallback {
    void on(Params params, Action tell);

    interface Params {
        boolean isProxy();

        String url();
    }

    interface Action {
        void authenticate(String username, String password);

        void cancel();
    }
}
