// Stand-in for the host platform: the runScript(script[, pollRate[, args...]]) expression
// function. The script text is evaluated as a Python expression in a fresh namespace of the
// context's script manager (initLocalsMap adds more names); with further arguments the result is
// called with them. A poll rate (ms) above 0 re-runs the expression at that rate.
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.ScriptManager;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class ScriptFunction implements Function {
    protected CommonContext context;
    protected InteractionListener updateListener;
    private Expression[] args = new Expression[0];
    private final Poller poller = new Poller();

    @Override
    public void setArgs(Expression[] args) throws ExpressionException {
        if (args.length < 1) {
            throw new ExpressionException("runScript needs the script to run");
        }
        this.args = args;
    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        this.context = context;
        this.updateListener = updateListener;
    }

    @Override
    public void disconnect() {
        poller.stop();
        context = null;
        updateListener = null;
    }

    @Override
    public void startup() {
        if (args.length > 1) {
            try {
                Object rate = args[1].execute().getValue();
                long ms = rate == null ? 0 : TypeUtilities.toLong(rate);
                poller.start(ms, updateListener);
            } catch (Exception e) {
                // a poll rate that can't be read means no polling
            }
        }
    }

    @Override
    public void shutdown() {
        poller.stop();
    }

    /** Adds names the script may use to its namespace; none here. */
    protected void initLocalsMap(PyStringMap map) {
    }

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {
        QualifiedValue[] values = new QualifiedValue[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i].execute();
        }
        Object script = values[0].getValue();
        if (script == null) {
            return new BasicQualifiedValue(null, AbstractExpression.worstQuality(values));
        }
        ScriptManager sm = context == null ? null : context.getScriptManager();
        if (sm == null) {
            throw new ExpressionException("runScript: no script manager to run \"" + script + "\"");
        }
        try {
            PyStringMap locals = sm.createLocalsMap();
            initLocalsMap(locals);
            PyCode code = Py.compile_flags(script.toString(), "<expression>", CompileMode.eval, new CompilerFlags());
            PyObject result = Py.runCode(code, locals, locals);
            if (args.length > 2) {
                PyObject[] pyArgs = new PyObject[args.length - 2];
                for (int i = 2; i < args.length; i++) {
                    pyArgs[i - 2] = Py.java2py(values[i].getValue());
                }
                result = result.__call__(pyArgs);
            }
            return new BasicQualifiedValue(TypeUtilities.pyToJava(result), AbstractExpression.worstQuality(values));
        } catch (PyException e) {
            throw new ExpressionException("Error running script \"" + script + "\": " + e, e);
        }
    }

    @Override
    public Function copy() {
        return new ScriptFunction();
    }

    @Override
    public String getArgDocs() {
        return "(script, [pollRate], [args...])";
    }
}
