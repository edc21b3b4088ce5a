// Stand-in for the host platform: global props (common.project).
package com.garvozo.ignition.common.project;

import java.util.List;

/** A project's global settings: its user source, the roles a client user needs, its identity provider. */
public class GlobalProps implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** The singleton project resource holding the global props. */
    public static final com.garvozo.ignition.common.project.resource.ResourceType RESOURCE_TYPE =
        new com.garvozo.ignition.common.project.resource.ResourceType("ignition", "global-props");

    private String authProfileName;
    private String defaultDatasourceName;
    private String defaultTagProviderName = "default";
    private int tagPollRate = 250;
    private final java.util.Map<String, Boolean> permissionsEnabled = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, String> requiredClientRoles = new java.util.LinkedHashMap<>();
    private List<String> requiredRoles = List.of();
    private String idp;
    private boolean forceIdpAuth;

    public GlobalProps() {
    }

    /** Default props; with permissionsEnabled, every client permission starts enabled. */
    public GlobalProps(boolean permissionsEnabled) {
        this.defaultPermissionEnabled = permissionsEnabled;
    }

    private boolean defaultPermissionEnabled;

    public static GlobalProps newInstance() {
        return new GlobalProps(true);
    }

    public String getDefaultDatasourceName() {
        return defaultDatasourceName;
    }

    public void setDefaultDatasourceName(String defaultDatasourceName) {
        this.defaultDatasourceName = defaultDatasourceName;
    }

    public String getDefaultTagProviderName() {
        return defaultTagProviderName;
    }

    public void setDefaultTagProviderName(String defaultTagProviderName) {
        this.defaultTagProviderName = defaultTagProviderName;
    }

    /** The client tag poll rate, in milliseconds. */
    public int getTagPollRate() {
        return tagPollRate;
    }

    public void setTagPollRate(int tagPollRate) {
        this.tagPollRate = tagPollRate;
    }

    /** Whether the client permission (by id) is enabled. */
    public boolean isPermissionEnabled(String permissionId) {
        return permissionsEnabled.getOrDefault(permissionId, defaultPermissionEnabled);
    }

    public void setPermissionEnabled(String permissionId, boolean enabled) {
        permissionsEnabled.put(permissionId, enabled);
    }

    /** The roles (comma separated) a client permission requires, or null. */
    public String getRequiredClientRoles(String permissionId) {
        return requiredClientRoles.get(permissionId);
    }

    public void setRequiredClientRoles(String permissionId, String roles) {
        requiredClientRoles.put(permissionId, roles);
    }

    /** The enabled state of each client permission set (by id), as the props are serialized. */
    public java.util.Map<String, Boolean> getPermissionsEnabled() {
        return permissionsEnabled;
    }

    public void setPermissionsEnabled(java.util.Map<String, Boolean> enabled) {
        permissionsEnabled.clear();
        permissionsEnabled.putAll(enabled);
    }

    /** The roles of each client permission set (by id), as the props are serialized. */
    public java.util.Map<String, String> getRequiredClientRoles() {
        return requiredClientRoles;
    }

    public void setRequiredClientRoles(java.util.Map<String, String> roles) {
        requiredClientRoles.clear();
        requiredClientRoles.putAll(roles);
    }

    public GlobalProps(String authProfileName, List<String> requiredRoles, String idp, boolean forceIdpAuth) {
        this.authProfileName = authProfileName;
        this.requiredRoles = requiredRoles == null ? List.of() : List.copyOf(requiredRoles);
        this.idp = idp;
        this.forceIdpAuth = forceIdpAuth;
    }

    /** The user source that classic logins use, or null. */
    @Deprecated
    public String getAuthProfileName() {
        return authProfileName;
    }

    public void setAuthProfileName(String authProfileName) {
        this.authProfileName = authProfileName;
    }

    /** The roles of which a client user needs one (blank entries are ignored). */
    public List<String> getRequiredRoles() {
        return requiredRoles;
    }

    public void setRequiredRoles(List<String> requiredRoles) {
        this.requiredRoles = requiredRoles == null ? List.of() : List.copyOf(requiredRoles);
    }

    /** The identity provider of the project, or null. */
    public String getIdp() {
        return idp;
    }

    public void setIdp(String idp) {
        this.idp = idp;
    }

    /** Whether the identity provider must authenticate again at each login. */
    public boolean isForceIdpAuth() {
        return forceIdpAuth;
    }

    public void setForceIdpAuth(boolean forceIdpAuth) {
        this.forceIdpAuth = forceIdpAuth;
    }
}
