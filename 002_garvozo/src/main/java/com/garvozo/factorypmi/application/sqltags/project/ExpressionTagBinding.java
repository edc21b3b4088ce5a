/*
 * Drives a project tag from an expression. Starting the binding connects the expression to the
 * client context, with this object as its interaction listener, then starts it and evaluates it
 * once. Each later childInteractionUpdated evaluates it again and pushes the result to the tag.
 * Stopping shuts the expression down before disconnecting it.
 */
package com.garvozo.factorypmi.application.sqltags.project;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import org.apache.log4j.Logger;

public class ExpressionTagBinding implements TagBinding, InteractionListener {

    Expression expr;
    ProjectTag tag;


    private static Logger log = Logger.getLogger(ExpressionTagBinding.class);


    ExpressionTagBinding(ProjectTag tag, Expression expr) {
        this.expr = expr;
        this.tag = tag;
    }

    @Override
    public void startBinding(VisionClientContext context) {
        expr.connect(context, this);
        expr.startup();
        // The first evaluation gives the tag a value without waiting for an interaction change.
        childInteractionUpdated();
    }

    @Override
    public void stopBinding() {
        expr.shutdown();
        expr.disconnect();
    }

    @Override
    public void childInteractionUpdated() {
        try {
            QualifiedValue value = expr.execute();
            tag.bindingCallback(new BasicQualifiedValue(value));
        } catch (ExpressionException e) {
            log.error("Error executing expression for tag \"" + tag.getName() + "\".", e);
            // A failed evaluation is logged, and the tag gets EXPRESSION_EVAL_ERROR in place of a
            // value.
            tag.bindingCallback(QualifiedValue.EXPRESSION_EVAL_ERROR);
        }
    }
}
