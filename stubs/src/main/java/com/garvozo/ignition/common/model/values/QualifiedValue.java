// Stand-in for the host platform: a value together with its quality code and timestamp.
package com.garvozo.ignition.common.model.values;

import java.util.Date;

public interface QualifiedValue {
    QualifiedValue NOT_FOUND = new BasicQualifiedValue(null, QualityCode.Bad_NotFound);
    QualifiedValue UNKNOWN = new BasicQualifiedValue(null, QualityCode.Uncertain);
    QualifiedValue CONFIG_ERROR = new BasicQualifiedValue(null, QualityCode.Error_Configuration);
    QualifiedValue EXPRESSION_EVAL_ERROR = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);

    Object getValue();

    QualityCode getQuality();

    Date getTimestamp();
}
