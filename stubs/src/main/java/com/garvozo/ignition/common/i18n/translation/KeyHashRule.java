// Stand-in for the host platform: key hash rule (common.i18n.translation).
package com.garvozo.ignition.common.i18n.translation;

public enum KeyHashRule {
    /** Terms are keyed as they are written. */
    CaseSensitive,
    /** Terms that differ only in letter case share one key. */
    CaseInsensitive;

    /** The key a term is stored under by this rule. */
    public String getKey(String term) {
        if (term == null) {
            return null;
        }
        return this == CaseInsensitive ? term.toLowerCase(java.util.Locale.ROOT) : term;
    }
}
