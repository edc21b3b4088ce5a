/*
 * Holds the login screen settings for a project as a mutable bean that is stored as a resource of
 * RESOURCE_TYPE. Plain fields keep exactly what was set. The three label getters swap an empty
 * stored text for a localized default word from BundleUtil. The deprecated boolean setter and
 * setLocaleSelectorMode both write the same localeSelectorMode field, so whichever is called last
 * wins.
 */
package com.garvozo.factorypmi.application.model.properties;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.project.resource.ResourceType;

public class LoginProps {

    /**
     * Reuses the login-properties type defined in VisionModule, so both names refer to the same
     * instance.
     */
    public static final ResourceType RESOURCE_TYPE = VisionModule.LOGIN_PROPS_RESOURCE;

    private boolean autoLogin = false;
    private boolean adSsoEnabled = false;
    private String autoLoginUsername = "";
    private String autoLoginPassword = "";
    private String welcomeMessage = "";
    private String welcomeImage = "";
    /**
     * An empty string here means "use the localized default". The stored value stays empty, and
     * only the getter resolves it.
     */
    private String unameText = "";
    private String passwordText = "";
    private String loginBtnText = "";
    /**
     * New instances start in Automatic, which is also what the deprecated setter maps false to.
     */
    private LocaleSelectorMode localeSelectorMode = LocaleSelectorMode.Automatic;
    private AuthenticationStrategy authenticationStrategy = AuthenticationStrategy.CLASSIC;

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
        // Only an exact empty string triggers the fallback. For example, "" returns
        // BundleUtil.i18n("words.username"), while "Operator" is returned unchanged. A null field
        // is returned as null, because "".equals(null) is false.
        return "".equals(unameText) ? BundleUtil.i18n("words.username") : unameText;
    }

    public void setUnameText(String unameText) {
        this.unameText = unameText;
    }

    public String getPasswordText() {
        return "".equals(passwordText) ? BundleUtil.i18n("words.password") : passwordText;
    }

    public void setPasswordText(String passwordText) {
        this.passwordText = passwordText;
    }

    public String getLoginBtnText() {
        return "".equals(loginBtnText) ? BundleUtil.i18n("words.login") : loginBtnText;
    }

    public void setLoginBtnText(String loginBtnText) {
        this.loginBtnText = loginBtnText;
    }

    /**
     * @deprecated Use {@link #setLocaleSelectorMode(com.garvozo.factorypmi.application.model.properties.LoginProps.LocaleSelectorMode)} instead.
     */
    @Deprecated
    public void setShowLocaleSelector(boolean showLocaleSelector) {
        // True maps to Show and false to Automatic, never Hide, so the old boolean setting cannot
        // express Hide.
        if (showLocaleSelector) {
            localeSelectorMode = LocaleSelectorMode.Show;
        } else {
            localeSelectorMode = LocaleSelectorMode.Automatic;
        }
    }

    public LocaleSelectorMode getLocaleSelectorMode() {
        return localeSelectorMode;
    }

    /**
     * No null check is made, so a null passed here is returned by getLocaleSelectorMode.
     */
    public void setLocaleSelectorMode(LocaleSelectorMode selectorMode) {
        this.localeSelectorMode = selectorMode;
    }


    public AuthenticationStrategy getAuthenticationStrategy() {
        return authenticationStrategy;
    }

    public void setAuthenticationStrategy(AuthenticationStrategy strategy) {
        this.authenticationStrategy = strategy;
    }


    public enum LocaleSelectorMode {
        Automatic,
        Show,
        Hide;

        @Override
        public String toString() {
            String returnVal;

            // Returns a localized word for display rather than the constant's name, so the text
            // varies with locale while name() stays fixed.
            if (Automatic == this) {
                returnVal = BundleUtil.i18n("words.automatic");
            } else if (Show == this) {
                returnVal = BundleUtil.i18n("words.show");
            } else if (Hide == this) {
                returnVal = BundleUtil.i18n("words.hide");
            } else {
                // Each of the three constants has a branch, so a constant added later without its
                // own branch would make toString throw here.
                throw new IllegalArgumentException(); //this will never happen
            }

            return returnVal;
        }
    }


}
