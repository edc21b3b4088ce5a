// Stand-in for JxBrowser: a DOM element with attributes and event listeners.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {
    private final Document document;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<EventType, List<Observer<Event>>> listeners = new HashMap<>();

    public Element(Document document) {
        this.document = document;
    }

    public Document document() {
        return document;
    }

    public Map<String, String> attributes() {
        return attributes;
    }

    /**
     * This stub ignores useCapture, unlike JxBrowser, which passes it to the DOM.
     */
    public void addEventListener(EventType type, Observer<Event> listener, boolean useCapture) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    /** Calls the listeners of the event's type with the event. */
    public boolean dispatch(Event event) {
        for (Observer<Event> l : new ArrayList<>(listeners.getOrDefault(event.type(), List.of()))) {
            l.on(event);
        }
        return true;
    }
}
