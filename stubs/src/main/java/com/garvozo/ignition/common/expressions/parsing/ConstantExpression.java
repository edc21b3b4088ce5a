// Stand-in for the host platform: a literal of an expression (number, text, boolean, null).
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class ConstantExpression extends AbstractExpression {
    private Object value;

    public ConstantExpression() {
    }

    public ConstantExpression(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public QualifiedValue execute() {
        return new BasicQualifiedValue(value);
    }

    @Override
    public Class<?> getType() {
        return value == null ? Object.class : value.getClass();
    }

    @Override
    public String getOpName() {
        return "CONST " + (value instanceof String ? "\"" + value + "\"" : String.valueOf(value));
    }
}
