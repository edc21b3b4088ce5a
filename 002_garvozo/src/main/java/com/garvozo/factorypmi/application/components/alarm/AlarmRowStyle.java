/*
 * Couples a compiled boolean expression, its source text and a table cell style. Each check stores
 * the event in the shared AlarmRef and then evaluates the expression, so the expression must read
 * the event through that same ref.
 */
package com.garvozo.factorypmi.application.components.alarm;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.jidesoft.grid.CellStyle;

public class AlarmRowStyle {

    String expressionSource;
    Expression expression;
    CellStyle style;
    AlarmRef ref;
    LoggerEx logger;

    public AlarmRowStyle(String source, Expression expression, CellStyle style, AlarmRef ref, LoggerEx logger) {
        expressionSource = source;
        this.expression = expression;
        this.style = style;
        this.ref = ref;
        this.logger = logger;
    }

    public boolean applies(AlarmEvent event) {
        // The event is written into the shared ref before execution, and it stays there after the
        // method returns.
        ref.setSelectedEvent(event);
        try {
            QualifiedValue qv = expression.execute();
            Boolean b = TypeUtilities.coerceNullSafe(qv.getValue(), Boolean.class);
            // The style applies only for good quality and a value that coerces to TRUE; a null or
            // non-boolean result counts as false.
            return qv.getQuality().isGood() && Boolean.TRUE.equals(b);
        } catch( ExpressionException e) {
            logger.warn("Expression failed to execute.",e);
            return false;
        }
    }

    public String getExpressionSource() {
        return expressionSource;
    }

    public CellStyle getStyle() {
        return style;
    }
}
