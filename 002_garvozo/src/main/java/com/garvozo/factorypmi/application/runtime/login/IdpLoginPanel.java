/*
 * Builds the login screen for identity-provider sign-in. It lays out a MigLayout grid holding a
 * hidden failure label, an optional language selector, a prompt, a wrapped message, a login button
 * and a hidden busy indicator, and it checks no credentials itself. Callers reach the button, fail
 * label and indicator through the getters to wire up the login action and to show progress or
 * failure. refreshText sets all the displayed text, preferring login-property overrides to
 * translated defaults. It runs at the end of initComponents and again whenever the locale selector
 * reports a change. The font and foreground overrides pass panel styling down to the child widgets
 * once those widgets exist.
 */
package com.garvozo.factorypmi.application.runtime.login;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.application.runtime.ClientContextImpl;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.launch.IndeterminateIndicator;
import com.garvozo.ignition.client.util.gui.AntialiasButton;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.LocaleSelector;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.vision.client.touchscreen.InternationalKeypadDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.KeyFrames;
import org.jdesktop.animation.timing.interpolation.KeyTimes;
import org.jdesktop.animation.timing.interpolation.KeyValues;
import org.jdesktop.animation.timing.interpolation.PropertySetter;
import org.jspecify.annotations.NonNull;

import static com.garvozo.factorypmi.application.i18n.TranslationUtils._t;
import static com.garvozo.factorypmi.application.i18n.TranslationUtils.t;

/**
 * Login panel for identity provider authentication.
 * This panel does not perform verification of the auth credentials; it shows a prompt,
 * a message and a login button.
 */
public class IdpLoginPanel extends LoginPanel {
    /**
     * Centers the text and lets long messages wrap on word boundaries; %s receives text that has
     * already been translated.
     */
    private static final String HTML_WRAP_FORMAT = "<html><body style=\"text-align: center; " +
            " text-justify: inter-word;\">%s</body></html>";
    /**
     * Supplies the localization manager and login properties; it is assigned before initComponents
     * because both the locale selector and refreshText read it.
     */
    private final ClientContextImpl context;
    private AntialiasButton loginButton;
    private JLabel languageLabel;
    private LocaleSelector localeSelector;
    private IndeterminateIndicator loginIndicator;
    private FailLabel failLabel;

    /**
     * Prompt and message labels: initComponents gives them starting text, but the refreshText call
     * at its end replaces that text with the property-overridden, HTML-wrapped versions.
     */
    JLabel loginMsg1 = new JLabel();
    JLabel loginMsg2 = new JLabel();

    public IdpLoginPanel(@NonNull ClientContextImpl context) {
        super(null);
        this.context = context;
        // initComponents must run before the setFont and setForeground calls below, because their
        // overrides reach the children only once languageLabel is non-null.
        initComponents();
        setOpaque(false);
        setBackground(Color.WHITE);
        setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
        setForeground(TypeUtilities.toColor("#2E2E2E"));
    }

   private void initComponents() {
       // Four columns: nothing is placed in column 0, columns 1 and 2 (each at most 125px) hold
       // the spanned content, and column 3 is a fixed 20px slot for the busy indicator. Rows
       // beyond the four declared take default constraints as the cells below reference them.
       setLayout(new MigLayout("center, gap 7px", "[][:125:125][:125:125][20px!]", "[][][][]"));

       // Default button text; refreshText may later replace it with the configured button text.
       var loginText = TranslationUtils._t("words.login.idp");

       failLabel = new FailLabel();
       failLabel.setVisible(false);
       // Row 0, spanning both content columns; the 10% top gap is relative to the container size.
       add(failLabel, "cell 1 0 2, growx, gaptop 10%");

       Border dropdownBorder = new CompoundBorder(
               new LineBorder(Color.LIGHT_GRAY),
               new EmptyBorder(5, 3, 3, 2));

       // Changing the language re-runs the outer panel's refreshText, so every label picks up the
       // new translations.
       localeSelector = new LocaleSelector(context.getLocalizationManager()) {
           protected void onLocaleChanged() {
               IdpLoginPanel.this.refreshText();
           }
       };
       localeSelector.setBorder(dropdownBorder);

       languageLabel = new AntialiasLabel(BundleUtil.get().getString("words.language"));


       // Hide and Show force the result, and any other mode uses the automatic rule. In that rule
       // && binds tighter than ||, so the selector shows when any one of three conditions holds:
       // the selector offers more than one locale and the default language is not English; the
       // debug property is set; or more than one locale is available.
       LoginProps.LocaleSelectorMode localeSelectorMode = context.getLoginProps().getLocaleSelectorMode();
       boolean localeVisible;
       if (localeSelectorMode == LoginProps.LocaleSelectorMode.Hide) {
           localeVisible = false;
       } else if (localeSelectorMode == LoginProps.LocaleSelectorMode.Show) {
           localeVisible = true;
       } else {
           // Auto mode: show the selector if
           // more than one locale is offered and the default locale is not English...
           localeVisible = localeSelector.getModel().getSize() > 1 &&
                   !Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) ||
                   // ...or if WS debugging is on
                   (boolean) SystemProps.I18N_DEBUG_WS.getValue() ||
                   // ...or if more than one locale is available
                   context.getLocalizationManager().getAvailableLocales().size() > 1;
       }

