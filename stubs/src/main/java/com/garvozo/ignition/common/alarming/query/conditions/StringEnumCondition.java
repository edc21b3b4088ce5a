// Stand-in for the host platform: matches a value whose text equals one of the given strings
// (case and surrounding blanks ignored).
package com.garvozo.ignition.common.alarming.query.conditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringEnumCondition implements Condition {
    private static final long serialVersionUID = 1L;

    private final List<String> values = new ArrayList<>();

    public StringEnumCondition(String... values) {
        this(values == null ? null : Arrays.asList(values));
    }

    public StringEnumCondition(Collection<String> values) {
        if (values != null) {
            for (String v : values) {
                if (v != null) {
                    this.values.add(v.trim());
                }
            }
        }
    }

    @Override
    public boolean matches(Object value) {
        if (value == null) {
            return false;
        }
        String s = value.toString().trim();
        for (String v : values) {
            if (v.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }
}
