package com.garvozo.factorypmi.designer.scripteditor;

import com.garvozo.factorypmi.application.script.KeystrokeKey;
import com.garvozo.ignition.client.util.gui.HeaderLabel;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Lets the user build a keystroke from modifier check boxes, a key and the key action (pressed or
 * released). The result is a KeystrokeKey whose stroke is in KeyStroke.getKeyStroke(String) form,
 * such as "ctrl pressed E", and whose display text reads like "Ctrl + E".
 */
public class KeystrokeChooser extends JPanel {
    /** The key of a new keystroke script: F1, pressed. */
    private static final int DEFAULT_KEY = KeyEvent.VK_F1;

    /** The key names KeyStroke understands, from the VK_ constants of KeyEvent. */
    private static final List<String> KEY_NAMES = keyNames();

    private final JCheckBox ctrl = new JCheckBox("Ctrl");
    private final JCheckBox alt = new JCheckBox("Alt");
    private final JCheckBox shift = new JCheckBox("Shift");
    private final JCheckBox meta = new JCheckBox("Meta");
    private final JComboBox<String> key = new JComboBox<>(KEY_NAMES.toArray(new String[0]));
    private final JRadioButton pressed = new JRadioButton("Pressed", true);
    private final JRadioButton released = new JRadioButton("Released");

    public KeystrokeChooser() {
        // There are four columns, one for each modifier check box. The header, key and action rows
        // span all four.
        super(new MigLayout("ins 8", "[][][][]"));
        ButtonGroup group = new ButtonGroup();
        group.add(pressed);
        group.add(released);

        add(new HeaderLabel("Modifiers"), "spanx 4, wrap r");
        add(ctrl);
        add(alt);
        add(shift);
        add(meta, "wrap u");
        add(new HeaderLabel("Key"), "spanx 4, wrap r");
        add(key, "spanx 4, growx, wrap u");
        add(new HeaderLabel("Action"), "spanx 4, wrap r");
        add(pressed, "spanx 2");
        add(released, "spanx 2");

        reset();
    }

    /**
     * Starts the chooser on an existing keystroke; a key whose stroke can't be parsed starts it on
     * the default.
     */
    public KeystrokeChooser(KeystrokeKey keystroke) {
        // The default set by this() stays when the key, its stroke or the parse result is null.
        this();
        if (keystroke != null && keystroke.getStroke() != null) {
            KeyStroke ks = KeyStroke.getKeyStroke(keystroke.getStroke());
            if (ks != null) {
                setKeyStroke(ks);
            }
        }
    }

    private static List<String> keyNames() {
        List<String> names = new ArrayList<>();
        for (Field f : KeyEvent.class.getFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && f.getType() == int.class && f.getName().startsWith("VK_")
                && !f.getName().equals("VK_UNDEFINED")) {
                // The name is what follows the "VK_" prefix, so VK_F1 gives "F1", the form
                // KeyStroke.getKeyStroke(String) reads. Filtering here means any listed name can
                // go into the stroke built by getKeyStrokeString.
                String name = f.getName().substring(3);
                // only keys KeyStroke can read back
                if (KeyStroke.getKeyStroke("pressed " + name) != null) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** Back to the default keystroke: no modifiers, F1, pressed. */
    public void reset() {
        // No modifiers, and onKeyRelease false means the stroke fires when the key is pressed.
        setKeyStroke(KeyStroke.getKeyStroke(DEFAULT_KEY, 0, false));
    }

    private void setKeyStroke(KeyStroke ks) {
        int mods = ks.getModifiers();
        ctrl.setSelected((mods & InputEvent.CTRL_DOWN_MASK) != 0);
        alt.setSelected((mods & InputEvent.ALT_DOWN_MASK) != 0);
        shift.setSelected((mods & InputEvent.SHIFT_DOWN_MASK) != 0);
        meta.setSelected((mods & InputEvent.META_DOWN_MASK) != 0);
        // A key code with no VK_ field gives null here.
        key.setSelectedItem(vkName(ks.getKeyCode()));
        released.setSelected(ks.isOnKeyRelease());
        pressed.setSelected(!ks.isOnKeyRelease());
    }

    private static String vkName(int keyCode) {
        // Returns the name of a public int VK_ field holding this code, or null when no field
        // matches.
        for (Field f : KeyEvent.class.getFields()) {
            try {
                if (f.getName().startsWith("VK_") && f.getType() == int.class && f.getInt(null) == keyCode) {
                    return f.getName().substring(3);
                }
            } catch (IllegalAccessException ignored) {
                // public static fields are readable
            }
        }
        return null;
    }

    /**
     * The chosen keystroke.
     *
     * @throws IllegalArgumentException when no key is chosen
     */
    public KeystrokeKey getKeyStrokeString() {
        String keyName = (String) key.getSelectedItem();
        if (keyName == null) {
            throw new IllegalArgumentException("No key chosen");
        }
        StringBuilder stroke = new StringBuilder();
        StringBuilder display = new StringBuilder();
        modifier(ctrl, "ctrl", "Ctrl", stroke, display);
        modifier(alt, "alt", "Alt", stroke, display);
        modifier(shift, "shift", "Shift", stroke, display);
        modifier(meta, "meta", "Meta", stroke, display);
        // Modifiers always come in the order ctrl, alt, shift, meta, then the action, then the
        // key. Example: Ctrl and Shift with E released give "ctrl shift released E", displayed as
        // "Ctrl + Shift + E (released)".
        stroke.append(released.isSelected() ? "released " : "pressed ").append(keyName);

        KeyStroke ks = KeyStroke.getKeyStroke(stroke.toString());
        // Uses the platform's text for the key when the stroke parses, and the raw VK_ name
        // otherwise.
        display.append(ks == null ? keyName : KeyEvent.getKeyText(ks.getKeyCode()));
        if (released.isSelected()) {
            display.append(" (released)");
        }

        return createKey(stroke.toString(), display.toString());
    }

    private static void modifier(JCheckBox box, String strokeName, String displayName, StringBuilder stroke, StringBuilder display) {
        if (box.isSelected()) {
            stroke.append(strokeName).append(' ');
            display.append(displayName).append(" + ");
        }
    }

    private static KeystrokeKey createKey(String stroke, String display) {
        KeystrokeKey k = new KeystrokeKey();
        k.setStroke(stroke);
        k.setDisplay(display);
        return k;
    }

    /** The keystroke a new keystroke script starts with. */
    public static KeystrokeKey createDefaultKeystrokeKey() {
        // This matches reset(): "pressed F1", displayed with the platform's text for F1.
        return createKey("pressed " + vkName(DEFAULT_KEY), KeyEvent.getKeyText(DEFAULT_KEY));
    }
}
