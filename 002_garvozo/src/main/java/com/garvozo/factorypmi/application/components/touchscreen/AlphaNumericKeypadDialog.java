package com.garvozo.factorypmi.application.components.touchscreen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A modal on-screen keyboard for touchscreens. The keys type into a text field at the top of the
 * dialog; Enter closes it and hands back the text, Cancel closes it and hands back null. Shift
 * types the shifted form of the next key, Caps keeps it on. The dialog is as wide as the given
 * fraction of the screen (or of the popup desktop, when one is set).
 */
public class AlphaNumericKeypadDialog extends JDialog {

    /** The width of the keyboard as a fraction of the screen width. */
    private static float touchScreenKeyBoardWidth = .75f;

    /** Where popups are hosted when the client runs inside a popup desktop; null otherwise. */
    private static JDesktopPane desktopPane;

    /** The plain US layout: key rows, top to bottom. */
    public static final List<List<String>> DEFAULT_ROWS = Arrays.asList(
            Arrays.asList("`", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "="),
            Arrays.asList("q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "[", "]", "\\"),
            Arrays.asList("a", "s", "d", "f", "g", "h", "j", "k", "l", ";", "'"),
            Arrays.asList("z", "x", "c", "v", "b", "n", "m", ",", ".", "/"));

    /** The same keys with Shift held. */
    public static final List<List<String>> DEFAULT_SHIFT_ROWS = Arrays.asList(
            Arrays.asList("~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "_", "+"),
            Arrays.asList("Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "{", "}", "|"),
            Arrays.asList("A", "S", "D", "F", "G", "H", "J", "K", "L", ":", "\""),
            Arrays.asList("Z", "X", "C", "V", "B", "N", "M", "<", ">", "?"));

    protected final JTextComponent field;
    protected final JPanel keyPanel = new JPanel(new GridBagLayout());
    protected final JToggleButton shiftButton;
    protected final JToggleButton capsButton;
    protected final int fontSize;

    protected List<List<String>> rows;
    protected List<List<String>> shiftRows;
    private final List<JButton> charKeys = new ArrayList<>();
    private String result = null;

    protected AlphaNumericKeypadDialog(Window owner, String initial, int fontSize, boolean password) {
        // Application modal, so setVisible in showAlphaNumericDialog blocks until the dialog is
        // disposed.
        super(owner, "Keyboard", Dialog.ModalityType.APPLICATION_MODAL);
        this.fontSize = fontSize;
        // Closing from the title bar disposes without setting result, so getResult stays null.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Font font = new Font("Dialog", Font.PLAIN, fontSize);

        field = password ? new JPasswordField() : new JTextField();
        field.setName("keypad-field");
        field.setFont(font);
        field.setText(initial == null ? "" : initial);
        // The caret starts at the end, so typing appends to the initial text.
        field.setCaretPosition(field.getDocument().getLength());

        shiftButton = new JToggleButton("Shift");
        shiftButton.setName("key-shift");
        capsButton = new JToggleButton("Caps");
        capsButton.setName("key-caps");
        // Labels are refreshed whenever either toggle changes, since both affect the shift state.
        shiftButton.addActionListener(e -> updateKeyLabels());
        capsButton.addActionListener(e -> updateKeyLabels());

        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(field, BorderLayout.NORTH);
        content.add(keyPanel, BorderLayout.CENTER);
        setContentPane(content);

        // Escape cancels and Enter submits wherever the focus is in the dialog.
        getRootPane().registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(e -> submit(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Called last because the layout adds shiftButton and capsButton, which must exist first.
        setLayoutRows(DEFAULT_ROWS, DEFAULT_SHIFT_ROWS);
    }

    /**
     * Rebuilds the keys from the given rows. Shift rows that are missing or shorter than a row
     * fall back to the upper case of the key.
     */
    protected void setLayoutRows(List<List<String>> rows, List<List<String>> shiftRows) {
        this.rows = rows;
        this.shiftRows = shiftRows;
        keyPanel.removeAll();
        // Keys and charKeys are rebuilt together; updateKeyLabels depends on charKeys holding the
        // keys in row order.
        charKeys.clear();
        Font font = new Font("Dialog", Font.PLAIN, fontSize);
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.insets = new Insets(2, 2, 2, 2);
        int columns = 0;
        for (List<String> row : rows) {
            columns = Math.max(columns, row.size());
        }
        // At least 8 columns, so the bottom rows stay ordered. With 8, clear ends at cell 4 where
        // cancel starts. With the default 13 columns the grid is 26 cells wide.
        columns = Math.max(columns, 8);
        // Each key is two grid cells wide, so rows can be offset by half a key.
        for (int r = 0; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            gc.gridy = r;
            gc.gridwidth = 2;
            // Row r starts at cell r, so each row sits half a key right of the row above; row 3 is
            // one and a half keys in.
            int x = r;
            for (int k = 0; k < row.size(); k++) {
                // Final copies are needed for the lambda below.
                final int rr = r;
                final int kk = k;
                JButton key = new JButton(row.get(k));
                key.setName("key-" + row.get(k));
                key.setFont(font);
                // Unfocusable keys leave the keyboard focus in the text field.
                key.setFocusable(false);
                key.setMargin(new Insets(2, 2, 2, 2));
                key.addActionListener(e -> typeKey(rr, kk));
                gc.gridx = x;
                keyPanel.add(key, gc);
                charKeys.add(key);
                x += 2;
            }
        }
        int last = rows.size();
        gc.gridy = last;
        addSystemKey(capsButton, font, gc, 0, 3);
        addSystemKey(shiftButton, font, gc, 3, 3);
        // Example with 13 columns: space runs from cell 6 for 10 cells, and backspace takes cells
        // 16 to 18. With 8 columns the space width is 0, widened to 1 below.
        addSystemKey(systemButton("key-space", spaceLabel(), () -> insert(" ")), font, gc, 6, columns * 2 - 16);
        addSystemKey(systemButton("key-backspace", backspaceLabel(), this::backspace), font, gc, columns * 2 - 10, 3);
        gc.gridy = last + 1;
        addSystemKey(systemButton("key-clear", "Clear", () -> field.setText("")), font, gc, 0, 4);
        // With 13 columns, cancel covers cells 14 to 19 and enter covers 20 to 25, the right edge
        // of the grid.
        addSystemKey(systemButton("key-cancel", cancelLabel(), this::cancel), font, gc, columns * 2 - 12, 6);
        addSystemKey(systemButton("key-enter", submitLabel(), this::submit), font, gc, columns * 2 - 6, 6);
        updateKeyLabels();
        keyPanel.revalidate();
        keyPanel.repaint();
    }

    protected String spaceLabel() {
        return "Space";
    }

    protected String backspaceLabel() {
        return "Backsp";
    }

    protected String cancelLabel() {
        return "Cancel";
    }

    protected String submitLabel() {
        return "Enter";
    }

    private void addSystemKey(AbstractButton b, Font font, GridBagConstraints gc, int x, int width) {
        b.setFont(font);
        b.setFocusable(false);
        b.setMargin(new Insets(2, 2, 2, 2));
        gc.gridx = x;
        // Width is at least one cell, so a zero or negative width still places the key.
        gc.gridwidth = Math.max(1, width);
        keyPanel.add(b, gc);
    }

    private JButton systemButton(String name, String label, Runnable action) {
        JButton b = new JButton(label);
        b.setName(name);
        b.addActionListener(e -> action.run());
        return b;
    }

    protected boolean isShifted() {
        // Shift and Caps together cancel out: with both on, keys type their plain form.
        return shiftButton.isSelected() ^ capsButton.isSelected();
    }

    /**
     * The text the key types in the current shift state.
     */
    protected String keyText(int row, int key) {
        String plain = rows.get(row).get(key);
        if (!isShifted()) {
            return plain;
        }
        // Missing shift rows, or ones too short, fall back to upper case. Example: "q" gives "Q",
        // while "1" stays "1".
        if (shiftRows != null && row < shiftRows.size() && key < shiftRows.get(row).size()) {
            return shiftRows.get(row).get(key);
        }
        return plain.toUpperCase();
    }

    private void updateKeyLabels() {
        int i = 0;
        for (int r = 0; r < rows.size(); r++) {
            for (int k = 0; k < rows.get(r).size(); k++) {
                // Walks the rows in the order the keys were built, matching charKeys one for one.
                charKeys.get(i++).setText(keyText(r, k));
            }
        }
    }

    protected void typeKey(int row, int key) {
        insert(keyText(row, key));
        // Shift applies to one key only; Caps stays on.
        if (shiftButton.isSelected()) {
            shiftButton.setSelected(false);
            updateKeyLabels();
        }
    }

    /**
     * Replaces the selection, or inserts at the caret.
     */
    protected void insert(String s) {
        field.replaceSelection(s);
    }

    protected void backspace() {
        int start = field.getSelectionStart();
        int end = field.getSelectionEnd();
        // With a selection, the selection is deleted. Otherwise the character before the caret is
        // deleted, and nothing happens at the start.
        if (start != end) {
            field.replaceSelection("");
        } else if (start > 0) {
            field.select(start - 1, start);
            field.replaceSelection("");
        }
    }

    protected void submit() {
        // A password field's text is read through getPassword.
        result = field instanceof JPasswordField ? new String(((JPasswordField) field).getPassword()) : field.getText();
        dispose();
    }

    protected void cancel() {
        result = null;
        dispose();
    }

    /**
     * The text entered, or null when the dialog was cancelled or closed.
     */
    public String getResult() {
        return result;
    }

    /**
     * Sizes the dialog to the keyboard width fraction of the screen (or popup desktop) and centers
     * it there.
     */
    protected void placeOn(Component parent) {
        // pack first, so the preferred size below reflects the laid-out keys.
        pack();
        Rectangle screen;
        // The desktop pane is used only while showing, since getLocationOnScreen throws on a
        // component that is not showing.
        if (desktopPane != null && desktopPane.isShowing()) {
            screen = new Rectangle(desktopPane.getLocationOnScreen(), desktopPane.getSize());
        } else {
            GraphicsConfiguration gc = parent != null ? parent.getGraphicsConfiguration() : getGraphicsConfiguration();
            screen = gc != null ? gc.getBounds() : new Rectangle(getToolkit().getScreenSize());
        }
        // Fractions outside 0 (exclusive) to 1 fall back to 0.75.
        float fraction = touchScreenKeyBoardWidth > 0 && touchScreenKeyBoardWidth <= 1 ? touchScreenKeyBoardWidth : .75f;
        Dimension pref = getPreferredSize();
        // Example: a 1920 x 1080 screen at 0.75 gives width 1440 and height max(preferred, 576),
        // capped at 1080. Width never drops below the preferred width.
        int width = Math.max(pref.width, Math.round(screen.width * fraction));
        int height = Math.min(screen.height, Math.max(pref.height, width * 2 / 5));
        setSize(width, height);
        // Centered on the chosen area; a dialog wider than the area gets a negative offset.
        setLocation(screen.x + (screen.width - width) / 2, screen.y + (screen.height - height) / 2);
    }

    /**
     * The window that owns a keyboard shown for the given component.
     */
    protected static Window ownerFor(Component parent) {
        // With no parent, the desktop pane stands in as the parent.
        if (parent == null && desktopPane != null) {
            parent = desktopPane;
        }
        if (parent instanceof Window) {
            return (Window) parent;
        }
        return parent == null ? null : SwingUtilities.getWindowAncestor(parent);
    }

    /**
     * Shows the keyboard modally, starting with the initial text, and returns the text entered,
     * or null when cancelled.
     *
     * @param fontSize the font size of the keys and the text field
     * @param password whether the text field hides what is typed
     */
    public static String showAlphaNumericDialog(Component parent, String initial, int fontSize, boolean password) {
        AlphaNumericKeypadDialog dialog = new AlphaNumericKeypadDialog(ownerFor(parent), initial, fontSize, password);
        dialog.placeOn(parent);
        // Returns only after submit, cancel or close has disposed the dialog.
        dialog.setVisible(true);
        return dialog.getResult();
    }

    public static float getTouchScreenKeyBoardWidth() {
        return touchScreenKeyBoardWidth;
    }

    public static void setTouchScreenKeyBoardWidth(float width) {
        // Shared by every dialog shown afterward; not checked here.
        touchScreenKeyBoardWidth = width;
    }

    public static JDesktopPane getDesktopPane() {
        return desktopPane;
    }

    public static void setDesktopPane(JDesktopPane pane) {
        desktopPane = pane;
    }
}
