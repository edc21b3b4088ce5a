// Stand-in for the host platform: a touchscreen keyboard layout (common.i18n.keyboard): id, name,
// title, short name, the languages it serves, key rows (each key with its plain and shifted text)
// and the labels of the system keys; written to and read from JSON with GSON.
package com.garvozo.ignition.common.i18n.keyboard;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record KeyboardLayout(UUID id, String name, String title, String shortName, List<String> supportedLanguages,
                             List<List<Key>> rows, Map<SystemKey, String> systemKeyLabels) {

    /** One key: the text it types, and the text it types with Shift (null: the upper case). */
    public record Key(String text, String shiftText) {
        public String shifted() {
            return shiftText == null ? text.toUpperCase() : shiftText;
        }
    }

    /** Reads and writes keyboard layouts. */
    public static final Gson GSON = new GsonBuilder().create();

    /** The JSON schema of a layout document. */
    public static final JsonObject SCHEMA_JSON = JsonParser.parseString("""
        {"type": "object",
         "required": ["id", "name", "title", "rows"],
         "properties": {
           "id": {"type": "string"},
           "name": {"type": "string"},
           "title": {"type": "string"},
           "shortName": {"type": "string"},
           "supportedLanguages": {"type": "array", "items": {"type": "string"}},
           "rows": {"type": "array", "items": {"type": "array", "items": {
             "type": "object", "required": ["text"],
             "properties": {"text": {"type": "string"}, "shiftText": {"type": "string"}}}}},
           "systemKeyLabels": {"type": "object", "properties": {
             "BACKSPACE": {"type": "string"}, "CANCEL": {"type": "string"}, "SHIFT": {"type": "string"},
             "SPACE": {"type": "string"}, "SUBMIT": {"type": "string"}}}
         }}""").getAsJsonObject();

    /** The schema the layout editor validates against. */
    public static final JsonObject SCHEMA = SCHEMA_JSON;

    public static final KeyboardLayout englishModern = system("english-modern", "English", "EN",
        new String[]{"`1234567890-=", "qwertyuiop[]\\", "asdfghjkl;'", "zxcvbnm,./"},
        new String[]{"~!@#$%^&*()_+", "QWERTYUIOP{}|", "ASDFGHJKL:\"", "ZXCVBNM<>?"});

    public static final KeyboardLayout englishCompatibility = system("english-compatibility", "English (Compatibility)",
        "EN", new String[]{"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm.-"}, null);

    public KeyboardLayout {
        supportedLanguages = supportedLanguages == null ? Collections.emptyList() : supportedLanguages;
        rows = rows == null ? Collections.emptyList() : rows;
        systemKeyLabels = systemKeyLabels == null ? new EnumMap<>(SystemKey.class) : systemKeyLabels;
    }

    private static KeyboardLayout system(String name, String title, String shortName, String[] plain, String[] shift) {
        List<List<Key>> rows = new ArrayList<>();
        for (int r = 0; r < plain.length; r++) {
            List<Key> row = new ArrayList<>();
            for (int k = 0; k < plain[r].length(); k++) {
                row.add(new Key(String.valueOf(plain[r].charAt(k)), shift == null ? null : String.valueOf(shift[r].charAt(k))));
            }
            rows.add(row);
        }
        Map<SystemKey, String> labels = new EnumMap<>(SystemKey.class);
        labels.put(SystemKey.BACKSPACE, "Backsp");
        labels.put(SystemKey.CANCEL, "Cancel");
        labels.put(SystemKey.SHIFT, "Shift");
        labels.put(SystemKey.SPACE, "Space");
        labels.put(SystemKey.SUBMIT, "Enter");
        return new KeyboardLayout(UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8)), name,
            title, shortName, List.of("en"), rows, labels);
    }

    /** The label of a system key, or the given default when the layout names none. */
    public String label(SystemKey key, String def) {
        String l = systemKeyLabels.get(key);
        return l == null ? def : l;
    }

    /** A copy under a new id and name, with the same title, languages, keys and labels. */
    public KeyboardLayout copy(String newName) {
        List<List<Key>> r = new ArrayList<>();
        rows.forEach(row -> r.add(new ArrayList<>(row)));
        Map<SystemKey, String> l = new EnumMap<>(SystemKey.class);
        l.putAll(systemKeyLabels);
        return new KeyboardLayout(UUID.randomUUID(), newName, title, shortName, new ArrayList<>(supportedLanguages), r, l);
    }
}
