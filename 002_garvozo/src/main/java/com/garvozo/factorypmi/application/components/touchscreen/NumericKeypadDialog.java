package com.garvozo.factorypmi.application.components.touchscreen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A modal numeric keypad for touchscreens: digits, decimal point, sign, backspace and clear, with
 * Enter to hand back the number and Cancel to hand back null. The number comes back in the type of
 * the initial value (an Integer for an Integer, and so on); for a whole-number type the decimal
 * point is disabled. Text that isn't a number in that type shows an error and keeps the keypad
 * open.
 */
public class NumericKeypadDialog extends JDialog {

    /**
     * The smallest share of the screen width the keypad takes. On a 1920 px wide screen it is at
     * least 576 px wide.
     */
    private static float touchScreenKeyBoardWidth = .3f;

    protected final JTextComponent field;
    protected final Class<? extends Number> type;
    protected final JButton decimalKey;
    private Number result = null;

    protected NumericKeypadDialog(Window owner, Number initial, int fontSize, boolean password) {
        super(owner, "Keypad", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The result type follows the initial value's class; with no initial value the keypad
        // edits and returns a Double.
        this.type = initial == null ? Double.class : initial.getClass();
        Font font = new Font("Dialog", Font.PLAIN, fontSize);

        field = password ? new JPasswordField() : new JTextField();
        field.setName("keypad-field");
        field.setFont(font);
        ((JTextField) field).setHorizontalAlignment(JTextField.RIGHT);
        field.setText(initial == null ? "" : toText(initial));

        JPanel keys = new JPanel(new GridLayout(4, 4, 3, 3));
        String[] layout = {"7", "8", "9", "<-", "4", "5", "6", "C", "1", "2", "3", "+/-", "0", ".", "Cancel", "Enter"};
        JButton dec = null;
        for (String k : layout) {
            JButton b = new JButton(k);
            b.setFont(font);
            // Keys never take focus, so pressing one leaves focus where it was.
            b.setFocusable(false);
            b.setName(keyName(k));
            b.addActionListener(e -> press(k));
            keys.add(b);
            if (k.equals(".")) {
                dec = b;
            }
        }
        // "." is always in the layout, so dec is set by the time the loop ends.
        decimalKey = dec;
        decimalKey.setEnabled(!isWholeNumberType(type));

        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(field, BorderLayout.NORTH);
        content.add(keys, BorderLayout.CENTER);
        setContentPane(content);

        // Escape and Enter act as the Cancel and Enter keys wherever focus is in the dialog.
        getRootPane().registerKeyboardAction(e -> press("Cancel"), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(e -> press("Enter"), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Each key gets a stable component name, so it can be found by name; a digit such as "7"
     * becomes "key-7".
     */
    private static String keyName(String k) {
        switch (k) {
            case "<-": return "key-backspace";
            case "C": return "key-clear";
            case "+/-": return "key-sign";
            case ".": return "key-point";
            case "Cancel": return "key-cancel";
            case "Enter": return "key-enter";
            default: return "key-" + k;
        }
    }

    private static boolean isWholeNumberType(Class<?> t) {
        return t == Integer.class || t == Long.class || t == Short.class || t == Byte.class || t == BigInteger.class;
    }

    /**
     * Gives the text an initial value starts with. NaN and the infinities stay as their own text
     * because BigDecimal cannot hold them. Going through the value's decimal text keeps 0.1f as
     * "0.1", not its binary expansion. 5.0 gives "5" and 1.0E10 gives "10000000000", so no
     * exponent reaches the field.
     */
    private static String toText(Number n) {
        if (n instanceof Double || n instanceof Float) {
            if (Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue())) {
                return n.toString();
            }
            // Drops a trailing ".0" so 5.0 edits as 5, but keeps real fractions.
            BigDecimal bd = new BigDecimal(n.toString()).stripTrailingZeros();
            return bd.scale() <= 0 ? bd.toBigInteger().toString() : bd.toPlainString();
        }
        return n.toString();
    }

    protected String getText() {
        // A password field's text is read through getPassword.
        return field instanceof JPasswordField ? new String(((JPasswordField) field).getPassword()) : field.getText();
    }

    protected void press(String key) {
        String text = getText();
        switch (key) {
            case "<-":
                if (!text.isEmpty()) {
                    field.setText(text.substring(0, text.length() - 1));
                }
                break;
            case "C":
                field.setText("");
                break;
            case "+/-":
                // On empty text this gives a lone "-", which parse rejects.
                field.setText(text.startsWith("-") ? text.substring(1) : "-" + text);
                break;
            case ".":
                // Allows at most one point, and none for whole-number types even when this is
                // called directly.
                if (!text.contains(".") && decimalKey.isEnabled()) {
                    field.setText(text + ".");
                }
                break;
            case "Cancel":
                result = null;
                dispose();
                break;
            case "Enter":
                try {
                    // A failed parse keeps the dialog open, clears the text and marks the field
                    // with a red border.
                    result = parse(text, type);
                    dispose();
                } catch (NumberFormatException ex) {
                    field.setText("");
                    field.setBorder(BorderFactory.createLineBorder(java.awt.Color.RED, 2));
                }
                break;
            default:
                // Digit keys append their own label.
                field.setText(text + key);
                break;
        }
    }

    /**
     * Parses the text as a number of the given type; throws NumberFormatException when it isn't
     * one (including a value out of the type's range).
     */
    public static Number parse(String text, Class<?> type) {
        String t = text.trim();
        // An empty text, a lone sign or a lone point is never a number, whatever the type.
        if (t.isEmpty() || t.equals("-") || t.equals(".")) {
            throw new NumberFormatException("Not a number: \"" + text + "\"");
        }
        // The wrapper parsers throw NumberFormatException for values out of range. For example,
        // "3000000000" fails for Integer and "200" fails for Byte.
        if (type == Integer.class) return Integer.valueOf(t);
        if (type == Long.class) return Long.valueOf(t);
        if (type == Short.class) return Short.valueOf(t);
        if (type == Byte.class) return Byte.valueOf(t);
        if (type == Float.class) return Float.valueOf(t);
        if (type == BigInteger.class) return new BigInteger(t);
        if (type == BigDecimal.class) return new BigDecimal(t);
        // Double and any number type not listed above parse as a Double.
        return Double.valueOf(t);
    }

    /**
     * The number entered, or null when cancelled or closed.
     */
    public Number getResult() {
        return result;
    }

    /**
     * Shows the keypad modally, starting with the initial value, and returns the number entered in
     * the initial value's type (a Double when there is no initial value), or null when cancelled.
     */
    public static Number showNumericInputKeypadDialog(Component parent, Number initial, int fontSize, boolean usePasswordMode) {
        // The owner is the parent itself when it is a window, else the window that holds it.
        Window owner = parent instanceof Window ? (Window) parent : parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        NumericKeypadDialog dialog = new NumericKeypadDialog(owner, initial, fontSize, usePasswordMode);
        dialog.pack();
        // Sizes against the parent's screen, or the default screen size when there is no parent or
        // configuration.
        Rectangle screen = parent != null && parent.getGraphicsConfiguration() != null
                ? parent.getGraphicsConfiguration().getBounds()
                : new Rectangle(dialog.getToolkit().getScreenSize());
        // Takes the larger of the packed size and the screen share, with a 5:4 height-to-width
        // ratio capped at the screen height. On a 1920x1080 screen this gives 576 x 720.
        int width = Math.max(dialog.getWidth(), Math.round(screen.width * touchScreenKeyBoardWidth));
        int height = Math.min(screen.height, Math.max(dialog.getHeight(), width * 5 / 4));
        dialog.setSize(width, height);
        dialog.setLocation(screen.x + (screen.width - width) / 2, screen.y + (screen.height - height) / 2);
        // Blocks until Enter or Cancel disposes the modal dialog.
        dialog.setVisible(true);
        return dialog.getResult();
    }
}
