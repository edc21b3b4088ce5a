// Stand-in for the host platform: the older quality of a value, with an int code; maps from the
// newer quality codes by level.
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.model.values.QualityCode;

public enum DataQuality {
    GOOD_DATA(192), UNCERTAIN(64), BAD_DATA(0), NOT_FOUND(-5), CONFIG_ERROR(-1), EXPRESSION_EVAL_ERROR(-3),
    ACCESS_DENIED(-6), NOT_CONNECTED(-7), OPC_UNKNOWN(-8);

    private final int intValue;

    DataQuality(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /** The older quality of a quality code; null counts as good. */
    public static DataQuality getQualityFor(QualityCode q) {
        if (q == null || q.isGood()) {
            return GOOD_DATA;
        }
        if (q.is(QualityCode.Bad_NotFound)) {
            return NOT_FOUND;
        }
        if (q.is(QualityCode.Error_Configuration)) {
            return CONFIG_ERROR;
        }
        if (q.is(QualityCode.Error_ExpressionEval)) {
            return EXPRESSION_EVAL_ERROR;
        }
        if (q.is(QualityCode.Bad_AccessDenied)) {
            return ACCESS_DENIED;
        }
        if (q.is(QualityCode.Bad_NotConnected) || q.is(QualityCode.Bad_GatewayCommOff)) {
            return NOT_CONNECTED;
        }
        return q.isUncertain() ? UNCERTAIN : BAD_DATA;
    }
}
