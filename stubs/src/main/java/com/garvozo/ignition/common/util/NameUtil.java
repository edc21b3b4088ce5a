// Stand-in for the host platform: makes names unique: the first name of a factory's sequence that
// is not taken.
package com.garvozo.ignition.common.util;

import java.util.function.Predicate;

public class NameUtil {

    /** The names to try, in order: the first is the base name. */
    public interface NameFactory {
        String getName(int attempt);
    }

    /** The base name, then the base name followed by the numbered suffix ("_%d" gives "name_1"...). */
    public static class BasicNameFactory implements NameFactory {
        private final String base;
        private final String suffixFormat;

        private BasicNameFactory(String base, String suffixFormat) {
            this.base = base;
            this.suffixFormat = suffixFormat;
        }

        public static BasicNameFactory create(String base, String suffixFormat) {
            return new BasicNameFactory(base, suffixFormat);
        }

        public String getName(int attempt) {
            return attempt == 0 ? base : base + String.format(suffixFormat, attempt);
        }
    }

    public static String nextName(NameFactory factory, Predicate<String> exists) {
        for (int i = 0; ; i++) {
            String name = factory.getName(i);
            if (!exists.test(name)) {
                return name;
            }
        }
    }
}
