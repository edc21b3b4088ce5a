/*
 * Edits a project's LoginProps in a two-column MigLayout form. The constructor builds and places
 * the controls, registers each editable one for change notice, and links the auto-login credential
 * fields to their checkbox. initProps keeps the given LoginProps and copies its values into the
 * controls. commit writes the controls back into that same object. It stores label texts that
 * still equal their localized default as the empty string, so they keep following the locale.
 * initProps must run before commit, because commit writes into the object that initProps saved.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.ImageChooserField;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Designer panel that edits the project's login settings (LoginProps): how users authenticate, the
 * login screen's texts and image, automatic login and the lifetime of authentication tokens.
 */
public class ClientLoginPropsPanel extends AbstractPropertyEditorPanel {

    /**
     * Offers every AuthenticationStrategy constant, in declaration order. commit casts the
     * selected item back to the enum.
     */
    private JComboBox<AuthenticationStrategy> authenticationStrategy;
    private JCheckBox adSsoEnabled;

    private JTextField welcomeMessage;
    private ImageChooserField welcomeImage;
    private JTextField unameText;
    private JTextField passwordText;
    private JTextField loginBtnText;
    private JComboBox<LoginProps.LocaleSelectorMode> localeSelectorMode;

    private JTextField idpLoginScreenPrompt;
    private JTextField idpLoginScreenMessage;
    private JCheckBox idpAutoRedirect;

    private JCheckBox autoLogin;
    private JTextField autoLoginUsername;
    private JPasswordField autoLoginPassword;

    /**
     * Both spinners count minutes and hold Long values. commit reads them through
     * Number.longValue.
     */
    private JSpinner authTokenInactivityTimeout;
    private JSpinner authTokenTimeToLive;

    /**
     * Set by initProps and written back in place by commit, so settings this panel doesn't show
     * are kept.
     */
    private LoginProps props;

    public ClientLoginPropsPanel() {
        // "ins 0" drops the panel's outer insets. The first column is fixed at 2px. Each "skip"
        // moves a control past it into the growing second column. Headers use "spanx 2" and so
        // start at the far left, while everything else is indented by that narrow column.
        super(new MigLayout("ins 0", "[2px!][grow]"));
        // Must come first: the listenTo calls below pass the fields, and they stay null until
        // initComponents creates them.
        initComponents();

        listenTo(new JComboBox[]{authenticationStrategy, localeSelectorMode});
        listenTo(new AbstractButton[]{adSsoEnabled, idpAutoRedirect, autoLogin});
        listenTo(new JTextComponent[]{welcomeMessage, unameText, passwordText, loginBtnText,
            idpLoginScreenPrompt, idpLoginScreenMessage, autoLoginUsername, autoLoginPassword});
        listenTo(new JSpinner[]{authTokenInactivityTimeout, authTokenTimeToLive});
        // ImageChooserField is not a JTextComponent, so it is watched through its "path" property
        // instead of the text-component registration above.
        welcomeImage.addPropertyChangeListener("path", getListener());

        // The credentials are only used for automatic login, so they follow its box.
        autoLoginUsername.setEnabled(false);
        // They start disabled to match the unchecked box. initProps sets their enabled state again
        // from the stored flag.
        autoLoginPassword.setEnabled(false);
        autoLogin.addItemListener(new EnablerItemListener(false, new JComponent[]{autoLoginUsername, autoLoginPassword}));
    }

