// Stand-in for the host platform: a tag of the older tag model: name, kind, data type, value,
// attributes, access rights, event scripts, permissions, enabled flag.
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;

public interface Tag extends Comparable<Tag> {
    String getName();

    TagType getType();

    DataType getDataType();

    QualifiedValue getCurrentValue();

    QualifiedValue getAttribute(Property<?> prop);

    AccessRightsType getAccessRights();

    TagEventScripts getEventScripts();

    TagPermissionsModel getPermissionModel();

    boolean isEnabled();

    /** Tags sort by name, ignoring case (nameless tags first). */
    @Override
    default int compareTo(Tag other) {
        String a = getName();
        String b = other == null ? null : other.getName();
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }
}
