/*
 * Describes which roles may use a Vision component and which restrictions go with it, and keeps
 * that description on the component as a Swing client property. get reads that property first. If
 * it is absent, get converts legacy SecuritySettings, and failing that it returns
 * DEFAULT_PERMISSIONS. set stores new permissions, clears the legacy property and fires a global
 * change event. toJson and fromJson round-trip the settings, with restrictions written as class
 * names and rebuilt reflectively, and hasAccess decides access from a user's role list.
 */
package com.garvozo.vision.api.client.components.model.security;

import com.garvozo.factorypmi.application.model.GlobalComponentChangeSupport;
import com.garvozo.factorypmi.application.model.security.SecuritySettings;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.vision.api.client.components.model.VisionComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

public class ComponentPermissions {

    /**
     * Each restriction class defines equality by type alone, so these instances equal any other
     * instance of the same class.
     */
    public static final ComponentRestriction DISABLE = new EnabledRestriction();
    public static final ComponentRestriction HIDE = new VisibilityRestriction();
    public static final ComponentRestriction DISABLE_SCRIPTS = new EventScriptRestriction();
    public static final ComponentRestriction ACCESS_DENIED_OVERLAY = new OverlayRestriction();

    /**
     * Inherits from the parent, has no required roles, does not invert, and lists the disable and
     * event-script restrictions.
     */
    public static final ComponentPermissions DEFAULT_PERMISSIONS = new ComponentPermissions(true,
        null, new ComponentRestriction[] {DISABLE, DISABLE_SCRIPTS});

    /**
     * Legacy settings are converted on each call and not stored back. DEFAULT_PERMISSIONS is one
     * shared object, so changing what this returns can affect every component that has no
     * permissions of its own.
     */
    public static ComponentPermissions get(JComponent component) {
        ComponentPermissions permissions = (ComponentPermissions)component.getClientProperty(VisionComponent.COMPONENT_PERMISSIONS);
        if (permissions == null) {
            SecuritySettings security = (SecuritySettings)component.getClientProperty(VisionComponent.COMPONENT_SECURITY);
            if (security != null) {
                permissions = new ComponentPermissions(security);
            } else {
                permissions = DEFAULT_PERMISSIONS;
            }
        }
        return permissions;
    }

    public static void set(JComponent component, ComponentPermissions permissions) {
        component.putClientProperty(VisionComponent.COMPONENT_PERMISSIONS, permissions);
        // Clearing the legacy property means a later set with null makes get return
        // DEFAULT_PERMISSIONS rather than rebuilding from old settings.
        component.putClientProperty(VisionComponent.COMPONENT_SECURITY, null);
        GlobalComponentChangeSupport.getInstance().firePropertyChange(component, "securitySettings", null, permissions);
    }

    /**
     * These defaults match fromJson's fallbacks. Null roles and restrictions are written as empty
     * arrays by toJson.
     */
    private boolean inheritPermissions = true;
    private String[] requiredRoles = null;
    private boolean invertRoles = false;
    private ComponentRestriction[] restrictions = null;

    public ComponentPermissions() {
    }

    /**
     * Field values are taken over directly, so the role and restriction arrays are the same array
     * objects as in the source.
     */
    public ComponentPermissions(ComponentPermissions copy) {
        this.inheritPermissions = copy.isInheritPermissions();
        this.requiredRoles = copy.getRequiredRoles();
        this.restrictions = copy.getRestrictions();
        this.invertRoles = copy.isInvertRoles();
    }

    /**
     * invertRoles keeps its default of false here.
     */
    public ComponentPermissions(boolean inheritPermissions, String[] requiredRoles, ComponentRestriction[] restrictions) {
        this.inheritPermissions = inheritPermissions;
        this.requiredRoles = requiredRoles;
        this.restrictions = restrictions;
    }

    public ComponentPermissions(SecuritySettings legacy) {
        List<String> roles = legacy.getRoles();

        // Legacy settings never inherit from the parent container
        this.inheritPermissions = false;
        this.requiredRoles = roles.toArray(new String[0]);
        // Mode 1 turns on inversion. Action 0 maps to DISABLE alone and any other action maps to
        // HIDE and DISABLE; for example, roles [Operator], mode 1 and action 2 give invert true
        // and restrictions [HIDE, DISABLE].
        this.invertRoles = legacy.getMode() == 1;

        int action = legacy.getAction();
        if (action == 0) {
            this.restrictions = new ComponentRestriction[] {DISABLE};
        } else {
            this.restrictions = new ComponentRestriction[] {HIDE, DISABLE};
        }
    }

    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("inherit-permissions", inheritPermissions);

