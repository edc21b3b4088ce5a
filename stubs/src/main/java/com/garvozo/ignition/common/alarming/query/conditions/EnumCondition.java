// Stand-in for the host platform: matches a value equal to one of the given values.
package com.garvozo.ignition.common.alarming.query.conditions;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class EnumCondition<T> implements Condition {
    private static final long serialVersionUID = 1L;

    private final Set<T> values;

    @SafeVarargs
    public EnumCondition(T... values) {
        this.values = values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(values));
    }

    public Set<T> getValues() {
        return values;
    }

    @Override
    public boolean matches(Object value) {
        return values.contains(value);
    }
}
