// Stand-in for JxBrowser: asked whether a server certificate is accepted.
package com.teamdev.jxbrowser.net.callback;

@FunctionalInterface
public interface VerifyCertificateCallback {
    Response on(Params params);

    interface Params {
        String host();

        /** Whether the engine's own checks passed. */
        boolean isValid();
    }

    final class Response {
        private final Boolean valid;

        private Response(Boolean valid) {
            this.valid = valid;
        }

        /** Leave the decision to the engine's own checks. */
        public static Response defaultAction() {
            return new Response(null);
        }

        public static Response valid() {
            return new Response(true);
        }

        public static Response invalid() {
            return new Response(false);
        }

        /** True, false, or null for the default action. */
        public Boolean isValid() {
            return valid;
        }
    }
}
