/*
 * Holds a project's runtime login screen settings as a mutable bean, filled from the project's
 * singleton login-properties resource. fromProjectResource turns that resource's XML into an
 * instance, and falls back to a default-valued instance when the resource is absent or cannot be
 * read. The label getters treat an empty stored string as "use the default" and return localized
 * bundle text in that case. Locale selector behavior lives in the nested LocaleSelectorMode enum,
 * which the deprecated boolean setter maps onto.
 */
package com.garvozo.factorypmi.application.model.properties;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

/**
 * Definition of some of the runtime login screen properties.
 */
public class LoginProps {

    /**
     * Key that fromProjectResource uses to look up the project's single login-properties resource.
     */
    public static final ResourceType RESOURCE_TYPE = VisionModule.LOGIN_PROPS_RESOURCE;

    private boolean autoLogin = false;
    private boolean adSsoEnabled = false;
    private String autoLoginUsername = "";
    private String autoLoginPassword = "";
    private String welcomeMessage = "";
    private String welcomeImage = "";
    /**
     * Empty label fields act as a sentinel: the matching getters return localized default text
     * instead, so storing "" restores the default label rather than blanking it.
     */
    private String unameText = "";
    private String passwordText = "";
    private String loginBtnText = "";
    private String idpLoginScreenPrompt = "";
    private String idpLoginScreenMessage = "";
    private boolean idpAutoRedirect = false;
    private LocaleSelectorMode localeSelectorMode = LocaleSelectorMode.Automatic;
    private AuthenticationStrategy authenticationStrategy = AuthenticationStrategy.CLASSIC;
    /**
     * The setters store these values unchecked, so any long, including zero or a negative number,
     * is kept as given.
     */
    private long authTokenInactivityTimeout = 10;
    private long authTokenTimeToLive = 0;

    public boolean isADSSOEnabled() {
        return adSsoEnabled;
    }

    public void setADSSOEnabled(boolean adSsoEnabled) {
        this.adSsoEnabled = adSsoEnabled;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public boolean isIdpAutoRedirect() {
        return idpAutoRedirect;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setIdpAutoRedirect(boolean idpAutoRedirect) {
        this.idpAutoRedirect = idpAutoRedirect;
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
        // Example: a stored "" yields the bundle text for words.username, while "User ID" is
        // returned unchanged; a stored null is returned as null, because "".equals(null) is false.
        // The other label getters below follow the same pattern.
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

    public String getIdpLoginScreenPrompt() {
        return "".equals(idpLoginScreenPrompt) ? BundleUtil.i18n("words.login.idp.continue") : idpLoginScreenPrompt;
    }

    public void setIdpLoginScreenPrompt(String idpLoginScreenPrompt) {
        this.idpLoginScreenPrompt = idpLoginScreenPrompt;
    }

    public String getIdpLoginScreenMessage() {
        return "".equals(idpLoginScreenMessage) ? BundleUtil.i18n("words.login.idp.browser.msg") : idpLoginScreenMessage;
    }

    public void setIdpLoginScreenMessage(String idpLoginScreenMessage) {
        this.idpLoginScreenMessage = idpLoginScreenMessage;
    }

    @Deprecated
    public void setShowLocaleSelector(boolean showLocaleSelector) {
        // True maps to Show and false to Automatic, never to Hide, so this boolean form cannot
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

    public void setLocaleSelectorMode(LocaleSelectorMode localeSelectorMode) {
        // There is no null check, so a null mode is stored and later returned as is.
        this.localeSelectorMode = localeSelectorMode;
    }

    public AuthenticationStrategy getAuthenticationStrategy() {
        return authenticationStrategy;
    }

    public void setAuthenticationStrategy(AuthenticationStrategy authenticationStrategy) {
        this.authenticationStrategy = authenticationStrategy;
    }

    public long getAuthTokenInactivityTimeout() {
        return authTokenInactivityTimeout;
    }

    public void setAuthTokenInactivityTimeout(long authTokenInactivityTimeout) {
        this.authTokenInactivityTimeout = authTokenInactivityTimeout;
    }

    public long getAuthTokenTimeToLive() {
        return authTokenTimeToLive;
    }

    public void setAuthTokenTimeToLive(long authTokenTimeToLive) {
        this.authTokenTimeToLive = authTokenTimeToLive;
    }

    /**
     * Represents how the locale selector dropdown on the login screen should be rendered.
     */
    public enum LocaleSelectorMode {
        Automatic,     // Scan supported translations for the project and determine whether the selector should be shown or not.
        Show,          // Always show the locale selector dropdown.
        Hide;          // Never show the locale selector dropdown.


        /**
         * Returns localized display text, so the string changes with the active locale; name()
         * gives the stable constant name.
         */
        @Override
        public String toString() {
            if (Automatic == this) {
                return BundleUtil.i18n("words.automatic");
            }
            if (Show == this) {
                return BundleUtil.i18n("words.show");
            }
            if (Hide == this) {
                return BundleUtil.i18n("words.hide");
            }

            // Should never happen.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Produces defaults whenever the project has no login-properties resource, so a project
     * without one still gets usable settings.
     */
    public static LoginProps fromProjectResource(CommonContext context, Project project, LoggerEx log) {
        return project.getSingletonResource(RESOURCE_TYPE)
            .map(r -> {
                try {
                    // A fresh deserializer is created from the context on each call, and the
                    // resource's raw data is parsed into a new instance.
                    return (LoginProps) XMLDeserializer.deserialize(context.createDeserializer(), r.getData(), log);
                } catch (SerializationException e) {
                    log.warnf("Error deserializing login properties for project %s", project.getName(), e);
                    // Returning null here makes Optional.map yield an empty result, so orElseGet
                    // supplies a default instance; a deserialization failure therefore logs a
                    // warning and then behaves like a missing resource, and this method does not
                    // return null.
                    return null;
                }
            }).orElseGet(LoginProps::new);
    }
}
