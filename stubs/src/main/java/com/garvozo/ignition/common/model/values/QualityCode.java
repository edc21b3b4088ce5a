// Stand-in for the host platform: the quality of a value (good, uncertain, bad or error), with a
// numeric code and a name. Codes are grouped by level: the level is the code divided by 100.
package com.garvozo.ignition.common.model.values;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public final class QualityCode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Levels, from best to worst. */
    public enum Level {
        Good, Uncertain, Bad, Error
    }

    private static final Map<Integer, QualityCode> BY_CODE = new LinkedHashMap<>();
    private static final Map<String, QualityCode> BY_NAME = new LinkedHashMap<>();

    public static final QualityCode Good = define(0, "Good");
    public static final QualityCode Good_Unspecified = define(1, "Good_Unspecified");
    public static final QualityCode Good_WritePending = define(2, "Good_WritePending");

    public static final QualityCode Uncertain = define(100, "Uncertain");
    public static final QualityCode Uncertain_InitialValue = define(101, "Uncertain_InitialValue");

    public static final QualityCode Bad = define(200, "Bad");
    public static final QualityCode Bad_AccessDenied = define(201, "Bad_AccessDenied");
    public static final QualityCode Bad_AggregateNotFound = define(202, "Bad_AggregateNotFound");
    public static final QualityCode Bad_DatabaseNotConnected = define(203, "Bad_DatabaseNotConnected");
    public static final QualityCode Bad_Disabled = define(204, "Bad_Disabled");
    public static final QualityCode Bad_Failure = define(205, "Bad_Failure");
    public static final QualityCode Bad_GatewayCommOff = define(206, "Bad_GatewayCommOff");
    public static final QualityCode Bad_LicenseExceeded = define(207, "Bad_LicenseExceeded");
    public static final QualityCode Bad_NotConnected = define(208, "Bad_NotConnected");
    public static final QualityCode Bad_NotFound = define(209, "Bad_NotFound");
    public static final QualityCode Bad_OutOfRange = define(210, "Bad_OutOfRange");
    public static final QualityCode Bad_ReferenceNotFound = define(211, "Bad_ReferenceNotFound");
    public static final QualityCode Bad_Stale = define(212, "Bad_Stale");
    public static final QualityCode Bad_TrialExpired = define(213, "Bad_TrialExpired");
    public static final QualityCode Bad_Unsupported = define(214, "Bad_Unsupported");

    public static final QualityCode Error = define(300, "Error");
    public static final QualityCode Error_Configuration = define(301, "Error_Configuration");
    public static final QualityCode Error_DatabaseQuery = define(302, "Error_DatabaseQuery");
    public static final QualityCode Error_Exception = define(303, "Error_Exception");
    public static final QualityCode Error_ExpressionEval = define(304, "Error_ExpressionEval");
    public static final QualityCode Error_IO = define(305, "Error_IO");
    public static final QualityCode Error_TagExecution = define(306, "Error_TagExecution");
    public static final QualityCode Error_TypeConversion = define(307, "Error_TypeConversion");

    private final int code;
    private final String name;
    private final Level level;

    private QualityCode(int code, String name, Level level) {
        this.code = code;
        this.name = name;
        this.level = level;
    }

    private static QualityCode define(int code, String name) {
        QualityCode q = new QualityCode(code, name, Level.values()[code / 100]);
        BY_CODE.put(code, q);
        BY_NAME.put(name.toLowerCase(), q);
        return q;
    }

    public static QualityCode[] values() {
        return BY_CODE.values().toArray(new QualityCode[0]);
    }

    /** The code with this number; a number no code has is an error of that number. */
    public static QualityCode getQualityFor(int code) {
        QualityCode q = BY_CODE.get(code);
        return q != null ? q : new QualityCode(code, "Error_" + code, Level.Error);
    }

    /** The code with this name (case-insensitive), or null. */
    public static QualityCode getQualityFor(String name) {
        return name == null ? null : BY_NAME.get(name.trim().toLowerCase());
    }

    public static String getCodeName(QualityCode code) {
        return code == null ? null : code.getName();
    }

    /** The worse of two codes (by level); null counts as good. */
    public static QualityCode worstOf(QualityCode a, QualityCode b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return b.level.compareTo(a.level) > 0 ? b : a;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }

    public boolean isGood() {
        return level == Level.Good;
    }

    public boolean isNotGood() {
        return level != Level.Good;
    }

    public boolean isUncertain() {
        return level == Level.Uncertain;
    }

    public boolean isBad() {
        return level == Level.Bad;
    }

    public boolean isError() {
        return level == Level.Error;
    }

    public boolean isBadOrError() {
        return level == Level.Bad || level == Level.Error;
    }

    public boolean is(QualityCode other) {
        return other != null && other.code == code;
    }

    public boolean isNot(QualityCode other) {
        return !is(other);
    }

    private Object readResolve() throws ObjectStreamException {
        QualityCode known = BY_CODE.get(code);
        return known != null ? known : this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualityCode q && q.code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
