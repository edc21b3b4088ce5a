/*
 * Builds the classic login form once in the constructor and hands its parts out through getters,
 * so the caller can wire the login and auto-login buttons, read the fields and show the fail label
 * and busy indicator. refreshText sets every visible text; it runs at the end of construction and
 * again whenever the locale selector changes the language. The overridden setters pass enabled
 * state, font and foreground on to the child components. The touchscreen flag is read on each
 * press in a text field to decide whether the keypad opens.
 */
package com.garvozo.factorypmi.application.runtime.login;

import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.application.runtime.ClientContextImpl;
import com.garvozo.ignition.client.launch.IndeterminateIndicator;
import com.garvozo.ignition.client.util.gui.AntialiasButton;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.LocaleSelector;
import com.garvozo.vision.client.touchscreen.InternationalKeypadDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

import static com.garvozo.factorypmi.application.i18n.TranslationUtils._t;
import static com.garvozo.factorypmi.application.i18n.TranslationUtils.t;

/**
 * The classic login form: user name and password fields, the login button, a fail label, a busy
 * indicator, a language selector and, when the project has auto-login credentials, a button that
 * logs in with them. The client panel wires the buttons; this panel only holds and labels the
 * fields. The label and button texts come from the project's login properties when set. In
 * touchscreen mode, pressing a field opens the on-screen keypad.
 */
public class LoginPanel extends JPanel {
    /**
     * Source of the login properties and the localization manager; when null, no components are
     * made and every component field stays null.
     */
    private final ClientContextImpl context;

    private JLabel usernameLabel;
    private JLabel passwordLabel;
    private JLabel languageLabel;
    private JTextField username;
    private JPasswordField password;
    private AntialiasButton loginButton;
    private JButton autoLoginButton;
    private IdpLoginPanel.FailLabel failLabel;
    private IndeterminateIndicator loginIndicator;
    private LocaleSelector localeSelector;
    private boolean touchscreen = false;

    /**
     * With a null context (a subclass with a form of its own) nothing is built here.
     */
    public LoginPanel(ClientContextImpl context) {
        this.context = context;
        if (context != null) {
            initComponents();
            setOpaque(false);
        }
    }

    private void initComponents() {
        // Nothing is placed in column 0. Columns 1 and 2 are each capped at 125 pixels and are
        // spanned together by every field. Column 3 is a fixed 20 pixels and holds the 20 by 20
        // busy indicator beside the login button.
        setLayout(new MigLayout("center, gap 7px", "[][:125:125][:125:125][20px!]", "[][][][][][][]"));

        failLabel = new IdpLoginPanel.FailLabel();
        // Hidden until the caller shows a failed login.
        failLabel.setVisible(false);
        add(failLabel, "cell 1 0 2, growx, gaptop 10%");

        usernameLabel = new AntialiasLabel();
        add(usernameLabel, "cell 1 1 2, alignx left");
        username = new JTextField();
        username.setName("clientUsername");
        add(username, "cell 1 2 2, growx");

        passwordLabel = new AntialiasLabel();
        add(passwordLabel, "cell 1 3 2, alignx left, gapy 10px");
        password = new JPasswordField();
        password.setName("clientPassword");
        password.setEchoChar('\u2022');
        add(password, "cell 1 4 2, growx");

        loginButton = new AntialiasButton("");
        // Lets the button become a root pane's default button, so Enter can press it once the
        // caller registers it as one.
        loginButton.setDefaultCapable(true);
        loginButton.setName("clientLoginButton");
        add(loginButton, "cell 1 5 2, ax 50%, gaptop 14");

        loginIndicator = new IndeterminateIndicator(Color.GRAY);
        loginIndicator.setPreferredSize(new Dimension(20, 20));
        loginIndicator.setVisible(false);
        add(loginIndicator, "cell 3 5, aligny center");

        LoginProps props = context.getLoginProps();
        autoLoginButton = new JButton(_t("fpmi.LoginPanel.AutoLogin"));
        autoLoginButton.setName("clientAutoLoginButton");
        // Shown only when the login properties hold a non-blank auto-login user name; hidemode 3
        // on the next line frees its row when it is hidden.
        autoLoginButton.setVisible(props != null && StringUtils.isNotBlank(props.getAutoLoginUsername()));
        add(autoLoginButton, "cell 1 6 2, ax 50%, hidemode 3");

        languageLabel = new AntialiasLabel();
        // Redoes all texts when the user picks another language, so the form follows the selector
        // without being rebuilt.
        localeSelector = new LocaleSelector(context.getLocalizationManager()) {
            protected void onLocaleChanged() {
                LoginPanel.this.refreshText();
            }
        };
        // Hidden in Hide mode; otherwise shown when the mode is Show or more than one locale can
        // be chosen. Because && binds tighter than ||, the next line reads (props set and mode
        // Show) or size above 1. Show with one locale gives true, Hide with three locales gives
        // false, and null properties with one locale give false.
        boolean localeVisible = props == null || props.getLocaleSelectorMode() != LoginProps.LocaleSelectorMode.Hide;
        localeVisible &= props != null && props.getLocaleSelectorMode() == LoginProps.LocaleSelectorMode.Show
                || localeSelector.getModel().getSize() > 1;
        languageLabel.setVisible(localeVisible);
        localeSelector.setVisible(localeVisible);
        add(languageLabel, "cell 1 7 2, hidemode 3, alignx left, gapy 10px");
        add(localeSelector, "cell 1 8 2, hidemode 3, growx");

        // One listener serves both fields, and each press checks the touchscreen flag as it is at
        // that moment.
        MouseAdapter keypad = new TouchscreenMouseListener();
        username.addMouseListener(keypad);
        password.addMouseListener(keypad);

        refreshText();
    }

