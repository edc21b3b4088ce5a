// Stand-in for JxBrowser: keeps observers per event type and notifies them.
package com.teamdev.jxbrowser.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Observable {
    private final Map<Class<?>, List<Observer<?>>> observers = new LinkedHashMap<>();

    public synchronized <E> Subscription on(Class<E> eventType, Observer<E> observer) {
        observers.computeIfAbsent(eventType, k -> new ArrayList<>()).add(observer);
        return () -> {
            synchronized (Observable.this) {
                List<Observer<?>> list = observers.get(eventType);
                if (list != null) {
                    list.remove(observer);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <E> void fire(E event) {
        List<Observer<?>> list;
        synchronized (this) {
            list = new ArrayList<>(observers.getOrDefault(event.getClass(), List.of()));
        }
        for (Observer<?> o : list) {
            ((Observer<E>) o).on(event);
        }
    }
}
