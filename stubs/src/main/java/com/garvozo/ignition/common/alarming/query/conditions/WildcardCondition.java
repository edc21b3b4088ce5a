// Stand-in for the host platform: matches a path (or its tag part) against wildcard patterns, where
// * stands for any text and ? for one character, case ignored.
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.QualifiedPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class WildcardCondition implements Condition {
    private static final long serialVersionUID = 1L;

    private final List<String> patterns = new ArrayList<>();

    public WildcardCondition(Collection<?> patterns) {
        for (Object p : patterns) {
            if (p != null && !p.toString().trim().isEmpty()) {
                this.patterns.add(p.toString().trim());
            }
        }
    }

    private static boolean wildcardMatch(String pattern, String text) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public boolean matches(Object value) {
        if (value == null) {
            return false;
        }
        List<String> texts = new ArrayList<>();
        texts.add(value.toString());
        if (value instanceof QualifiedPath && ((QualifiedPath) value).getPathComponent("tag") != null) {
            texts.add(((QualifiedPath) value).getPathComponent("tag"));
        }
        for (String p : patterns) {
            for (String t : texts) {
                if (wildcardMatch(p, t)) {
                    return true;
                }
            }
        }
        return false;
    }
}
