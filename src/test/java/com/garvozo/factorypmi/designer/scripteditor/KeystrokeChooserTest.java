/*
 * Checks that KeystrokeChooser reads a stored KeystrokeKey and returns a key carrying both the
 * stroke text and a readable display form. Input that cannot be read, or no input at all, leaves
 * the chooser on its default keystroke.
 */
package com.garvozo.factorypmi.designer.scripteditor;

import com.garvozo.factorypmi.application.script.KeystrokeKey;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The keystroke chooser reads a stored keystroke and writes the chosen one. */
class KeystrokeChooserTest {

    /**
     * Builds a key with only its stroke set, so the display text checked below comes from the
     * chooser.
     */
    static KeystrokeKey key(String stroke) {
        KeystrokeKey k = new KeystrokeKey();
        k.setStroke(stroke);
        return k;
    }

    @Test
    void storedKeystrokeIsShownAndWrittenBack() {
        // "ctrl shift released F5" is expected back unchanged, shown as "Ctrl + Shift + F5
        // (released)".
        KeystrokeKey chosen = new KeystrokeChooser(key("ctrl shift released F5")).getKeyStrokeString();
        assertEquals("ctrl shift released F5", chosen.getStroke());
        assertEquals("Ctrl + Shift + F5 (released)", chosen.getDisplay());
    }

    @Test
    void unreadableKeystrokeStartsOnTheDefault() {
        // "not a key" cannot be read, so the returned stroke is "pressed F1"; the no-argument
        // chooser must match createDefaultKeystrokeKey.
        assertEquals("pressed F1", new KeystrokeChooser(key("not a key")).getKeyStrokeString().getStroke());
        assertEquals(KeystrokeChooser.createDefaultKeystrokeKey().getStroke(), new KeystrokeChooser().getKeyStrokeString().getStroke());
    }
}
