/*
 * Holds a project's login screen settings: auto-login credentials, screen text, identity provider
 * prompts, locale selector mode, authentication strategy and token timeouts. fromProjectResource
 * builds an instance by deserializing the project's singleton login-properties resource. It falls
 * back to a default instance when that resource is missing, has no bytes or fails to deserialize.
 * The five label getters substitute a localized string from BundleUtil whenever the stored value
 * is the empty string, so the empty default means the standard wording. Fields are plain mutable
 * state with no synchronization.
 */
package com.garvozo.factorypmi.application.model.properties;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

public class LoginProps {
    /**
     * Ties this class to the resource type that fromProjectResource looks up as a singleton.
     */
    public static final ResourceType RESOURCE_TYPE = VisionModule.LOGIN_PROPS_RESOURCE;

    private boolean autoLogin = false;

    // Active Directory Single Sign On
    private boolean adSsoEnabled = false;
    private String autoLoginUsername = "";
    private String autoLoginPassword = "";
    private String welcomeMessage = "";
    private String welcomeImage = "";
    /**
     * An empty string here makes getUnameText return the localized default; passwordText,
     * loginBtnText and the two idp text fields follow the same rule, while autoLoginUsername,
     * autoLoginPassword, welcomeMessage and welcomeImage are returned exactly as stored.
     */
    private String unameText = "";
    private String passwordText = "";
    private String loginBtnText = "";

    private String idpLoginScreenPrompt = "";
    private String idpLoginScreenMessage = "";
    private boolean idpAutoRedirect = false;

    /**
     * Automatic by default; setShowLocaleSelector can only choose Show or Automatic, so Hide is
     * reachable only through setLocaleSelectorMode.
     */
    private LocaleSelectorMode localeSelectorMode = LocaleSelectorMode.Automatic;
    private AuthenticationStrategy authenticationStrategy = AuthenticationStrategy.CLASSIC;

    /**
     * Defaults are 10 for inactivity and 0 for time to live; the setters store any long without a
     * range check.
     */
    private long authTokenInactivityTimeout = 10;
    private long authTokenTimeToLive = 0;

    public LoginProps() {
    }

    public boolean isADSSOEnabled() {
        return adSsoEnabled;
    }

    public void setADSSOEnabled(boolean ssoEnabled) {
        this.adSsoEnabled = ssoEnabled;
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
        // Only the exact empty string triggers the default, as in setUnameText("") giving the
        // words.username text; a null stored through the setter is returned as null because
        // "".equals(null) is false.
        return "".equals(unameText) ?
                    BundleUtil.i18n("words.username") :
                    unameText;
    }

    public void setUnameText(String unameText) {
        this.unameText = unameText;
    }

    public String getPasswordText() {
        return "".equals(passwordText) ?
                    BundleUtil.i18n("words.password") :
                    passwordText;
    }

    public void setPasswordText(String passwordText) {
        this.passwordText = passwordText;
    }

    public String getLoginBtnText() {
        return "".equals(loginBtnText) ?
                    BundleUtil.i18n("words.login") :
                    loginBtnText;
    }

    public void setLoginBtnText(String loginBtnText) {
        this.loginBtnText = loginBtnText;
    }

    public String getIdpLoginScreenPrompt() {
        return "".equals(idpLoginScreenPrompt) ?
                    BundleUtil.i18n("words.login.idp.continue") :
                    idpLoginScreenPrompt;
    }

    public void setIdpLoginScreenPrompt(String idpLoginScreenPrompt) {
        this.idpLoginScreenPrompt = idpLoginScreenPrompt;
    }

    public String getIdpLoginScreenMessage() {
        return "".equals(idpLoginScreenMessage) ?
                    BundleUtil.i18n("words.login.idp.browser.msg") :
                    idpLoginScreenMessage;
    }

    public void setIdpLoginScreenMessage(String idpLoginScreenMessage) {
        this.idpLoginScreenMessage = idpLoginScreenMessage;
    }

    /** @deprecated Use {@link #setLocaleSelectorMode(LocaleSelectorMode)} instead. */
    @Deprecated
    public void setShowLocaleSelector(boolean showLocaleSelector) {
        // Passing false selects Automatic rather than Hide, so a Hide mode set earlier is
        // overwritten with Automatic.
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
        this.localeSelectorMode = localeSelectorMode;
    }

    public enum LocaleSelectorMode {
        Automatic,
        Show,
        Hide;

        @Override
        public String toString() {
            // Each constant maps to its own bundle key, giving a localized label for display; the
            // final else is only reached by a constant not listed above.
            if (Automatic == this) {
                return BundleUtil.i18n("words.automatic");
            } else if (Show == this) {
                return BundleUtil.i18n("words.show");
            } else if (Hide == this) {
                return BundleUtil.i18n("words.hide");
            } else {
                throw new IllegalArgumentException();
            }
        }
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

    public void setAuthTokenInactivityTimeout(long timeoutMinutes) {
        this.authTokenInactivityTimeout = timeoutMinutes;
    }

    public long getAuthTokenTimeToLive() {
        return authTokenTimeToLive;
    }

    public void setAuthTokenTimeToLive(long timeoutMinutes) {
        this.authTokenTimeToLive = timeoutMinutes;
    }

    public static LoginProps fromProjectResource(CommonContext context, ResourceCollection project, LoggerEx log) {
        // getSingletonResource yields an Optional; flatMap drops a resource with no data and
        // filter drops data without bytes, so both cases fall through to orElseGet.
        return project.getSingletonResource(RESOURCE_TYPE)
                .flatMap(Resource::getData)
                .filter(ImmutableBytes::hasBytes)
                .map(data -> {
                    try {
                        return (LoginProps) XMLDeserializer.deserialize(context.createDeserializer(), data.getBytes(), log);
                    } catch (SerializationException e) {
                        log.warnf("Error deserializing login properties for project %s", project.getName(), e);
                        // Returning null from map makes the Optional empty, so a failed parse also
                        // ends in orElseGet and yields a default LoginProps after the warning is
                        // logged.
                        return null;
                    }
                })
                .orElseGet(LoginProps::new);
    }
}
