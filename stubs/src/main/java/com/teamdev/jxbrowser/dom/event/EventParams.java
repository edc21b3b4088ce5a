// Stand-in for JxBrowser: parameters of a created DOM event.
package com.teamdev.jxbrowser.dom.event;

public class EventParams {
    private final boolean bubbles;
    private final boolean cancelable;

    private EventParams(boolean bubbles, boolean cancelable) {
        this.bubbles = bubbles;
        this.cancelable = cancelable;
    }

    public boolean bubbles() {
        return bubbles;
    }

    public boolean cancelable() {
        return cancelable;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean bubbles;
        private boolean cancelable;

        public Builder bubbles(boolean bubbles) {
            this.bubbles = bubbles;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public EventParams build() {
            return new EventParams(bubbles, cancelable);
        }
    }
}
