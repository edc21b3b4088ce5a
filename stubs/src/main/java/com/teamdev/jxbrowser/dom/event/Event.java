// Stand-in for JxBrowser: a DOM event with its type, parameters and target.
package com.teamdev.jxbrowser.dom.event;

import com.teamdev.jxbrowser.dom.Element;

import java.util.Optional;

public class Event {
    private final EventType type;
    private final EventParams params;
    private final Element target;

    public Event(EventType type, EventParams params, Element target) {
        this.type = type;
        this.params = params;
        this.target = target;
    }

    public EventType type() {
        return type;
    }

    public EventParams params() {
        return params;
    }

    public Optional<Element> target() {
        return Optional.ofNullable(target);
    }
}
