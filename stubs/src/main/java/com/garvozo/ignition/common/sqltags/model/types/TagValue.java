// Stand-in for the host platform: a tag's value in the older tag API: a qualified value.
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface TagValue extends QualifiedValue {
}
