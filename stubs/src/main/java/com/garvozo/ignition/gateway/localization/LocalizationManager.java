// Stand-in for the host platform: the locales the gateway offers to each scope, and the keyboard
// layouts of its touch keyboards.
package com.garvozo.ignition.gateway.localization;

import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalizationManager {
    private final Map<Integer, Set<Locale>> locales = new ConcurrentHashMap<>();
    private final List<KeyboardLayout> keyboardLayouts = new CopyOnWriteArrayList<>();

    public void addLocale(int scope, Locale locale) {
        locales.computeIfAbsent(scope, s -> new LinkedHashSet<>()).add(locale);
    }

    /** The locales offered to clients of the scope: the gateway's own locale first. */
    public Collection<Locale> getLocalesForScope(int scope) {
        Set<Locale> out = new LinkedHashSet<>();
        out.add(Locale.getDefault());
        out.addAll(locales.getOrDefault(scope, Set.of()));
        return out;
    }

    public void addKeyboardLayout(KeyboardLayout layout) {
        keyboardLayouts.add(layout);
    }

    public List<KeyboardLayout> getKeyboardLayouts() {
        return List.copyOf(keyboardLayouts);
    }
}
