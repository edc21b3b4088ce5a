// Stand-in for the host platform: tag name rules.
package com.garvozo.ignition.common.tags;

import java.util.regex.Pattern;

public class TagUtilities {
    /** Letters, digits, underscores, spaces and dashes; not blank, and not starting with a space or dash. */
    private static final Pattern VALID_NAME = Pattern.compile("[\\p{L}\\p{N}_][\\p{L}\\p{N}_ \\-'()]*");

    public static boolean isValidName(String name) {
        return name != null && VALID_NAME.matcher(name).matches();
    }
}
