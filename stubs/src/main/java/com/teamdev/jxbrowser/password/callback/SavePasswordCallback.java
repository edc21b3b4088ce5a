// Stand-in for JxBrowser: asked whether the password a user entered on a page is saved.
package com.teamdev.jxbrowser.password.callback;

@FunctionalInterface
public interface SavePasswordCallback {
    Response on(Params params);

    interface Params {
        String url();
    }

    final class Response {
        private final boolean save;
        private final boolean never;

        private Response(boolean save, boolean never) {
            this.save = save;
            this.never = never;
        }

        public static Response save() {
            return new Response(true, false);
        }

        public static Response dontSave() {
            return new Response(false, false);
        }

        /** Don't save, and don't ask again for this site. */
        public static Response neverSave() {
            return new Response(false, true);
        }

        public boolean isSave() {
            return save;
        }

        public boolean isNever() {
            return never;
        }
    }
}
