// Stand-in for the host platform: the localized string registry. Bundles are added under a
// prefix; a key "prefix.rest" is looked up as "rest" in the bundles of that prefix.
package com.garvozo.ignition.common;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, List<String>> bundles = new ConcurrentHashMap<>();
    private final Map<String, ClassLoader> loaders = new ConcurrentHashMap<>();
    private final List<String> commonBundles = new CopyOnWriteArrayList<>();

    private BundleUtil() {
        addBundle("words", BundleUtil.class, "words");
        addBundle("phrase", BundleUtil.class, "phrase");
        addBundle("CRUDTable", BundleUtil.class, "CRUDTable");
        addBundle("Actions", BundleUtil.class, "Actions");
    }

    public static BundleUtil get() {
        return INSTANCE;
    }

    /** Shortcut for {@code get().getString(key, args)}. */
    public static String i18n(String key, Object... args) {
        return INSTANCE.getString(key, args);
    }

    /** The bundle named after the class, beside it, under the class's simple name. */
    public void addBundle(Class<?> relativeTo) {
        addBundle(relativeTo.getSimpleName(), relativeTo, relativeTo.getSimpleName());
    }

    public void addBundle(String prefix, Class<?> relativeTo, String bundleName) {
        String path = relativeTo.getPackageName().replace('.', '/') + "/" + bundleName;
        bundles.computeIfAbsent(prefix, p -> new CopyOnWriteArrayList<>()).add(path);
        loaders.put(path, relativeTo.getClassLoader());
    }

    /** A bundle found by its full base name ("a/b/name" or "name") through the class loader. */
    public void addBundle(String prefix, ClassLoader loader, String bundleName) {
        String path = bundleName.replace('.', '/');
        bundles.computeIfAbsent(prefix, p -> new CopyOnWriteArrayList<>()).add(path);
        loaders.put(path, loader);
    }

    /** The version of the platform stand-in, which clients and gateway of this build share. */
    public Version getPlatformVersion() {
        return Version.PLATFORM;
    }

    public String getPlatformVersionString() {
        return Version.PLATFORM.toString();
    }

    public void addBundle(String prefix, String bundlePath) {
        bundles.computeIfAbsent(prefix, p -> new CopyOnWriteArrayList<>()).add(bundlePath.replace('.', '/'));
    }

    public void removeBundle(String prefix) {
        bundles.remove(prefix);
    }

    /** A common bundle answers keys without a prefix. */
    public void addCommonBundle(Class<?> relativeTo, String bundleName) {
        String path = relativeTo.getPackageName().replace('.', '/') + "/" + bundleName;
        loaders.put(path, relativeTo.getClassLoader());
        commonBundles.add(path);
    }

    /** A common bundle of the platform, by name (beside this class); a bundle that is not there answers nothing. */
    public void addCommonBundle(String bundleName) {
        addCommonBundle(BundleUtil.class, bundleName);
    }

    /** The string for the key, formatted with the args; the key itself when no bundle has it. */
    public String getString(String key, Object... args) {
        String s = lookup(key, Locale.getDefault());
        return s == null ? key : format(s, args);
    }

    public String getString(Locale locale, String key, Object... args) {
        String s = lookup(key, locale == null ? Locale.getDefault() : locale);
        return s == null ? key : format(s, args);
    }

    /** Like getString, but a key that is not a bundle key is returned as it is, unformatted. */
    public String getStringLenient(String key, Object... args) {
        if (key == null) {
            return null;
        }
        String s = lookup(key, Locale.getDefault());
        return s == null ? key : format(s, args);
    }

    /** The string for the key, or null when no bundle defines it. */
    public String getDefinedString(String key, Object... args) {
        String s = lookup(key, Locale.getDefault());
        return s == null ? null : format(s, args);
    }

    /** The string for the key in the locale, or null when no bundle defines it. */
    public String getDefinedString(Locale locale, String key, Object... args) {
        String s = lookup(key, locale == null ? Locale.getDefault() : locale);
        return s == null ? null : format(s, args);
    }

    /** A colour stored in a bundle as a hex string such as #FF8800, or null. */
    public Color getColor(String key) {
        String s = lookup(key, Locale.getDefault());
        if (s == null) {
            return null;
        }
        try {
            return Color.decode(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /** A colour stored in a bundle, or the given default when the key is missing or holds no colour. */
    public Color getColor(String key, Color defaultColor) {
        Color c = getColor(key);
        return c == null ? defaultColor : c;
    }

    private final Map<String, String> replacements = new ConcurrentHashMap<>();
    private final Map<String, Version> versions = new ConcurrentHashMap<>();

    /** Records the version of the module whose strings are under the prefix. */
    public void setVersion(String prefix, Version version) {
        versions.put(prefix, version);
    }

    /** The version of the module of the prefix; modules built with the platform have its version. */
    public Version getVersion(String prefix) {
        return versions.getOrDefault(prefix, Version.PLATFORM);
    }
    private final List<Locale> supportedLocales = new CopyOnWriteArrayList<>();

    /** The product name the platform shows in titles and logs. */
    public String getPlatformName() {
        return "HMI Platform";
    }

    /** The name of the client runtime, shown beside the platform name. */
    public String getClientName() {
        return "Vision Client";
    }

    /** Every "%TOKEN%" in a looked-up string reads as the value from now on. */
    public void addReplacement(String token, String value) {
        if (value == null) {
            replacements.remove(token);
        } else {
            replacements.put(token, value);
        }
    }

    /** Locales the user may pick from (the gateway's list); kept in order, without duplicates. */
    public void addSupportedLocales(List<Locale> locales) {
        for (Locale l : locales) {
            if (!supportedLocales.contains(l)) {
                supportedLocales.add(l);
            }
        }
    }

    private String replace(String s) {
        if (s == null || replacements.isEmpty() || s.indexOf('%') < 0) {
            return s;
        }
        for (Map.Entry<String, String> e : replacements.entrySet()) {
            s = s.replace("%" + e.getKey() + "%", e.getValue());
        }
        return s;
    }
    private String lookup(String key, Locale locale) {
        return replace(lookupRaw(key, locale));
    }

    private String lookupRaw(String key, Locale locale) {
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            List<String> paths = bundles.get(key.substring(0, dot));
            if (paths != null) {
                String s = find(paths, key.substring(dot + 1), locale);
                if (s != null) {
                    return s;
                }
            }
        }
        return find(commonBundles, key, locale);
    }

    private String find(List<String> paths, String key, Locale locale) {
        for (String path : new ArrayList<>(paths)) {
            try {
                ClassLoader cl = loaders.getOrDefault(path, BundleUtil.class.getClassLoader());
                ResourceBundle rb = ResourceBundle.getBundle(path, locale, cl);
                if (rb.containsKey(key)) {
                    return rb.getString(key);
                }
            } catch (MissingResourceException ignored) {
                // a bundle that can't be found answers nothing
            }
        }
        return null;
    }

    private static String format(String pattern, Object... args) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        return MessageFormat.format(pattern.replace("'", "''"), args);
    }
}
