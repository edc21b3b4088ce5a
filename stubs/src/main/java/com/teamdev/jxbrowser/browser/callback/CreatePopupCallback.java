// Stand-in for JxBrowser: asked whether a popup browser may be created.
package com.teamdev.jxbrowser.browser.callback;

@FunctionalInterface
public interface CreatePopupCallback {
    Response on(Params params);

    interface Params {
        String targetUrl();
    }

    final class Response {
        private final boolean create;

        private Response(boolean create) {
            this.create = create;
        }

        public static Response create() {
            return new Response(true);
        }

        public static Response suppress() {
            return new Response(false);
        }

        public boolean isCreate() {
            return create;
        }
    }
}
