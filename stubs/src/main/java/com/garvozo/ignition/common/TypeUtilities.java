// Stand-in for the host platform: type utilities (common).
package com.garvozo.ignition.common;

public class TypeUtilities {
    /** Orders strings without regard to case, nulls first. */
    public static final java.util.Comparator<String> NULL_SAFE_CASE_INSENSITIVE_ORDER =
        java.util.Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    /**
     * The value as an Integer: a number's int value, a text parsed (decimals truncated), a boolean
     * as 1 or 0; null for null.
     *
     * @throws NumberFormatException for text that is no number, or a value of another type
     */
    public static Integer toInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value instanceof Boolean b) {
            return b ? 1 : 0;
        }
        if (value instanceof String s) {
            String t = s.trim();
            try {
                return Integer.valueOf(t);
            } catch (NumberFormatException e) {
                return new java.math.BigDecimal(t).intValue();
            }
        }
        if (value instanceof Enum<?> e) {
            // An enum stands for its position.
            return e.ordinal();
        }
        throw new NumberFormatException("Cannot convert " + value.getClass().getName() + " to an integer");
    }

    /** True for null or "". */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Null-safe equality. */
    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    /** The value as text: null for null, dates as yyyy-MM-dd HH:mm:ss, colors as #RRGGBB(AA). */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Date d) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        }
        if (value instanceof java.awt.Color c) {
            return c.getAlpha() == 255 ? String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue())
                : String.format("#%02X%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        }
        return value.toString();
    }

    /** A number class (primitive or boxed, BigDecimal, BigInteger, ...); booleans are not proper numbers. */
    public static boolean isProperNumber(Class<?> c) {
        if (c == null) {
            return false;
        }
        if (c.isPrimitive()) {
            return c != boolean.class && c != char.class && c != void.class;
        }
        return Number.class.isAssignableFrom(c);
    }

    /** A number class, or a boolean (which reads as 1 or 0). */
    public static boolean isNumber(Class<?> c) {
        return isProperNumber(c) || c == Boolean.class || c == boolean.class;
    }

    /** The primitive type of a wrapper class (Integer.class gives int.class); other classes as they are. */
    public static Class<?> getPrimitiveType(Class<?> c) {
        for (Class<?>[] p : PRIMITIVES) {
            if (p[1] == c) {
                return p[0];
            }
        }
        return c;
    }

    private static Class<?> wrapperOf(Class<?> c) {
        for (Class<?>[] p : PRIMITIVES) {
            if (p[0] == c) {
                return p[1];
            }
        }
        return c;
    }

    private static final Class<?>[][] PRIMITIVES = {
        {int.class, Integer.class}, {long.class, Long.class}, {double.class, Double.class},
        {float.class, Float.class}, {short.class, Short.class}, {byte.class, Byte.class},
        {boolean.class, Boolean.class}, {char.class, Character.class}, {void.class, Void.class}};

    public static Double toDouble(Object value) {
        return value == null ? null : toBigDecimal(value).doubleValue();
    }

    public static Float toFloat(Object value) {
        return value == null ? null : toBigDecimal(value).floatValue();
    }

    public static Long toLong(Object value) {
        if (value instanceof java.util.Date d) {
            return d.getTime();
        }
        return value == null ? null : toBigDecimal(value).longValue();
    }

    private static java.math.BigDecimal toBigDecimal(Object value) {
        if (value instanceof java.math.BigDecimal b) {
            return b;
        }
        if (value instanceof Double || value instanceof Float) {
            return java.math.BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof java.math.BigInteger b) {
            return new java.math.BigDecimal(b);
        }
        if (value instanceof Number n) {
            return java.math.BigDecimal.valueOf(n.longValue());
        }
        if (value instanceof Boolean b) {
            return b ? java.math.BigDecimal.ONE : java.math.BigDecimal.ZERO;
        }
        if (value instanceof java.util.Date d) {
            return java.math.BigDecimal.valueOf(d.getTime());
        }
        if (value instanceof String s) {
            try {
                return new java.math.BigDecimal(s.trim());
            } catch (NumberFormatException e) {
                throw new ClassCastException("Cannot convert \"" + s + "\" to a number");
            }
        }
        throw new ClassCastException("Cannot convert " + value.getClass().getName() + " to a number");
    }

    /**
     * A color from text: "#RRGGBB", "#RRGGBBAA" (the '#' may be left out), "r,g,b" or "r,g,b,a", "clear"/"transparent", or the
     * name of a java.awt.Color constant ("red").
     *
     * @throws ClassCastException for text that is no color
     */
    public static java.awt.Color toColor(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if ((t.length() == 6 || t.length() == 8) && t.chars().allMatch(ch -> Character.digit(ch, 16) >= 0)) {
            t = "#" + t;
        }
        try {
            if (t.startsWith("#") && (t.length() == 7 || t.length() == 9)) {
                int r = Integer.parseInt(t.substring(1, 3), 16);
                int g = Integer.parseInt(t.substring(3, 5), 16);
                int b = Integer.parseInt(t.substring(5, 7), 16);
                int a = t.length() == 9 ? Integer.parseInt(t.substring(7, 9), 16) : 255;
                return new java.awt.Color(r, g, b, a);
            }
            if (t.contains(",")) {
                String[] p = t.split(",");
                if (p.length == 3 || p.length == 4) {
                    return new java.awt.Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                        Integer.parseInt(p[2].trim()), p.length == 4 ? Integer.parseInt(p[3].trim()) : 255);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new ClassCastException("Cannot convert \"" + s + "\" to a color");
        }
        if (t.equalsIgnoreCase("clear") || t.equalsIgnoreCase("transparent")) {
            return new java.awt.Color(0, 0, 0, 0);
        }
        try {
            java.lang.reflect.Field f = java.awt.Color.class.getField(t.toLowerCase(java.util.Locale.ROOT));
            if (f.getType() == java.awt.Color.class) {
                return (java.awt.Color) f.get(null);
            }
        } catch (ReflectiveOperationException ignored) {
            // not a color name
        }
        throw new ClassCastException("Cannot convert \"" + s + "\" to a color");
    }

    /**
     * A border from its text form "border(kind;arg;...)", colors written "color(r,g,b,a)":
     * etched;type, bevel;type (1010: raised outside a lowered bevel), button, field,
     * line;color;width, matte;color;top;left;bottom;right,
     * etchedtitled;title;style;justification;position;titleColor;font (style 0/1 etched
     * lowered/raised, 2/3/4 bevel lowered/raised/double, 5 the standard titled border),
     * linetitled;title;width;lineColor;justification;position;titleColor;font and
     * paneltitled;title;style;mainColor;background;shadowSize;justification;position;titleColor;font.
     * Blank text gives null.
     *
     * @throws ClassCastException for text that is no border
     */
    public static javax.swing.border.Border toBorder(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        String t = s.trim();
        if (!t.startsWith("border(") || !t.endsWith(")")) {
            throw new ClassCastException("Cannot convert \"" + s + "\" to a border");
        }
        String[] a = t.substring("border(".length(), t.length() - 1).split(";", -1);
        try {
            switch (a[0]) {
                case "etched":
                    return javax.swing.BorderFactory.createEtchedBorder(Integer.parseInt(a[1].trim()));
                case "bevel": {
                    int type = Integer.parseInt(a[1].trim());
                    return type == 1010
                        ? javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createRaisedBevelBorder(),
                            javax.swing.BorderFactory.createLoweredBevelBorder())
                        : javax.swing.BorderFactory.createBevelBorder(type);
                }
                case "button":
                    return new com.garvozo.ignition.common.gui.border.ButtonBorder();
                case "field":
                    return new com.garvozo.ignition.common.gui.border.FieldBorder();
                case "line":
                    return javax.swing.BorderFactory.createLineBorder(borderColor(a[1]), Integer.parseInt(a[2].trim()));
                case "matte":
                    return javax.swing.BorderFactory.createMatteBorder(Integer.parseInt(a[2].trim()), Integer.parseInt(a[3].trim()),
                        Integer.parseInt(a[4].trim()), Integer.parseInt(a[5].trim()), borderColor(a[1]));
                case "etchedtitled": {
                    javax.swing.border.Border inner;
                    switch (Integer.parseInt(a[2].trim())) {
                        case 0: inner = javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED); break;
                        case 1: inner = javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED); break;
                        case 2: inner = javax.swing.BorderFactory.createLoweredBevelBorder(); break;
                        case 3: inner = javax.swing.BorderFactory.createRaisedBevelBorder(); break;
                        case 4: inner = javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createRaisedBevelBorder(),
                            javax.swing.BorderFactory.createLoweredBevelBorder()); break;
                        default: inner = javax.swing.UIManager.getBorder("TitledBorder.border");
                    }
                    return titled(new javax.swing.border.TitledBorder(inner, a[1]), a[3], a[4], a[5], a[6]);
                }
                case "linetitled":
                    return titled(new javax.swing.border.TitledBorder(
                        javax.swing.BorderFactory.createLineBorder(borderColor(a[3]), Integer.parseInt(a[2].trim())), a[1]),
                        a[4], a[5], a[6], a[7]);
                case "paneltitled": {
                    com.garvozo.ignition.common.gui.border.PanelTitledBorder b =
                        new com.garvozo.ignition.common.gui.border.PanelTitledBorder(borderColor(a[3]), borderColor(a[4]), a[1]);
                    b.setStyle(Integer.parseInt(a[2].trim()));
                    b.setShadowSize(Integer.parseInt(a[5].trim()));
                    titled(b, a[6], a[7], a[8], a[9]);
                    return b;
                }
                default:
                    throw new ClassCastException("Cannot convert \"" + s + "\" to a border");
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new ClassCastException("Cannot convert \"" + s + "\" to a border");
        }
    }

    private static java.awt.Color borderColor(String token) {
        String t = token.trim();
        if (t.startsWith("color(") && t.endsWith(")")) {
            t = t.substring("color(".length(), t.length() - 1);
        }
        return toColor(t);
    }

    private static javax.swing.border.TitledBorder titled(javax.swing.border.TitledBorder b, String justification,
                                                          String position, String titleColor, String font) {
        b.setTitleJustification(Integer.parseInt(justification.trim()));
        b.setTitlePosition(Integer.parseInt(position.trim()));
        b.setTitleColor(borderColor(titleColor));
        if (!font.isBlank() && !"null".equals(font)) {
            b.setTitleFont(java.awt.Font.decode(font));
        }
        return b;
    }

    /**
     * The value converted to the type: numbers, booleans, text, dates, colors, fonts, borders (from text) and enums
     * convert between each other; a value of the type is returned as it is; null stays null.
     *
     * @throws ClassCastException when the value cannot be converted
     */
    @SuppressWarnings("unchecked")
    public static <T> T coerce(Object value, Class<T> type) {
        if (value == null || type == null) {
            return null;
        }
        Class<?> target = wrapperOf(type);
        if (target.isInstance(value)) {
            return (T) value;
        }
        Object ret;
        if (target == String.class) {
            ret = toString(value);
        } else if (target == Integer.class) {
            ret = toBigDecimal(value).intValue();
        } else if (target == Long.class) {
            ret = toLong(value);
        } else if (target == Double.class) {
            ret = toDouble(value);
        } else if (target == Float.class) {
            ret = toFloat(value);
        } else if (target == Short.class) {
            ret = toBigDecimal(value).shortValue();
        } else if (target == Byte.class) {
            ret = toBigDecimal(value).byteValue();
        } else if (target == java.math.BigDecimal.class || target == Number.class) {
            ret = toBigDecimal(value);
        } else if (target == java.math.BigInteger.class) {
            ret = toBigDecimal(value).toBigInteger();
        } else if (target == Boolean.class) {
            ret = toBooleanValue(value);
        } else if (target == java.util.Date.class) {
            ret = toDateValue(value);
        } else if (target == java.awt.Color.class && value instanceof String s) {
            ret = toColor(s);
        } else if (target == java.awt.Font.class && value instanceof String s) {
            ret = java.awt.Font.decode(s);
        } else if (target == javax.swing.border.Border.class && value instanceof String s) {
            ret = toBorder(s);
        } else if (target.isEnum()) {
            ret = toEnum(value, target);
        } else {
            throw new ClassCastException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
        }
        return (T) ret;
    }

    /** As coerce, for a type known only as a Class<?> (an enum also from its ordinal or name). */
    public static Object coerceGeneric(Object value, Class<?> type) {
        return coerce(value, type);
    }

    /** As coerce, but null for a primitive type gives its zero value (false for boolean). */
    @SuppressWarnings("unchecked")
    public static <T> T coerceNullSafe(Object value, Class<T> type) {
        if (value == null && type != null && type.isPrimitive()) {
            if (type == boolean.class) {
                return (T) Boolean.FALSE;
            }
            if (type == char.class) {
                return (T) Character.valueOf((char) 0);
            }
            return coerce(0, type);
        }
        return coerce(value, type);
    }

    private static Boolean toBooleanValue(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("off") || s.equalsIgnoreCase("no")) {
            return false;
        }
        try {
            return new java.math.BigDecimal(s).signum() != 0;
        } catch (NumberFormatException e) {
            throw new ClassCastException("Cannot convert \"" + s + "\" to a boolean");
        }
    }

    private static java.util.Date toDateValue(Object value) {
        if (value instanceof Number n) {
            return new java.util.Date(n.longValue());
        }
        if (value instanceof java.util.Calendar c) {
            return c.getTime();
        }
        String s = value.toString().trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            java.util.Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        throw new ClassCastException("Cannot convert \"" + s + "\" to a date");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toEnum(Object value, Class<?> type) {
        Object[] constants = type.getEnumConstants();
        if (value instanceof Number n) {
            int i = n.intValue();
            if (i >= 0 && i < constants.length) {
                return constants[i];
            }
            throw new ClassCastException(i + " is no value of " + type.getName());
        }
        String s = value.toString().trim();
        for (Object c : constants) {
            if (((Enum) c).name().equalsIgnoreCase(s)) {
                return c;
            }
        }
        try {
            return toEnum(Integer.valueOf(s), type);
        } catch (NumberFormatException e) {
            throw new ClassCastException("\"" + s + "\" is no value of " + type.getName());
        }
    }

    /** The value as a boolean: numbers are true when not 0; text "true"/"1"/"on"/"yes" (or a non-zero number); null is false. */
    public static boolean toBool(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        return toBooleanValue(value);
    }

    /** The value as a Number (a number as it is; booleans as 1 or 0, dates as epoch millis, text parsed). */
    public static Number toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n;
        }
        java.math.BigDecimal b = toBigDecimal(value);
        if (b.scale() <= 0 && b.unscaledValue().bitLength() < 64) {
            long l = b.longValue();
            return l == (int) l ? (Number) (int) l : (Number) l;
        }
        return b.doubleValue();
    }

    /** The value as a Date: a date as it is, a number as epoch millis, text in yyyy-MM-dd[ HH:mm[:ss[.SSS]]] form. */
    public static java.util.Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Date d) {
            return d;
        }
        return toDateValue(value);
    }

    /** A UUID from its 16 bytes (most significant first). */
    public static java.util.UUID toUUID(byte[] bytes) {
        if (bytes == null || bytes.length != 16) {
            throw new IllegalArgumentException("A UUID takes 16 bytes");
        }
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(bytes);
        return new java.util.UUID(bb.getLong(), bb.getLong());
    }

    /** The Java value of a Python object: None is null, str a String, numbers boxed, wrapped Java objects unwrapped. */
    public static Object pyToJava(org.python.core.PyObject obj) {
        if (obj == null || obj == org.python.core.Py.None) {
            return null;
        }
        if (obj instanceof org.python.core.PyBoolean b) {
            return b.getBooleanValue();
        }
        if (obj instanceof org.python.core.PyInteger i) {
            return i.getValue();
        }
        if (obj instanceof org.python.core.PyLong l) {
            java.math.BigInteger v = l.getValue();
            return v.bitLength() < 64 ? (Object) v.longValue() : v;
        }
        if (obj instanceof org.python.core.PyFloat fl) {
            return fl.getValue();
        }
        if (obj instanceof org.python.core.PyBaseString s) {
            return s.toString();
        }
        Object o = obj.__tojava__(Object.class);
        return o == org.python.core.Py.NoConversion ? obj : o;
    }

    /** A color from text as toColor reads it; null for blank text. */
    public static java.awt.Color getColorFromString(String s) {
        return s == null || s.isBlank() ? null : toColor(s);
    }

    /** The initial value for a new property of the class: 0 of the right kind for numbers, false, "", now for dates, black, an empty dataset; else null. */
    public static Object getInitValueForClass(Class<?> c) {
        if (c == null) {
            return null;
        }
        Class<?> w = wrapperOf(c);
        if (w == String.class) {
            return "";
        }
        if (w == Boolean.class) {
            return false;
        }
        if (w == Character.class) {
            return ' ';
        }
        if (isProperNumber(w)) {
            return w == Number.class ? (Object) 0 : coerce(0, w);
        }
        if (java.util.Date.class.isAssignableFrom(w)) {
            return new java.util.Date();
        }
        if (w == java.awt.Color.class) {
            return java.awt.Color.BLACK;
        }
        if (Dataset.class.isAssignableFrom(w)) {
            return new BasicDataset();
        }
        if (w.isEnum() && w.getEnumConstants().length > 0) {
            return w.getEnumConstants()[0];
        }
        return null;
    }

    /** The value as text for the default locale: numbers with the locale's decimal mark (no grouping), others as toString. */
    public static String toStringLocalized(Object value) {
        if (value instanceof Double || value instanceof Float || value instanceof java.math.BigDecimal) {
            java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance();
            nf.setGroupingUsed(false);
            nf.setMaximumFractionDigits(340);
            return nf.format(value);
        }
        return toString(value);
    }

    /**
     * Text converted to the type, numbers read with the default locale's decimal mark first (so "1,5"
     * in German is 1.5), then as coerce reads them.
     *
     * @throws ClassCastException when the text cannot be converted
     */
    public static Object coerceLocaleSafe(String text, Class<?> type) {
        if (text != null && type != null && isProperNumber(wrapperOf(type))) {
            java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance();
            nf.setGroupingUsed(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            String t = text.trim();
            Number n = nf.parse(t, pos);
            if (n != null && pos.getIndex() == t.length()) {
                return coerce(n, type);
            }
        }
        return coerce(text, type);
    }

    /** The wrapper class of a primitive class (int.class gives Integer.class); other classes as they are. */
    public static Class<?> getWrapperType(Class<?> c) {
        return wrapperOf(c);
    }

    /** A color as six (or eight, when not opaque) hex digits, without '#'. */
    public static String colorToHex(java.awt.Color c) {
        return toString(c).substring(1);
    }

    public static int compareInts(int a, int b) {
        return Integer.compare(a, b);
    }

    /** Null-safe equality; text compared ignoring case. */
    public static boolean equalsIgnoreCase(Object a, Object b) {
        if (a instanceof String sa && b instanceof String sb) {
            return sa.equalsIgnoreCase(sb);
        }
        return java.util.Objects.equals(a, b);
    }

    /** Whether a value of the source class can go into the target class (primitives and wrappers alike; numbers into numbers). */
    public static boolean isAssignable(Class<?> target, Class<?> source) {
        if (target == null || source == null) {
            return false;
        }
        Class<?> t = wrapperOf(target);
        Class<?> s = wrapperOf(source);
        return t.isAssignableFrom(s) || (isNumber(t) && isNumber(s)) || t == String.class;
    }

    public static boolean isBoolean(Class<?> c) {
        return c == Boolean.class || c == boolean.class;
    }

    /** A number class with a fraction part: float, double, BigDecimal. */
    public static boolean isFractional(Class<?> c) {
        Class<?> w = wrapperOf(c);
        return w == Double.class || w == Float.class || w == java.math.BigDecimal.class;
    }
}
