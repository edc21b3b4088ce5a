/*
 * Holds a project's login-screen settings as a mutable bean and rebuilds them from the project's
 * singleton login resource. fromProjectResource feeds that resource's XML data through the
 * context's deserializer and returns a freshly constructed default instance instead of null. Text
 * getters substitute localized bundle strings whenever the stored value is empty, so an empty
 * string means "use the standard label" rather than "show nothing".
 */
package com.garvozo.factorypmi.application.model.properties;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import org.apache.log4j.Logger;

public class LoginProps {
    /**
     * Key that fromProjectResource uses to look up the project's single login-properties resource.
     */
    public static final ResourceType RESOURCE_TYPE = VisionModule.LOGIN_PROPS_RESOURCE;

    /**
     * These initial values are what callers see when fromProjectResource falls back to new
     * LoginProps().
     */
    private boolean autoLogin = false;
    private boolean adSsoEnabled = false;
    private String autoLoginUsername = "";
    private String autoLoginPassword = "";
    private String welcomeMessage = "";
    private String welcomeImage = "";
    /**
     * For this and the next four text fields, an empty string is a sentinel: the matching getter
     * returns a localized default in its place.
     */
    private String unameText = "";
    private String passwordText = "";
    private String loginBtnText = "";
    private String idpLoginScreenPrompt = "";
    private String idpLoginScreenMessage = "";
    /**
     * Starts as Automatic, which is also what the deprecated boolean setter writes for false.
     */
    private LocaleSelectorMode localeSelectorMode = LocaleSelectorMode.Automatic;
    private AuthenticationStrategy authenticationStrategy = AuthenticationStrategy.CLASSIC;

    public boolean isADSSOEnabled() {
        return adSsoEnabled;
    }

    public void setADSSOEnabled(boolean adSsoEnabled) {
        this.adSsoEnabled = adSsoEnabled;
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

    public void setAutoLoginUsername(String autoLoginUser) {
        this.autoLoginUsername = autoLoginUser;
    }

    public String getAutoLoginPassword() {
        return autoLoginPassword;
    }

    public void setAutoLoginPassword(String autoLoginPass) {
        this.autoLoginPassword = autoLoginPass;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public void setWelcomeMessage(String welcomeMsg) {
        this.welcomeMessage = welcomeMsg;
    }

    public String getWelcomeImage() {
        return welcomeImage;
    }

    public void setWelcomeImage(String welcomeImage) {
        this.welcomeImage = welcomeImage;
    }

    public String getUnameText() {

        // Writing the check as "".equals avoids a NullPointerException if a setter stored null; in
        // that case null is returned unchanged rather than replaced by the bundle label.
        if ("".equals(unameText)) {
            return BundleUtil.i18n("words.username");
        }

        return unameText;
    }

    public void setUnameText(String unameText) {
        this.unameText = unameText;
    }

    public String getPasswordText() {
        // Same rule as the username label: only an exact empty string triggers the localized
        // default.
        if ("".equals(passwordText)) {
            return BundleUtil.i18n("words.password");
        }

        return passwordText;
    }

    public void setPasswordText(String passwordText) {
        this.passwordText = passwordText;
    }

    public String getLoginBtnText() {
        if ("".equals(loginBtnText)) {
            return BundleUtil.i18n("words.login");
        }

        return loginBtnText;
    }

    public void setLoginBtnText(String loginBtnText) {
        this.loginBtnText = loginBtnText;
    }

    public String getIdpLoginScreenPrompt() {
        // The prompt and message here use their own bundle keys, so customizing the classic login
        // labels does not affect them.
        if ("".equals(idpLoginScreenPrompt)) {
            return BundleUtil.i18n("words.login.idp.continue");
        }

        return idpLoginScreenPrompt;
    }

    public void setIdpLoginScreenPrompt(String idpLoginScreenPrompt) {
        this.idpLoginScreenPrompt = idpLoginScreenPrompt;
    }

    public String getIdpLoginScreenMessage() {
        if ("".equals(idpLoginScreenMessage)) {
            return BundleUtil.i18n("words.login.idp.browser.msg");
        }

        return idpLoginScreenMessage;
    }

    public void setIdpLoginScreenMessage(String idpLoginScreenMessage) {
        this.idpLoginScreenMessage = idpLoginScreenMessage;
    }

    /**
     * Maps the legacy boolean onto the enum: true gives Show and false gives Automatic, so this
     * setter can never select Hide.
     */
    @Deprecated
    public void setShowLocaleSelector(boolean showLocaleSelector) {
        if (showLocaleSelector) {
            localeSelectorMode = LocaleSelectorMode.Show;
        }
        else {
            localeSelectorMode = LocaleSelectorMode.Automatic;
        }
    }

    public LocaleSelectorMode getLocaleSelectorMode() {
        return localeSelectorMode;
    }

    public void setLocaleSelectorMode(LocaleSelectorMode localeSelectorMode) {
        this.localeSelectorMode = localeSelectorMode;
    }

    public AuthenticationStrategy getAuthenticationStrategy() {
        return authenticationStrategy;
    }

    public void setAuthenticationStrategy(AuthenticationStrategy authenticationStrategy) {
        this.authenticationStrategy = authenticationStrategy;
    }


    /**
     * toString returns a localized label, so its text follows the current bundle locale; name()
     * still yields the fixed constant name.
     */
    public enum LocaleSelectorMode {
        Automatic, Show, Hide;

        @Override
        public String toString() {
            if (Automatic == this) {
                return BundleUtil.i18n("words.automatic");
            }
            else if (Show == this) {
                return BundleUtil.i18n("words.show");
            }
            else if (Hide == this) {
                return BundleUtil.i18n("words.hide");
            }
            else {
                throw new IllegalArgumentException();
            }
        }

    }


    /**
     * Returns the project's stored login settings, or a default instance when the resource is
     * absent, cannot be deserialized, or deserializes to null.
     */
    public static LoginProps fromProjectResource(CommonContext context, Project project, Logger log) {
        LoginProps loginProps = project.getSingletonResource(RESOURCE_TYPE)
            .map(r -> {
                try {
                    // The deserialized object is cast to LoginProps; a result of another type
                    // would throw ClassCastException, which the catch below does not handle.
                    return (LoginProps) XMLDeserializer.deserialize(context.createDeserializer(), r.getData(), log);
                } catch (SerializationException e) {
                    // Logging and returning null lets Optional.map yield an empty Optional, so a
                    // malformed resource ends in the same default path as a missing one.
                    log.warn(String.format("Error deserializing login properties for project %s", project.getName()), e);
                    return null;
                }
            })
            .orElse(null);

        // One check covers all three fallback cases: no resource, a failed parse, or a null
        // deserialization result.
        if (loginProps == null) {
            loginProps = new LoginProps();
        }

        return loginProps;
    }

}
