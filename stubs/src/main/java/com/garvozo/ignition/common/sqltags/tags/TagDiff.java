// Stand-in for the host platform: changes to apply to a tag: the settings that changed (name,
// data type, value, enabled, access rights, permissions, event scripts) and attribute values.
package com.garvozo.ignition.common.sqltags.tags;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagDiff implements Iterable<PropertyValue>, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean nameChanged;
    private DataType dataType;
    private boolean dataTypeChanged;
    private QualifiedValue currentValue;
    private boolean valueChanged;
    private boolean enabled = true;
    private boolean enabledChanged;
    private AccessRightsType accessRights;
    private boolean accessRightsChanged;
    private TagPermissionsModel permissionModel;
    private boolean permissionModelChanged;
    private TagEventScripts eventScripts;
    private boolean eventScriptsModified;
    private final List<PropertyValue> values = new ArrayList<>();

    public TagDiff() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.nameChanged = true;
    }

    public boolean isNameChanged() {
        return nameChanged;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
        this.dataTypeChanged = true;
    }

    public boolean isDataTypeChanged() {
        return dataTypeChanged;
    }

    public QualifiedValue getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(QualifiedValue currentValue) {
        this.currentValue = currentValue;
        this.valueChanged = true;
    }

    public boolean isValueChanged() {
        return valueChanged;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.enabledChanged = true;
    }

    public boolean isEnabledChanged() {
        return enabledChanged;
    }

    public AccessRightsType getAccessRights() {
        return accessRights;
    }

    public void setAccessRights(AccessRightsType accessRights) {
        this.accessRights = accessRights;
        this.accessRightsChanged = true;
    }

    public boolean isAccessRightsChanged() {
        return accessRightsChanged;
    }

    public TagPermissionsModel getPermissionModel() {
        return permissionModel;
    }

    public void setPermissionModel(TagPermissionsModel permissionModel) {
        this.permissionModel = permissionModel;
        this.permissionModelChanged = true;
    }

    public boolean isPermissionModelChanged() {
        return permissionModelChanged;
    }

    public TagEventScripts getEventScripts() {
        return eventScripts;
    }

    public void setEventScripts(TagEventScripts eventScripts) {
        this.eventScripts = eventScripts;
        this.eventScriptsModified = true;
    }

    public boolean isEventScriptsModified() {
        return eventScriptsModified;
    }

    /** Sets an attribute to a value. */
    public void set(Property<?> property, Object value) {
        values.removeIf(pv -> pv.getProperty().getName().equals(property.getName()));
        values.add(new PropertyValue(property, value));
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return values.iterator();
    }
}
