// Stand-in for the host platform: comparators; the alphanumeric ("natural") order compares runs of
// digits by their number value, so "item2" comes before "item10".
package com.garvozo.ignition.common.util;

import java.util.Comparator;
import java.util.function.Function;

public final class Comparators {

    private Comparators() {
    }

    /**
     * Orders by the extracted strings in alphanumeric order; nulls come first.
     */
    public static <T> Comparator<T> alphaNumeric(Function<? super T, String> keyExtractor, boolean caseSensitive) {
        Comparator<String> strings = (a, b) -> compareAlphaNumeric(a, b, caseSensitive);
        return Comparator.comparing(keyExtractor, Comparator.nullsFirst(strings));
    }

    static int compareAlphaNumeric(String a, String b, boolean caseSensitive) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int si = i;
                int sj = j;
                while (i < a.length() && Character.isDigit(a.charAt(i))) {
                    i++;
                }
                while (j < b.length() && Character.isDigit(b.charAt(j))) {
                    j++;
                }
                String na = a.substring(si, i).replaceFirst("^0+(?=.)", "");
                String nb = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
                int c = na.length() != nb.length() ? Integer.compare(na.length(), nb.length()) : na.compareTo(nb);
                if (c != 0) {
                    return c;
                }
            } else {
                int c = caseSensitive ? Character.compare(ca, cb)
                        : Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (c != 0) {
                    return c;
                }
                i++;
                j++;
            }
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }
}