    /**
     * Sets the texts for the current locale; the login properties' texts, when set, replace the
     * default ones and are translated too.
     */
    protected void refreshText() {
        String unameText = _t("fpmi.LoginPanel.Username");
        String pwText = _t("fpmi.LoginPanel.Password");
        String loginText = _t("fpmi.LoginPanel.Login");
        LoginProps lp = context.getLoginProps();
        if (lp != null) {
            // defaultIfEmpty keeps the default for a null or empty property text, but a text of
            // only spaces replaces it.
            unameText = StringUtils.defaultIfEmpty(lp.getUnameText(), unameText);
            pwText = StringUtils.defaultIfEmpty(lp.getPasswordText(), pwText);
            loginText = StringUtils.defaultIfEmpty(lp.getLoginBtnText(), loginText);
        }
        // Each chosen text, whether the default or the property's, goes through t before it is
        // shown.
        usernameLabel.setText(t(unameText));
        passwordLabel.setText(t(pwText));
        loginButton.setText(t(loginText));
        languageLabel.setText(_t("words.language"));
        autoLoginButton.setText(_t("fpmi.LoginPanel.AutoLogin"));
        failLabel.refreshText();
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // The children are null while the JPanel constructor's look-and-feel setup calls setFont
        // and setForeground, before initComponents runs, and they stay null with a null context.
        // These overrides must skip them then.
        if (username != null) {
            username.setEnabled(b);
            password.setEnabled(b);
            loginButton.setEnabled(b);
            autoLoginButton.setEnabled(b);
        }
    }

    @Override
    public void setFont(Font f) {
        super.setFont(f);
        if (username != null) {
            usernameLabel.setFont(f);
            passwordLabel.setFont(f);
            languageLabel.setFont(f);
            // Only the labels and the login button follow the panel's font; the fields, the
            // auto-login button and the locale selector keep their own.
            loginButton.setFont(f);
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (username != null) {
            usernameLabel.setForeground(fg);
            passwordLabel.setForeground(fg);
            languageLabel.setForeground(fg);
        }
    }

    /**
     * Null, like every other component getter, when the panel was built with a null context.
     */
    public JButton getLoginButton() {
        return loginButton;
    }

    public JButton getAutoLoginButton() {
        return autoLoginButton;
    }

    public JTextField getUsername() {
        return username;
    }

    public JPasswordField getPassword() {
        return password;
    }

    public IdpLoginPanel.FailLabel getFailLabel() {
        return failLabel;
    }

    public IndeterminateIndicator getLoginIndicator() {
        return loginIndicator;
    }

    public boolean isTouchscreen() {
        return touchscreen;
    }

    public void setTouchscreen(boolean touchscreen) {
        // Takes effect on the next press; no listener has to be added or removed.
        this.touchscreen = touchscreen;
    }

    /**
     * On a touchscreen, replaces the pressed field's text by what the on-screen keypad returns,
     * masked for the password field; a cancelled keypad leaves the text as it was.
     */
    protected class TouchscreenMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            // A disabled panel opens no keypad, so the form cannot be edited this way while it is
            // locked.
            if (isTouchscreen() && isEnabled()) {
                // The cast holds because this class adds the listener only to the user name and
                // password fields.
                JTextComponent comp = (JTextComponent) e.getSource();
                // The field's current text seeds the keypad, and the last argument masks the typed
                // characters when the pressed field is the password field.
                String text = InternationalKeypadDialog.showAlphaNumericDialog(LoginPanel.this, comp.getText(), 20,
                        comp instanceof JPasswordField);
                // a cancelled keypad (null) keeps the field's text
                if (text != null) {
                    comp.setText(text);
                }
            }
        }
    }
}
