/*
 * Expression parse context that turns each bound path into an expression reading one property of
 * whichever alarm event the shared model selects. Paths found in the well-known alarm property
 * directory use that property. Any other path gets a property of type Object with that name and a
 * null default. The function factory passed in is returned as is for function lookups.
 */
package com.garvozo.factorypmi.application.components.alarm;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;

public class AlarmEventParseContext implements ExpressionParseContext {

    public interface SelectedAlarmEventModel {
        AlarmEvent getSelectedEvent();
    }
    
    private FunctionFactory funcFactory;
    private SelectedAlarmEventModel model;
    
    public AlarmEventParseContext(FunctionFactory funcFactory, SelectedAlarmEventModel model) {
        this.funcFactory = funcFactory;
        this.model = model;
    }
    
    public Expression createBoundExpression(String path) throws RuntimeException {
        Object o = WellKnownAlarmPropertyDirectory.get(path);
        if( o == null) o = new BasicProperty(path, Object.class, null);
        // The directory result is cast without a check, so a non-Property entry would throw
        // ClassCastException here.
        Property<?> property = (Property<?>)o;
        // The expression keeps the model, not an event, so each execute reads the event selected
        // at that moment.
        return new AlarmEventPropertyExpression(property, model);
    }

    public FunctionFactory getFunctionFactory() {
        return funcFactory;
    }
}
