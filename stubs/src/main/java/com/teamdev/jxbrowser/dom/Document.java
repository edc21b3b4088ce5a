// Stand-in for JxBrowser: a DOM document; creates events for its elements.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventParams;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.dom.event.KeyEventParams;

import java.util.Optional;

public class Document {
    private final Element documentElement = new Element(this);

    public Optional<Element> documentElement() {
        return Optional.of(documentElement);
    }

    public Event createEvent(EventType type, EventParams params) {
        return new Event(type, params, null);
    }

    /**
     * This stub drops the key character from the event, while JxBrowser's event carries it.
     */
    public Event createKeyDownEvent(KeyEventParams params) {
        return new Event(EventType.KEY_DOWN, params.uiEventModifierParams() == null ? null : params.uiEventModifierParams().eventParams(), null);
    }

    public Event createKeyPressEvent(KeyEventParams params) {
        return new Event(EventType.KEY_PRESS, params.uiEventModifierParams() == null ? null : params.uiEventModifierParams().eventParams(), null);
    }

    public Event createKeyUpEvent(KeyEventParams params) {
        return new Event(EventType.KEY_UP, params.uiEventModifierParams() == null ? null : params.uiEventModifierParams().eventParams(), null);
    }
}
