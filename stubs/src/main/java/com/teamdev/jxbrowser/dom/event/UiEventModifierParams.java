// Stand-in for JxBrowser: modifier parameters of a created UI event.
package com.teamdev.jxbrowser.dom.event;

public class UiEventModifierParams {
    private final EventParams eventParams;

    private UiEventModifierParams(EventParams eventParams) {
        this.eventParams = eventParams;
    }

    public EventParams eventParams() {
        return eventParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private EventParams eventParams;

        public Builder eventParams(EventParams eventParams) {
            this.eventParams = eventParams;
            return this;
        }

        public UiEventModifierParams build() {
            return new UiEventModifierParams(eventParams);
        }
    }
}
