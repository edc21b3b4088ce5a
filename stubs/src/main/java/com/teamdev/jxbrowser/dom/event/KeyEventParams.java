// Stand-in for JxBrowser: parameters of a created key event.
package com.teamdev.jxbrowser.dom.event;

public class KeyEventParams {
    private final String character;
    private final UiEventModifierParams uiEventModifierParams;

    private KeyEventParams(String character, UiEventModifierParams uiEventModifierParams) {
        this.character = character;
        this.uiEventModifierParams = uiEventModifierParams;
    }

    public String character() {
        return character;
    }

    public UiEventModifierParams uiEventModifierParams() {
        return uiEventModifierParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String character;
        private UiEventModifierParams uiEventModifierParams;

        public Builder character(String character) {
            this.character = character;
            return this;
        }

        public Builder uiEventModifierParams(UiEventModifierParams params) {
            this.uiEventModifierParams = params;
            return this;
        }

        public KeyEventParams build() {
            return new KeyEventParams(character, uiEventModifierParams);
        }
    }
}
