// Stand-in for the host platform: what a user source lets the users of it be changed in.
package com.garvozo.ignition.common.user;

public enum UserSourceEditCapability {
    ADD_USER, DELETE_USER, EDIT_USERNAME, EDIT_PASSWORD, EDIT_USER_META, ADD_ROLE, DELETE_ROLE, RENAME_ROLE
}