    private void initComponents() {
        // A non-editable combo over fixed enum values, so the selection is always one of them or
        // nothing.
        authenticationStrategy = new JComboBox<>(AuthenticationStrategy.values());
        authenticationStrategy.setName("prop-client-login-auth-strategy-dropdown");
        adSsoEnabled = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.ADSSO"));
        adSsoEnabled.setName("prop-client-login-adsso-chk");

        // The numbers are preferred widths in columns. Fields added with "growx" still stretch to
        // the width of the second column.
        welcomeMessage = new JTextField(30);
        welcomeMessage.setName("prop-client-login-welcome-textfield");
        welcomeImage = new ImageChooserField();
        welcomeImage.setName("prop-client-login-image-textfield");
        unameText = new JTextField(20);
        unameText.setName("prop-client-login-username-label-textfield");
        passwordText = new JTextField(20);
        passwordText.setName("prop-client-login-password-label-textfield");
        loginBtnText = new JTextField(20);
        loginBtnText.setName("prop-client-login-button-label-textfield");
        localeSelectorMode = new JComboBox<>(LoginProps.LocaleSelectorMode.values());
        localeSelectorMode.setName("prop-client-login-locale-selector-dropdown");

        idpLoginScreenPrompt = new JTextField(30);
        idpLoginScreenPrompt.setName("prop-client-login-idp-prompt-textfield");
        idpLoginScreenMessage = new JTextField(30);
        idpLoginScreenMessage.setName("prop-client-login-idp-message-textfield");
        idpAutoRedirect = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.IdpAutoRedirect"));
        idpAutoRedirect.setName("prop-client-login-idp-redirect-chk");

        autoLogin = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.AutoLogin"));
        autoLogin.setName("prop-client-login-autologin-chk");
        autoLoginUsername = new JTextField(20);
        autoLoginUsername.setName("prop-client-login-autologin-username-textfield");
        autoLoginPassword = new JPasswordField(20);
        autoLoginPassword.setName("prop-client-login-autologin-password-textfield");

        // Token lifetimes are in minutes; 0 means the token never expires.
        authTokenInactivityTimeout = new JSpinner(new SpinnerNumberModel(Long.valueOf(10), Long.valueOf(0), Long.valueOf(Integer.MAX_VALUE), Long.valueOf(1)));
        // Value, minimum, maximum and step are all Long, so the spinner produces Long values. The
        // ranges run from 0 to Integer.MAX_VALUE minutes. Inactivity starts at 10 and time-to-live
        // at 0, which means no expiry.
        authTokenInactivityTimeout.setName("prop-client-login-token-inactivity-spinner");
        authTokenTimeToLive = new JSpinner(new SpinnerNumberModel(Long.valueOf(0), Long.valueOf(0), Long.valueOf(Integer.MAX_VALUE), Long.valueOf(1)));
        authTokenTimeToLive.setName("prop-client-login-token-ttl-spinner");

        // "wrap r" ends a row with a related gap and "wrap u" ends a section with an unrelated
        // gap. "wrap 1" leaves only 1px, which keeps a label close to the row after it. "split 2"
        // puts a label and its control in one cell of the second column.
        add(HeaderLabel.forKey("fpmi.ProjectProps.Client.Login.Authentication"), "spanx 2, wrap r");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.AuthStrategy")), "skip, split 2");
        add(authenticationStrategy, "wrap r");
        add(adSsoEnabled, "skip, wrap u");

        add(HeaderLabel.forKey("fpmi.ProjectProps.Client.Login.Screen"), "spanx 2, wrap r");
        // Wide fields get their label on a row of its own above them, so the field can take the
        // full column width with "growx".
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.WelcomeMessage")), "skip, wrap 1");
        add(welcomeMessage, "skip, growx, wrap r");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.WelcomeImage")), "skip, wrap 1");
        add(welcomeImage, "skip, growx, wrap r");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.UsernameLabel")), "skip, split 2");
        add(unameText, "wrap 1");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.PasswordLabel")), "skip, split 2");
        add(passwordText, "wrap 1");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.ButtonLabel")), "skip, split 2");
        add(loginBtnText, "wrap r");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.LocaleSelector")), "skip, split 2");
        add(localeSelectorMode, "wrap u");

        add(HeaderLabel.forKey("fpmi.ProjectProps.Client.Login.IdentityProvider"), "spanx 2, wrap r");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.IdpPrompt")), "skip, wrap 1");
        add(idpLoginScreenPrompt, "skip, growx, wrap r");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.IdpMessage")), "skip, wrap 1");
        add(idpLoginScreenMessage, "skip, growx, wrap r");
        add(idpAutoRedirect, "skip, wrap u");

        add(HeaderLabel.forKey("fpmi.ProjectProps.Client.Login.AutoLoginHeader"), "spanx 2, wrap r");
        add(autoLogin, "skip, wrap r");
        add(new JLabel(BundleUtil.i18n("words.username")), "skip, split 2");
        add(autoLoginUsername, "wrap 1");
        add(new JLabel(BundleUtil.i18n("words.password")), "skip, split 2");
        add(autoLoginPassword, "wrap u");

        add(HeaderLabel.forKey("fpmi.ProjectProps.Client.Login.Tokens"), "spanx 2, wrap r");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.TokenInactivity")), "skip, split 2");
        // "wmin 85" gives the spinners a minimum width of 85 pixels, whatever their preferred size
        // is.
        add(authTokenInactivityTimeout, "wmin 85, wrap 1");
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Login.TokenTimeToLive")), "skip, split 2");
        add(authTokenTimeToLive, "wmin 85");
    }