       // The label and selector always share one visibility, and hidemode 3 makes the hidden pair
       // take no room in the grid.
       localeSelector.setVisible(localeVisible);
       languageLabel.setVisible(localeVisible);

       add(languageLabel, "cell 1 5 2, hidemode 3, alignx left, gapy 10px");
       add(localeSelector, "cell 1 6 2, hidemode 3, growx");

       loginMsg1.setFont(getFont().deriveFont(14f));
       loginMsg1.setText(_t("words.login.idp.continue"));
       add(loginMsg1, "cell 1 7 2, pushx, ax 50%, gapy 10px");

       loginMsg2.setText(String.format(HTML_WRAP_FORMAT, _t("words.login.idp.browser.msg")));
       add(loginMsg2, "cell 1 8 2, pushx, ax 50%, gapy 10px");

       Icon loginBtnIcon;
       // Edge editions get an opaque button painted with bundle colors for the normal, hover and
       // pressed states, each with a hex fallback, plus dark text. Other editions get a non-opaque
       // button with white text.
       if(PlatformEdition.isEdge()) {
           Color primaryBackground = BundleUtil.get().getColor("fpmi.LoginPanel.PrimaryButton.Background.Edge", TypeUtilities.toColor("#78D175"));
           Color primaryHover = BundleUtil.get().getColor("fpmi.LoginPanel.PrimaryButton.Background.Hover.Edge", TypeUtilities.toColor("#64B261"));
           Color primaryActive = BundleUtil.get().getColor("fpmi.LoginPanel.PrimaryButton.Background.Active.Edge", TypeUtilities.toColor("#58A056"));
           loginBtnIcon = SvgIconUtil.getIcon("open-new-dark");
           loginButton = new AntialiasButton(loginText, primaryBackground, primaryHover, primaryActive);
           loginButton.setOpaque(true);
           loginButton.setForeground(TypeUtilities.toColor("#2E2E2E"));
       } else {
           loginBtnIcon = SvgIconUtil.getIcon("open-new-white");
           loginButton = new AntialiasButton(loginText);
           loginButton.setOpaque(false);
           loginButton.setForeground(Color.WHITE);
       }
       loginButton.setIcon(loginBtnIcon);
       // Puts the text left of the icon, so the icon trails the label.
       loginButton.setHorizontalTextPosition(SwingConstants.LEFT);
       // Allows the button to serve as a root pane's default button.
       loginButton.setDefaultCapable(true);
       loginButton.setName("clientLoginButton");

       add(loginButton, "cell 1 9 2, ax 50%, gaptop 14");

       // The two editions read different bundle keys but fall back to the same color.
       if(PlatformEdition.isEdge()) {
           loginIndicator = new IndeterminateIndicator(BundleUtil.get().getColor("fpmi.LoginPanel.Indicator.Color.Edge", TypeUtilities.toColor("#47A9E6")));
       } else {
           loginIndicator = new IndeterminateIndicator(BundleUtil.get().getColor("fpmi.LoginPanel.Indicator.Color", TypeUtilities.toColor("#47A9E6")));
       }
       loginIndicator.setPreferredSize(new Dimension(20, 20));
       loginIndicator.setVisible(false);
       // Column 3, row 7 puts the indicator beside the prompt, aligned to the bottom. It stays
       // hidden until a caller shows it through getLoginIndicator.
       add(loginIndicator, "cell 3 7, aligny bottom, gapbottom 4px");

