/*
 * Tests how KeyboardLayoutManager applies pushed layout diffs and how InternationalKeypadDialog
 * uses a layout. push turns a diff into UTF-8 JSON bytes with KeyboardLayout.GSON, reads them back
 * with the manager's deserializer, and passes the result to receiveNotification under message type
 * "_keyboard_upd_". The manager is a shared INSTANCE with static lookups, so a layout pushed in
 * one test stays for later tests unless a diff removes it. The dialog tests need a display, build
 * and click the dialog on the Swing event thread, and locate keys and the chooser by component
 * name through the recursive named helper.
 */
package com.garvozo.vision.client.touchscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayoutDiff;
import com.garvozo.ignition.common.i18n.keyboard.SystemKey;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class InternationalKeypadDialogTest {

    /**
     * One row of seven letter keys with no shifted character, then "-" whose shifted character is
     * "_"; the submit key's label is overridden with "Eingabe".
     */
    private static KeyboardLayout germanish(UUID id, String name) {
        Map<SystemKey, String> labels = new EnumMap<>(SystemKey.class);
        labels.put(SystemKey.SUBMIT, "Eingabe");
        List<KeyboardLayout.Key> row = new ArrayList<>();
        for (String k : new String[]{"q", "w", "e", "r", "t", "z", "\u00fc"}) {
            row.add(new KeyboardLayout.Key(k, null));
        }
        row.add(new KeyboardLayout.Key("-", "_"));
        // The manager's get(name).title() is expected to return "Deutsch", the third argument.
        return new KeyboardLayout(id, name, "Deutsch", "DE", List.of("de"), List.of(row), labels);
    }

    /** Pushes a diff the way the gateway does: its JSON bytes, read back by the manager's deserializer. */
    private static void push(KeyboardLayoutDiff diff) {
        byte[] payload = KeyboardLayout.GSON.toJson(diff).getBytes(StandardCharsets.UTF_8);
        KeyboardLayoutManager.INSTANCE.receiveNotification(new PushNotification("", "_keyboard_upd_",
                KeyboardLayoutManager.deserializePushNotification(payload)));
    }

    private static AbstractButton key(Container c, String name) {
        return (AbstractButton) named(c, name);
    }

    @Test
    void pushedLayoutChangesAreAppliedByName() {
        UUID id = UUID.randomUUID();
        // The tests use the diff's list for added layouts, its map for updates by id, and its set
        // for removed ids.
        push(new KeyboardLayoutDiff(List.of(germanish(id, "de-test")), Map.of(), Set.of()));
        assertEquals("Deutsch", KeyboardLayoutManager.get("de-test").title());
        // The "-" key sits at index 7, after the seven letters at indices 0 to 6, and its shifted
        // character must survive the JSON round trip.
        assertEquals("_", KeyboardLayoutManager.get("de-test").rows().get(0).get(7).shifted());
        // Built-in layouts stay listed next to pushed ones.
        assertTrue(KeyboardLayoutManager.getAllLayouts().contains(KeyboardLayout.englishModern));

        // another message type is not for the manager
        KeyboardLayoutManager.INSTANCE.receiveNotification(new PushNotification("", "other",
                KeyboardLayout.GSON.toJson(new KeyboardLayoutDiff(List.of(), Map.of(), Set.of(id)))));
        // That message carried JSON text with a removal of this id, yet the layout is still there.
        assertNotNull(KeyboardLayoutManager.get("de-test"));

        push(new KeyboardLayoutDiff(List.of(), Map.of(id, germanish(id, "de-renamed")), Set.of()));
        // An update keyed by id replaces the layout under its old name instead of adding a second
        // one.
        assertNull(KeyboardLayoutManager.get("de-test"));
        assertNotNull(KeyboardLayoutManager.get("de-renamed"));
        // removal wins over an update of the same id
        push(new KeyboardLayoutDiff(List.of(), Map.of(id, germanish(id, "de-again")), Set.of(id)));
        assertNull(KeyboardLayoutManager.get("de-renamed"));
        assertNull(KeyboardLayoutManager.get("de-again"));
    }

    @Test
    void systemLayoutWinsOverUserLayoutOfTheSameName() {
        UUID id = UUID.randomUUID();
        // A pushed layout reuses the built-in layout's name; lookup by that name must still return
        // the built-in.
        push(new KeyboardLayoutDiff(List.of(germanish(id, KeyboardLayout.englishModern.name())), Map.of(), Set.of()));
        assertEquals(KeyboardLayout.englishModern, KeyboardLayoutManager.get(KeyboardLayout.englishModern.name()));
        // Removes the pushed layout by id so the shared manager doesn't keep it for other tests.
        push(new KeyboardLayoutDiff(List.of(), Map.of(), Set.of(id)));
    }

    @Test
    void layoutKeysAndLabelsAreUsed() throws Exception {
        // Skips rather than fails where no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "keypad dialogs need a display");
        // Swing components are built and clicked on the event thread; an assertion failure inside
        // surfaces as the exception this method declares.
        SwingUtilities.invokeAndWait(() -> {
            InternationalKeypadDialog d = new InternationalKeypadDialog(null, "", 12, false,
                    germanish(UUID.randomUUID(), "de-preview"), false);
            Container c = d.getContentPane();
            // The layout's label for the submit key replaces the default text.
            assertEquals("Eingabe", key(c, "key-enter").getText());
            // Traced: z adds "z", shift then ü adds "Ü", and "-" adds "-" rather than "_", so
            // shift applies to one key only; enter ends input with "zÜ-".
            key(c, "key-z").doClick();
            key(c, "key-shift").doClick();
            key(c, "key-\u00fc").doClick();
            key(c, "key--").doClick();
            key(c, "key-enter").doClick();
            assertEquals("z\u00dc-", d.getResult());
            d.dispose();
        });
    }

    @Test
    void theLayoutChooserShowsTheLayoutsTitles() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "keypad dialogs need a display");
        SwingUtilities.invokeAndWait(() -> {
            // The last argument is true here, and with it the dialog contains a component named
            // "keyboard-layout".
            InternationalKeypadDialog d = new InternationalKeypadDialog(null, "", 12, false, KeyboardLayout.englishModern, true);
            @SuppressWarnings("unchecked")
            JComboBox<String> chooser = (JComboBox<String>) named(d.getContentPane(), "keyboard-layout");
            // Renders the selected item with a throwaway JList at index -1, the way a combo box
            // draws its closed display area.
            JLabel shown = (JLabel) chooser.getRenderer().getListCellRendererComponent(new JList<>(),
                    (String) chooser.getSelectedItem(), -1, false, false);
            // The chooser is expected to show the layout's title, not the raw item string.
            assertEquals("English", shown.getText());
            d.dispose();
        });
    }

    /**
     * Searches depth first and checks each child's own name before its subtree, returning the
     * first match or null; key() casts that null, so a missing key fails only when the test uses
     * it.
     */
    private static Component named(Container c, String name) {
        for (Component child : c.getComponents()) {
            Component found = name.equals(child.getName()) ? child
                    : child instanceof Container ? named((Container) child, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
