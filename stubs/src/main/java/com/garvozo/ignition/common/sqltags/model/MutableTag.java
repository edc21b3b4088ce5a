// Stand-in for the host platform: a tag whose settings and value can be changed.
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

public interface MutableTag extends Tag {
    void setName(String name);

    void setDataType(DataType type);

    void setCurrentValue(QualifiedValue value) throws ClassCastException;

    void setAttribute(Property<?> prop, QualifiedValue value) throws ClassCastException;

    void setAccessRights(AccessRightsType rights);

    void setEventScripts(TagEventScripts scripts);

    void setPermissionModel(TagPermissionsModel model);

    void setEnabled(boolean enabled);
}
