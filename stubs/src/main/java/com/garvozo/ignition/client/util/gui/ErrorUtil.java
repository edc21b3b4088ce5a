// Stand-in for the host platform: shows errors, warnings, information, confirmations and inputs to
// the user in option-pane dialogs (over the parent set, on the screen given). Without a display
// (headless), or with the system property ignition.client.noDialogs set to true, messages are only
// logged and questions get no answer (null).
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ErrorUtil {
    private static final Logger LOG = Logger.getLogger(ErrorUtil.class);

    /** Sends an error report (message, details, system properties, the user's description, name and contact). */
    @FunctionalInterface
    public interface ErrorReportingService {
        void report(String message, String details, Map<String, String> systemProperties, String userDescription,
                    String userName, String userContact) throws Exception;
    }

    private static volatile Component parent;
    private static volatile JDesktopPane desktopParent;
    private static volatile PopupWindowParent errorParent;
    private static volatile PopupWindowParent warningParent;
    private static volatile ErrorReportingService reportingService;

    public static void setParent(Component component) {
        parent = component;
    }

    public static void setDesktopParent(JDesktopPane desktop) {
        desktopParent = desktop;
    }

    public static void init(ErrorReportingService service) {
        reportingService = service;
    }

    public static void init(PopupWindowParent errorWindow, PopupWindowParent warningWindow, ErrorReportingService service) {
        errorParent = errorWindow;
        warningParent = warningWindow;
        reportingService = service;
    }

    public static ErrorReportingService getReportingService() {
        return reportingService;
    }

    /** Set to "true" (tests, unattended runs), messages are only logged and questions get no answer. */
    public static final String NO_DIALOGS_PROPERTY = "ignition.client.noDialogs";

    private static boolean headless() {
        return GraphicsEnvironment.isHeadless() || Boolean.getBoolean(NO_DIALOGS_PROPERTY);
    }

    private static Component parentOr(Component c) {
        return c != null ? c : parent;
    }

    static String describe(Throwable t) {
        if (t == null) {
            return "";
        }
        String m = t.getMessage();
        return m != null ? m : t.getClass().getSimpleName();
    }

    static String stackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    private static void show(Component owner, String message, String title, int type) {
        if (headless()) {
            LOG.info(title + ": " + message);
            return;
        }
        Runnable r = () -> JOptionPane.showMessageDialog(parentOr(owner), fitScreen(message), title, type);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** A message wider than half the screen, as HTML wrapped to that width in CSS px (Swing draws one as 1.3 pixels). */
    private static String fitScreen(String message) {
        int width = Toolkit.getDefaultToolkit().getScreenSize().width / 2;
        if (message == null || new JLabel(message).getPreferredSize().width <= width) {
            return message;
        }
        return "<html><body style='width: " + width + "px'>"
            + (message.regionMatches(true, 0, "<html>", 0, 6) ? message.substring(6) : asHtml(message));
    }

    /** The text's lines and characters as HTML. */
    private static String asHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
    }

    public static void showError(String message) {
        showError(message, "Error");
    }

    public static void showError(Throwable t) {
        showError(describe(t), t);
    }

    public static void showError(String message, Throwable t) {
        LOG.error(message, t);
        show(null, withCause(message, t), "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showError(String message, String title) {
        LOG.error(title + ": " + message);
        show(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showError(String message, String title, Throwable t) {
        LOG.error(title + ": " + message, t);
        show(null, withCause(message, t), title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The message with the cause's description (its lines and characters as HTML) below, as HTML (a message that is
     * HTML already is not wrapped again); a message that is the cause's description already is shown alone, once.
     */
    private static String withCause(String message, Throwable t) {
        if (t == null || describe(t).equals(message)) {
            return message;
        }
        return (message.regionMatches(true, 0, "<html>", 0, 6) ? message : "<html>" + message.replace("\n", "<br>")) + "<br>"
            + asHtml(describe(t));
    }

    public static void showWarning(String message) {
        showWarning(message, "Warning");
    }

    public static void showWarning(String message, String title) {
        LOG.warn(title + ": " + message);
        show(null, message, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(String message, String title) {
        show(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showInfo(Component owner, String message, String title) {
        show(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /** Information of the option-pane message type, on the screen of the index (-1 for the owner's). */
    public static void showInfo(Container owner, String message, String title, int messageType, int screenIndex) {
        show(owner, message, title, messageType);
    }

    public static Boolean showConfirm(String message, String title) {
        return showConfirm(null, message, title, null, false, -1);
    }

    public static Boolean showConfirm(Component owner, String message, String title) {
        return showConfirm(owner, message, title, null, false, -1);
    }

    public static Boolean showConfirm(String message, String title, Boolean allowCancel) {
        return showConfirm(null, message, title, null, allowCancel, -1);
    }

    public static Boolean showConfirm(Container owner, String message, String title, Object icon, Boolean allowCancel) {
        return showConfirm(owner, message, title, icon, allowCancel, -1);
    }

    /**
     * Asks a yes/no (or yes/no/cancel) question: TRUE for yes, FALSE for no, null for cancel or when
     * there is no display.
     */
    public static Boolean showConfirm(Component owner, String message, String title, Object icon, Boolean allowCancel,
                                      int screenIndex) {
        if (headless()) {
            LOG.info("Confirmation not shown (no display): " + message);
            return null;
        }
        int options = Boolean.TRUE.equals(allowCancel) ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION;
        int r = JOptionPane.showConfirmDialog(parentOr(owner), message, title, options);
        return r == JOptionPane.YES_OPTION ? Boolean.TRUE : r == JOptionPane.NO_OPTION ? Boolean.FALSE : null;
    }

    /**
     * Asks the user to choose between two options (confirm, decline): TRUE for the first, FALSE for
     * the second, null when the dialog is closed or there is no display.
     */
    public static Boolean showConfirm(String message, String title, Object[] options) {
        if (headless()) {
            LOG.info("Choice not shown (no display): " + message);
            return null;
        }
        int r = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options.length > 0 ? options[0] : null);
        return r == 0 ? Boolean.TRUE : r == 1 ? Boolean.FALSE : null;
    }

    public static String showInput(String message, String defaultText) {
        return showInput(null, message, defaultText, -1);
    }

    public static String showInput(Container owner, String message, String defaultText) {
        return showInput(owner, message, defaultText, -1);
    }

    /** Asks for a text; null when cancelled or when there is no display. */
    public static String showInput(Container owner, String message, String defaultText, int screenIndex) {
        if (headless()) {
            LOG.info("Input not asked (no display): " + message);
            return null;
        }
        return (String) JOptionPane.showInputDialog(parentOr(owner), message, "Input", JOptionPane.QUESTION_MESSAGE,
            null, null, defaultText);
    }

    public static String showPasswordPrompt(String message, String title, String echoChar) {
        return showPasswordPrompt(null, message, title, echoChar, -1);
    }

    public static String showPasswordPrompt(Container owner, String message, String title, String echoChar) {
        return showPasswordPrompt(owner, message, title, echoChar, -1);
    }

    /** Asks for a password, shown with the echo character; null when cancelled or without a display. */
    public static String showPasswordPrompt(Container owner, String message, String title, String echoChar,
                                            int screenIndex) {
        if (headless()) {
            LOG.info("Password not asked (no display): " + message);
            return null;
        }
        JPasswordField field = new JPasswordField(20);
        if (echoChar != null && !echoChar.isEmpty()) {
            field.setEchoChar(echoChar.charAt(0));
        }
        int r = JOptionPane.showConfirmDialog(parentOr(owner), new Object[]{message, field}, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        return r == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
    }

    /** Centers the window over the owner (or on the screen when there is no owner). */
    public static void centerComponent(Window window, Component owner) {
        if (owner != null && owner.isShowing()) {
            window.setLocationRelativeTo(owner);
            return;
        }
        if (headless()) {
            return;
        }
        GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        Rectangle b = screen.getDefaultConfiguration().getBounds();
        Dimension d = window.getSize();
        window.setLocation(b.x + (b.width - d.width) / 2, b.y + (b.height - d.height) / 2);
    }
}
