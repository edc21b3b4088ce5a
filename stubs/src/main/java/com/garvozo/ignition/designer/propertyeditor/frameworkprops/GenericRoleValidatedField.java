// Stand-in for the host platform: a role list field for any setting that requires roles.
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

public class GenericRoleValidatedField extends RoleValidatedField {
}
