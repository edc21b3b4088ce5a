// Stand-in for the host platform: a position inside a structured value (an element of an array
// value), read from and written into a qualified value.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

public interface SubIndex {
    /** The value at this position, with the whole value's quality and timestamp. */
    QualifiedValue extractValue(QualifiedValue whole);

    /**
     * Writes the new value at this position of the whole value, in place.
     *
     * @return Good, or Bad_OutOfRange / Error_TypeConversion when it cannot be written
     */
    QualityCode updateValue(QualifiedValue whole, QualifiedValue newValue);

    /** The type of the values at this position, or null when unknown. */
    Class<?> getClass(QualifiedValue whole);
}