        JsonArray roles = new JsonArray();
        if (requiredRoles != null) {
            Arrays.asList(requiredRoles).forEach(roles::add);
        }
        json.add("required-roles", roles);
        json.addProperty("invert-roles", invertRoles);

        JsonArray restrictions = new JsonArray();
        if (this.restrictions != null) {
            // Only the class name is stored, so fromJson can rebuild a restriction only if its
            // class has an accessible no-argument constructor.
            Arrays.asList(this.restrictions).forEach(restriction ->
                restrictions.add(restriction.getClass().getName())
            );
        }
        json.add("restrictions", restrictions);

        return json;
    }

    public static ComponentPermissions fromJson(JsonElement json) {
        ComponentPermissions permissions = new ComponentPermissions();
        // Missing keys keep the defaults, and a missing roles or restrictions array leaves that
        // field null.
        permissions.setInheritPermissions(JsonUtilities.readBoolean(json, "inherit-permissions", true));
        permissions.setInvertRoles(JsonUtilities.readBoolean(json, "invert-roles", false));

        Optional<JsonArray> rolesOpt = JsonUtilities.readArray(json, "required-roles");
        rolesOpt.ifPresent(array -> {
            String[] requiredRoles = new String[array.size()];
            for (int i = 0; i < array.size(); i++) {
                requiredRoles[i] = array.get(i).getAsString();
            }
            permissions.setRequiredRoles(requiredRoles);
        });

        Optional<JsonArray> optionalRestrictions = JsonUtilities.readArray(json, "restrictions");
        optionalRestrictions.ifPresent(array -> {

            List<ComponentRestriction> restrictions = new ArrayList<>();

            // Restrictions are stored by class name and instantiated reflectively
            for (int i = 0; i < array.size(); i++) {
                String className = array.get(i).getAsString();
                try {
                    Class<?> clazz = Class.forName(className);
                    // A class that loads but is not a ComponentRestriction is skipped silently. A
                    // class that fails to load or instantiate is logged and skipped, and the
                    // remaining entries are still read.
                    if (ComponentRestriction.class.isAssignableFrom(clazz)) {
                        restrictions.add((ComponentRestriction)clazz.newInstance());
                    }
                } catch (Exception e) {
                    VisionModule.getLogger("ComponentPermissions").warn("Unable to read component permissions", e);
                }
            }

            permissions.setRestrictions(restrictions.toArray(new ComponentRestriction[0]));
        });

        return permissions;
    }

    /**
     * With inheritance on, access is granted here and left to the parent. Otherwise at least one
     * shared role is needed, and the result is flipped when invertRoles is set. For example,
     * required [Admin] and user roles [Operator, Admin] give true, or false when inverted. Null
     * required roles give false, or true when inverted.
     */
    public boolean hasAccess(List<String> roles) {
        if (!inheritPermissions) {
            boolean granted = false;
            if (requiredRoles != null) {
                A:
                for (String role : roles) {
                    for (String req : requiredRoles) {
                        if (role.equals(req)) {
                            granted = true;
                            break A;
                        }
                    }
                }
            }

            if (invertRoles) {
                granted = !granted;
            }
            return granted;
        } else {
            return true; // parent container access to this component grants us access
        }
    }

    /**
     * The copy requires the given roles minus the current required roles. It keeps invertRoles at
     * false and shares this object's restriction array. For example, roles [A, B, C] with required
     * [B] give required [A, C].
     */
    public ComponentPermissions createInvertedCopy(List<String> roles) {
        // roles that are not among the required roles
        List<String> copy = new ArrayList<>(roles);
        copy.removeAll(Arrays.asList(requiredRoles));

        return new ComponentPermissions(
            inheritPermissions,
            copy.toArray(new String[copy.size()]),
            restrictions
        );
    }

    public boolean isInvertRoles() {
        return invertRoles;
    }

    public void setInvertRoles(boolean invertRoles) {
        this.invertRoles = invertRoles;
    }

    public boolean isInheritPermissions() {
        return inheritPermissions;
    }

    public void setInheritPermissions(boolean inheritPermissions) {
        this.inheritPermissions = inheritPermissions;
    }

    public String[] getRequiredRoles() {
        return requiredRoles;
    }

    public void setRequiredRoles(String[] requiredRoles) {
        this.requiredRoles = requiredRoles;
    }

    public ComponentRestriction[] getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(ComponentRestriction[] restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * Role and restriction arrays are compared element by element, so restrictions match by class
     * through their own equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        ComponentPermissions other = (ComponentPermissions) obj;
        if (inheritPermissions != other.inheritPermissions) return false;
        if (invertRoles != other.invertRoles) return false;
        if (!Arrays.equals(requiredRoles, other.requiredRoles)) return false;
        if (!Arrays.equals(restrictions, other.restrictions)) return false;
        return true;
    }
}
