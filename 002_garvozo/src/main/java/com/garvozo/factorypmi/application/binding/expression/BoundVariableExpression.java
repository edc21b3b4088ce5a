/*
 * An expression node that reads the current qualified value held by a property listener and
 * converts it to the declared type. The quality and timestamp of the original value are kept.
 */
package com.garvozo.factorypmi.application.binding.expression;

import com.garvozo.factorypmi.application.binding.PropertyListenerDescriptor;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class BoundVariableExpression extends AbstractExpression {
    private PropertyListenerDescriptor propertyListener;
    private Class             type;
    private String            path;

    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qval = propertyListener.getQValue();
        // A listener that has no value yet yields UNKNOWN instead of null.
        if (qval == null) {
            return QualifiedValue.UNKNOWN;
        }
        else {
            Object obj = qval.getValue();
            // The check compares exact classes, so a value whose class differs from type is passed
            // to coerce even if it is a subclass. Null values are returned unchanged. For example,
            // an Integer 5 with type Double becomes a Double 5.0 that keeps the original quality
            // and timestamp.
            if (obj != null && obj.getClass() != type) {
                try {
                    obj = TypeUtilities.coerce(obj, type);
                    qval = new BasicQualifiedValue(obj, qval.getQuality(), qval.getTimestamp());
                }
                catch (ClassCastException ex) {
                    // A failed coercion becomes an ExpressionException that names the source
                    // component, the property and the target type.
                    throw new ExpressionException(String.format("Unable to coerce %s.%s to a(n) %s", propertyListener.getSource().getName(), propertyListener.getSourceProperty(), type.getSimpleName()), ex);
                }
            }
            return qval;
        }
    }

    public Class<?> getType() {
        return type;
    }

    public String getOpName() {
        // For a property named text holding 5, this gives "BOUND_VAR: text=" followed by the
        // value's string form.
        return String.format("BOUND_VAR: %s=%s", propertyListener.getSourceProperty(), propertyListener.getQValue());
    }


    public PropertyListenerDescriptor getPropertyListener() {
        return propertyListener;
    }

    public void setPropertyListener(PropertyListenerDescriptor descriptor) {
        propertyListener = descriptor;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
