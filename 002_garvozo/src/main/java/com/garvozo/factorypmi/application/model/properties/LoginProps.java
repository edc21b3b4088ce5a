/*
 * Holds the login screen settings: auto-login credentials, single sign-on flag, welcome message
 * and image, label texts and how the locale selector behaves. The three label getters fall back to
 * localized words from the BundleUtil bundle whenever the stored text is the empty string, so the
 * empty default means "use the standard wording" rather than "show nothing".
 */
package com.garvozo.factorypmi.application.model.properties;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourceType;

public class LoginProps {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.vision", "login-properties");

    boolean autoLogin = false;
    boolean adSsoEnabled = false;
    String autoLoginUsername = "";
    String autoLoginPassword = "";
    String welcomeMessage = "";
    String welcomeImage = "";
    String unameText = "";
    String passwordText = "";
    String loginBtnText = "";
    String autoLoginBtnText = "";
    /**
     * Defaults to Automatic; setShowLocaleSelector and setLocaleSelectorMode both write this same
     * field.
     */
    LocaleSelectorMode localeSelectorMode = LocaleSelectorMode.Automatic;

    public boolean isADSSOEnabled() {
        return adSsoEnabled;
    }


    public void setADSSOEnabled(boolean enabled) {
        this.adSsoEnabled = enabled;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }


    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }


    public String getAutoLoginUsername() {
        return autoLoginUsername;
    }


    public void setAutoLoginUsername(String autoLoginUsername) {
        this.autoLoginUsername = autoLoginUsername;
    }


    public String getAutoLoginPassword() {
        return autoLoginPassword;
    }


    public void setAutoLoginPassword(String autoLoginPassword) {
        this.autoLoginPassword = autoLoginPassword;
    }


    public String getWelcomeMessage() {
        return welcomeMessage;
    }


    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }


    public String getWelcomeImage() {
        return welcomeImage;
    }


    public void setWelcomeImage(String welcomeImage) {
        this.welcomeImage = welcomeImage;
    }

    public String getUnameText() {
        // The fallback applies only to the empty string: a label set to null is returned as null,
        // and "Name" is returned as given.
        return "".equals(unameText) ? BundleUtil.get().getStringLenient("words.username") : unameText;
    }


    public void setUnameText(String unameText) {
        this.unameText = unameText;
    }


    public String getPasswordText() {
        return "".equals(passwordText) ? BundleUtil.get().getStringLenient("words.password") : passwordText;
    }


    public void setPasswordText(String passwordText) {
        this.passwordText = passwordText;
    }


    public String getLoginBtnText() {
        return "".equals(loginBtnText) ? BundleUtil.get().getStringLenient("words.login") : loginBtnText;
    }


    public void setLoginBtnText(String loginBtnText) {
        this.loginBtnText = loginBtnText;
    }


    /**
     * Maps true to Show and false to Automatic, so this setter never produces Hide; that value can
     * only be set through setLocaleSelectorMode.
     */
    @Deprecated
    public void setShowLocaleSelector(boolean showLocaleSelector) {
        if (showLocaleSelector) {
            this.localeSelectorMode = LocaleSelectorMode.Show;
        } else {
            this.localeSelectorMode = LocaleSelectorMode.Automatic;
        }
    }

    public LocaleSelectorMode getLocaleSelectorMode() {
        return localeSelectorMode;
    }

    public void setLocaleSelectorMode(LocaleSelectorMode localeSelectorMode) {
        this.localeSelectorMode = localeSelectorMode;
    }

    public enum LocaleSelectorMode {

        Automatic,
        Show,
        Hide;

        /**
         * Each constant displays as a localized word looked up from the bundle, so the text shown
         * depends on the current locale rather than on the constant's name.
         */
        @Override
        public String toString() {
            if (Automatic == this) {
                return BundleUtil.get().getStringLenient("words.automatic");
            } else if (Show == this) {
                return BundleUtil.get().getStringLenient("words.show");
            } else if (Hide == this) {
                return BundleUtil.get().getStringLenient("words.hide");
            } else {
                throw new IllegalArgumentException();
            }
        }

    }

}