    /**
     * A null argument edits a fresh LoginProps (no saved settings); any other object must be a
     * LoginProps.
     */
    public void initProps(Object o) {
        // Any non-null argument of another type throws ClassCastException here. For null, the new
        // LoginProps becomes the object that commit will fill.
        props = o == null ? new LoginProps() : (LoginProps) o;

        authenticationStrategy.setSelectedItem(props.getAuthenticationStrategy());
        adSsoEnabled.setSelected(props.isADSSOEnabled());

        welcomeMessage.setText(props.getWelcomeMessage());
        // The image is handled as a path string, which commit reads back with getPath.
        welcomeImage.setPath(props.getWelcomeImage());
        // The label getters answer the localized default while nothing is stored; commit turns
        // an unchanged default back into "nothing stored".
        unameText.setText(props.getUnameText());
        passwordText.setText(props.getPasswordText());
        loginBtnText.setText(props.getLoginBtnText());
        localeSelectorMode.setSelectedItem(props.getLocaleSelectorMode());

        idpLoginScreenPrompt.setText(props.getIdpLoginScreenPrompt());
        idpLoginScreenMessage.setText(props.getIdpLoginScreenMessage());
        idpAutoRedirect.setSelected(props.isIdpAutoRedirect());

        autoLogin.setSelected(props.isAutoLogin());
        autoLoginUsername.setText(props.getAutoLoginUsername());
        // The password is shown masked. commit reads it back through getPassword.
        autoLoginPassword.setText(props.getAutoLoginPassword());
        // Set directly instead of through the item listener. setSelected only fires an item event
        // when the box's state actually changes, so the fields would not be updated if initProps
        // left the box as it was.
        autoLoginUsername.setEnabled(props.isAutoLogin());
        autoLoginPassword.setEnabled(props.isAutoLogin());

        authTokenInactivityTimeout.setValue(props.getAuthTokenInactivityTimeout());
        authTokenTimeToLive.setValue(props.getAuthTokenTimeToLive());
    }

    /**
     * Writes the controls into the LoginProps given to initProps and returns it.
     */
    public Object commit() {
        // The cast is safe because the combo only holds AuthenticationStrategy constants. If
        // nothing is selected, null is stored.
        props.setAuthenticationStrategy((AuthenticationStrategy) authenticationStrategy.getSelectedItem());
        props.setADSSOEnabled(adSsoEnabled.isSelected());

        props.setWelcomeMessage(welcomeMessage.getText());
        props.setWelcomeImage(welcomeImage.getPath());
        // If the field still shows exactly the localized text for "words.username", "" is stored
        // and the label keeps following the locale. Any other text is stored as typed. The
        // comparison is exact and case-sensitive, so an added space or a case change counts as
        // custom text.
        props.setUnameText(unlessDefault(unameText.getText(), "words.username"));
        props.setPasswordText(unlessDefault(passwordText.getText(), "words.password"));
        props.setLoginBtnText(unlessDefault(loginBtnText.getText(), "words.login"));
        props.setLocaleSelectorMode((LoginProps.LocaleSelectorMode) localeSelectorMode.getSelectedItem());

        // The identity-provider texts follow the same rule with their own keys. The welcome
        // message and the auto-login fields are stored exactly as typed.
        props.setIdpLoginScreenPrompt(unlessDefault(idpLoginScreenPrompt.getText(), "words.login.idp.continue"));
        props.setIdpLoginScreenMessage(unlessDefault(idpLoginScreenMessage.getText(), "words.login.idp.browser.msg"));
        props.setIdpAutoRedirect(idpAutoRedirect.isSelected());

        props.setAutoLogin(autoLogin.isSelected());
        // The credentials are written even when auto login is off and the fields are disabled.
        // Clearing the box therefore does not erase them.
        props.setAutoLoginUsername(autoLoginUsername.getText());
        // getPassword returns a char array, which is turned into the String that LoginProps
        // stores.
        props.setAutoLoginPassword(new String(autoLoginPassword.getPassword()));

        // Read through Number, not cast to Long, so any numeric value the spinner model holds
        // converts cleanly to long.
        props.setAuthTokenInactivityTimeout(((Number) authTokenInactivityTimeout.getValue()).longValue());
        props.setAuthTokenTimeToLive(((Number) authTokenTimeToLive.getValue()).longValue());
        // Returns the same instance initProps kept, so the caller's object has been changed in
        // place.
        return props;
    }

    /**
     * The empty string (the LoginProps marker for "use the localized default") when the text is
     * that default, else the text.
     */
    private static String unlessDefault(String text, String defaultKey) {
        // The default is looked up in the current locale at commit time. A label stored as "" is
        // shown as its default by initProps, comes back unchanged, and is stored as "" again. That
        // round trip keeps a locale-following label from being frozen into one language's text.
        return text.equals(BundleUtil.i18n(defaultKey)) ? "" : text;
    }

    /**
     * Reports the panel as always ready to commit; no field is checked beforehand.
     */
    public boolean dryCommit() {
        return true;
    }

    public String getCategory() {
        return "vision.login";
    }

    public Icon getIcon() {
        return null;
    }

    /**
     * Ties the panel to the resource type that LoginProps itself declares.
     */
    public ResourceType getResourceType() {
        return LoginProps.RESOURCE_TYPE;
    }

    /**
     * The gateway reads the login settings for its login page as well as the clients, so the
     * resource goes to both, as the general and launch settings do.
     */
    public int getResourceScope() {
        return 5;
    }

    public String getTitleKey() {
        // A bundle key, like the other texts this panel uses, not display text.
        return "fpmi.ProjectProps.Client.Login.Title";
    }
}
