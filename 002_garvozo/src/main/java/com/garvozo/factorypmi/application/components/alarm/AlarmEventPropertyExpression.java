/*
 * Leaf expression that yields one property of the alarm event currently selected in a shared
 * model, using the property's default when the event lacks it. It has no children and no
 * connection lifecycle, so its value changes only when the caller executes it again after changing
 * the selection. Its type is the property's declared type.
 */
package com.garvozo.factorypmi.application.components.alarm;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class AlarmEventPropertyExpression implements Expression {

    /**
     * One shared empty array serves every instance, since this node never has children.
     */
    private static final Expression[] noChildren = new Expression[0];

    Property<?> property;

    AlarmEventParseContext.SelectedAlarmEventModel model;

    public AlarmEventPropertyExpression(Property<?> property, AlarmEventParseContext.SelectedAlarmEventModel model) {
        this.property = property;
        this.model = model;
    }

    public QualifiedValue execute() throws ExpressionException {
        // Precondition: the model must have an event selected, because the result of
        // getSelectedEvent is dereferenced directly. Quality is left to BasicQualifiedValue's own
        // default.
        return new BasicQualifiedValue(model.getSelectedEvent().getOrDefault(property));
    }

    public Class<?> getType() {
        return property.getType();
    }

    public String getOpName() {
        return String.format("ALM PROP %s", property.getName());
    }

    public Expression[] getChildren() {
        return noChildren;
    }

    /**
     * No subscription is made, so nothing pushes updates; callers must re-execute after changing
     * the selected event.
     */
    public void connect(CommonContext context, InteractionListener updateListener) {
    }

    public void disconnect() {
    }

    public void startup() {
    }

    public void shutdown() {
    }
}
