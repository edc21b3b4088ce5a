// Stand-in for JxBrowser: asked to show a created popup browser.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.ui.Rect;

@FunctionalInterface
public interface OpenPopupCallback {
    Response on(Params params);

    interface Params {
        Browser popupBrowser();

        Rect initialBounds();
    }

    final class Response {
        private Response() {
        }

        public static Response proceed() {
            return new Response();
        }
    }
}
