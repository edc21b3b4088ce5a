package com.garvozo.factorypmi.application.model.security;

import java.util.ArrayList;
import java.util.List;

public class SecuritySettings {

    /**
     * Operation mode that denies access to all users except those
     * whose role has been explicitly allowed. The user's roles
     * have to contain at least one of the roles in this rule.
     */
    public static final int MODE_DENY_ALL_EXCEPT = 0;
    
    /**
     * Operation mode that allows access to all users except those
     * whose role has been explicitly denied. If the user's roles
     * contain one of the roles for this rule then access will be
     * denied, otherwize it will be allowed.
     */
    public static final int MODE_ALLOW_ALL_EXCEPT = 1;

    /**
     * Operation mode that causes components with this rule to be disabled.
     */
    public static final int ACTION_DISABLE = 0;
    
    /**
     * Operation mode that causes components with this rule to be both disabled
     * and hidden.
     */
    public static final int ACTION_HIDE_DISABLE = 1;
    
    private int mode = MODE_DENY_ALL_EXCEPT;
    private int action = ACTION_DISABLE;
    /**
     * getRoles and setRoles hand this list over directly, so a caller that changes the returned
     * list changes this rule.
     */
    private List<String> roles = new ArrayList<String>(5);

    @Deprecated
    public SecuritySettings() {}

    @Override
	public String toString() {
		return String.format("SecuritySettings[action=%s, mode=%s, roles=%s]",
			action == ACTION_DISABLE ? "DISABLE" : "HIDE and DISABLE",
			mode == MODE_DENY_ALL_EXCEPT ? "DENY ALL EXCEPT" : "ALLOW ALL EXCEPT",
			roles);
	}

	/**
	 * A null role list always denies. With an empty rule list, ALLOW_ALL_EXCEPT grants everyone
	 * and DENY_ALL_EXCEPT denies everyone. A mode value outside the two constants also denies.
	 */
	public boolean hasAccess(List<String> usersRoles) {
        
        if (usersRoles == null)
            return false;
        
        if (mode == MODE_ALLOW_ALL_EXCEPT) {
            
            // One matching role is enough to deny, even if the user holds other roles.
            for (int i = 0; i < roles.size(); i++)
                if (usersRoles.contains(roles.get(i)))
                    return false;
            
            return true;
        }
        else if (mode == MODE_DENY_ALL_EXCEPT) {
            
            // One matching role is enough to grant. Matching uses String.equals, so it is
            // case-sensitive.
            for (int i = 0; i < roles.size(); i++)
                if (usersRoles.contains(roles.get(i)))
                    return true;
            
            return false;
        }
        else {

            return false;
        }
    }

    public int getAction() {

        return action;
    }

    public int getMode() {

        return mode;
    }

    public List<String> getRoles() {

        return roles;
    }

    public void setAction(int newAction) {

        action = newAction;
    }

    public void setMode(int newMode) {
        
        mode = newMode;
    }

    public void setRoles(List<String> newRoles) {
        
        roles = newRoles;
    }
}
