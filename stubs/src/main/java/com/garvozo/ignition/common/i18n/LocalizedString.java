// Stand-in for the host platform: a string given by a bundle key (and arguments), resolved through
// BundleUtil when read; a key no bundle holds reads as the key itself.
package com.garvozo.ignition.common.i18n;

import com.garvozo.ignition.common.BundleUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class LocalizedString implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] args;

    public LocalizedString(String key, Object... args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey() {
        return key;
    }

    /** The string in the default locale. */
    public String getDefaultVal() {
        return toString();
    }

    @Override
    public String toString() {
        return key == null ? "" : BundleUtil.get().getStringLenient(key, args);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalizedString l && Objects.equals(key, l.key) && Arrays.equals(args, l.args);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
