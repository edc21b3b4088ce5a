// Stand-in for the host platform: a change to the user keyboard layouts (common.i18n.keyboard):
// layouts added, layouts updated by id, ids removed; sent to the gateway and pushed to clients as JSON.
package com.garvozo.ignition.common.i18n.keyboard;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public record KeyboardLayoutDiff(List<KeyboardLayout> added, Map<UUID, KeyboardLayout> updated, Set<UUID> removed) {

    public KeyboardLayoutDiff {
        added = added == null ? List.of() : added;
        updated = updated == null ? Map.of() : updated;
        removed = removed == null ? Set.of() : removed;
    }

    public static KeyboardLayoutDiff fromJson(String json) {
        return KeyboardLayout.GSON.fromJson(json, KeyboardLayoutDiff.class);
    }

    /** True when nothing is added, updated or removed. */
    public boolean isEmpty() {
        return added.isEmpty() && updated.isEmpty() && removed.isEmpty();
    }

    public List<KeyboardLayout> component1() {
        return added;
    }

    public Map<UUID, KeyboardLayout> component2() {
        return updated;
    }

    public Set<UUID> component3() {
        return removed;
    }
}
