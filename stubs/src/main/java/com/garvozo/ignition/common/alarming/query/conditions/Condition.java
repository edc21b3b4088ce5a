// Stand-in for the host platform: a condition on one value of an alarm, used by alarm filters.
package com.garvozo.ignition.common.alarming.query.conditions;

import java.io.Serializable;

public interface Condition extends Serializable {
    boolean matches(Object value);
}