       refreshText();
   }

    /**
     * Red failure message that flashes when shown: each setVisible(true) restarts a 1.5-second
     * color animation, and the border color follows the foreground.
     */
    public static class FailLabel extends AntialiasLabel {

        public static final String FAIL_MESSAGE = "fpmi.LoginPanel.LoginFailed";

        private final Animator animator;
        /**
         * Holds a translation key, not display text; refreshText translates it on each call.
         */
        private String message = FAIL_MESSAGE;

        FailLabel() {
            super(_t(FAIL_MESSAGE));
            setHorizontalAlignment(SwingConstants.CENTER);
            setForeground(Color.RED);
            setBackground(Color.WHITE);
            setOpaque(true);

            // Key times 0, 0.75 and 1 over 1500ms hold red text on white for the first 1125ms. The
            // colors then fade to dark gray on light gray during the last 375ms.
            PropertySetter fore = new PropertySetter(this, "foreground",
                    new KeyFrames(KeyValues.create(Color.RED, Color.RED, Color.DARK_GRAY),
                            new KeyTimes(0, 0.75f, 1)));

            PropertySetter back = new PropertySetter(this, "background",
                    new KeyFrames(KeyValues.create(Color.WHITE, Color.WHITE, Color.LIGHT_GRAY),
                            new KeyTimes(0, 0.75f, 1)));

            animator = new Animator(1500);
            animator.addTarget(fore);
            animator.addTarget(back);
        }


        /**
         * Changes which key is shown and translates it at once, so the new message appears without
         * waiting for a locale change.
         */
        public void setMessageKey(String key) {
            this.message = key;
            refreshText();
        }

        public void refreshText() {
            setText(_t(message));
        }

        @Override
        public void setVisible(boolean b) {
            super.setVisible(b);

            if (b) {
                // Stopping first makes a repeated show restart from the red frame rather than
                // continue a fade already in progress.
                if (animator.isRunning()) {
                    animator.stop();
                }

                animator.start();
            }
        }

        /**
         * Instance initializers run right after the superclass constructor, so this value is set
         * before the constructor body's first setForeground call uses it.
         */
        Border empty = new EmptyBorder(2, 2, 2, 2);

        @Override
        public void setForeground(Color c) {
            super.setForeground(c);
            // Rebuilds the border on every color change, so as the animator drives the foreground,
            // the 1px outline fades together with the text.
            super.setBorder(new CompoundBorder(BorderFactory.createLineBorder(c), empty));
        }
    }

    /**
     * Each configurable string takes the login property when it is non-empty and otherwise the
     * translated default. The chosen string then goes through t before display, and the fail label
     * re-translates its own key.
     */
    protected void refreshText() {
        var title = _t("words.login.idp.continue");
        var text = _t("words.login.idp.browser.msg");
        var loginText = _t("words.login.idp");

        // Without a context, the translated defaults are used unchanged.
        if (context != null) {
            LoginProps lp = context.getLoginProps();
            loginText = StringUtils.defaultIfEmpty(lp.getLoginBtnText(), loginText);
            title = StringUtils.defaultIfEmpty(lp.getIdpLoginScreenPrompt(), title);
            text = StringUtils.defaultIfEmpty(lp.getIdpLoginScreenMessage(), text);
        }

        loginButton.setText(t(loginText));
        languageLabel.setText(_t("words.language"));

        // Makes long text wrap on word boundaries
        loginMsg1.setText(String.format(HTML_WRAP_FORMAT, t(title)));
        loginMsg2.setText(String.format(HTML_WRAP_FORMAT, t(text)));

        failLabel.refreshText();
    }

    @Override
    public void setEnabled(boolean b) {
        // Only the login button follows the enabled state; the locale selector is left as it is.
        super.setEnabled(b);
        loginButton.setEnabled(b);
    }
    @Override
    public void setFont(Font f) {
        super.setFont(f);
        // languageLabel is assigned inside initComponents, so this check skips the children for
        // any call made before it has been created.
        if (languageLabel != null) {
            languageLabel.setFont(f);
            // The fail label keeps the family and size but is forced to plain style.
            failLabel.setFont(f.deriveFont(Font.PLAIN));
            localeSelector.setFont(f);
            loginButton.setFont(f);
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (languageLabel != null) {
            languageLabel.setForeground(fg);
        }
    }

    @Override
    public JButton getLoginButton() {
        return loginButton;
    }


    /**
     * On touchscreens, a press opens the on-screen keypad seeded with the component's current text
     * and writes the result back, masking the input for password fields. It must be attached only
     * to text components, because the event source is cast to JTextComponent.
     */
    protected class TouchscreenMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            if (isTouchscreen()) {
                JTextComponent comp = (JTextComponent)e.getSource();
                String newString = InternationalKeypadDialog.showAlphaNumericDialog(
                        IdpLoginPanel.this, comp.getText(), 20, comp instanceof JPasswordField
                );
                comp.setText(newString);
            }
        }
    }

    /**
     * Showing this label with setVisible(true) replays its flash animation.
     */
    public FailLabel getFailLabel() {
        return failLabel;
    }

    public IndeterminateIndicator getLoginIndicator() {
        return loginIndicator;
    }
}
