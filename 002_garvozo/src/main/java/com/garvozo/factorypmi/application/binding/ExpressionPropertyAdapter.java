/*
 * Binds a component property to the result of an expression tree. connect links the expression to
 * the client context with this adapter as its interaction listener. startup starts the expression,
 * marks the adapter running and evaluates it once. Child interaction updates schedule a re-run
 * through the event-thread utility, which evaluates only while running. Each result goes to
 * updateValue, or on error to handleError with an expression-evaluation quality. When the binding
 * configuration is exported, the stored source text is rewritten with current component paths.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.expression.BoundVariableExpression;
import com.garvozo.factorypmi.application.binding.interchange.ExpressionBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.Searchable;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;

/**
 * An adapter created with the expression building controls, which represents a topology of expressions that deliver a
 * combined value. These expressions can contain references to any number of different Property Nodes, and the Adapter will
 * execute the expression when any of those designated nodes changes quality or value.
 */
@Searchable
public class ExpressionPropertyAdapter extends AbstractPropertyAdapter implements
	SearchablePropertyAdapter, InteractionListener {

	private boolean running = false;

	/**
	 * The expression that this adapter runs. May contain other expressions in a large topology.
	 */
	private Expression expression;

	/**
	 * Built lazily on the first getInteractions call and kept afterwards; setExpression does not
	 * reset it.
	 */
	private InteractionDescriptor[] interactions = null;
	
	private String expressionSource;
	
	private LoggerEx log = LogUtil.getLogger("vision.binding.expr-binding");

	public ExpressionPropertyAdapter() {
		super();
	}

	public InteractionDescriptor[] getInteractions() {
		if (interactions == null) {
			ArrayList<InteractionDescriptor> list = new ArrayList<InteractionDescriptor>();
			BindUtilities.addAllInteractions(expression, list);
			interactions = list.toArray(new InteractionDescriptor[list.size()]);
		}
		return interactions;
	}

	/**
	 * Hands the re-run to runCoalescer through EDTUtil instead of evaluating inline; the runnable
	 * checks running, so a run queued before shutdown does nothing.
	 */
	public void childInteractionUpdated() {
		EDTUtil.coalescingInvokeLater(runCoalescer);
	}

	private final Runnable runCoalescer = new Runnable() {
		public void run() {
			if (running) {
				runExpression();
			}
		}
	};

	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	/**
	 * Counts nested runExpression calls, since updateValue can trigger changes that run this
	 * adapter again. The check comes after execute, so the 22nd nested run still evaluates the
	 * expression but throws instead of applying the value, and the error is reported through
	 * handleError.
	 */
	private int reentryCount = 0;

	protected void runExpression() {
		reentryCount++;
		try {
			if (log.isTraceEnabled()) {
				StringBuilder sb = new StringBuilder();
				deepToString(sb, expression, "");
				log.tracef("Running Expression:\n%s", sb.toString());
			}

			QualifiedValue qv = expression.execute();
			log.debugf("Expression ran, value=%s, quality=%s",
					qv.getValue(), qv.getQuality());

			if (reentryCount > 21) {
				throw new Exception("Binding loop detected on "
						+ getTargetFullPath());
			}

			updateValue(qv);
		} catch (Exception ex) {
			handleError(
					new Exception("Error executing expression binding on\n"
							+ getTargetFullPath(), ex),
							QualityCode.Error_ExpressionEval);
		} finally {
			reentryCount--;
		}
	}
	/**
	 * Writes one operation name per line for the trace log, indented by one tab for each level of
	 * depth.
	 */
	private void deepToString(final StringBuilder sb, final Expression expression, final String tabLevel) {
		String rep = expression.getOpName();
		sb.append(tabLevel).append(rep).append("\n");

		for (Expression expr : expression.getChildren()) {
			deepToString(sb, expr, tabLevel + "\t");
		}
	}

	public void startup() {
		log.trace("Starting up...");
		expression.startup();
		// Sets a global static flag on every startup; nothing here clears it.
		OverlayUtility.FORCE_QUALITY_CHANGE = true;
		running = true;
		// The first evaluation gives the target a value before any child interaction fires.
		runExpression();
	}

	public void shutdown() {
		log.trace("Shutting down...");
		expression.shutdown();
		running = false;
	}

	public void connect(VisionClientContext appContext) {
		// The log identity is set before connecting so that messages logged during connection
		// carry this binding's ident.
		log.setIdentObject(new BindingLogIdent(this));
		
		super.connect(appContext);
		expression.connect(appContext, this);
	}

	public void disconnect() {
		super.disconnect();
		expression.disconnect();
	}
	
	public String getExpressionSource() {
		return expressionSource;
	}
	
	public void setExpressionSource(String source) {
		expressionSource = source;
	}
	
	public String getUpdatedSource(BindingRoot window) {
		return updatePathsInternal(window, getExpressionSource(), getExpression());
	}
	
	/**
	 * Walks the tree recursively. For each bound variable it recomputes the path as the window
	 * path of the listener's source, a dot, and the source property. If that differs, every
	 * literal "{old}" is replaced with "{new}"; \Q..\E makes regex characters in the old path
	 * match literally. Example: a stored path A.B.text whose component is now at A.C turns
	 * "{A.B.text} + 1" into "{A.C.text} + 1".
	 */
	private String updatePathsInternal(BindingRoot window, String source, 
			                           Expression expr) {
		if (expr instanceof BoundVariableExpression) {
			BoundVariableExpression boundExpr = (BoundVariableExpression)expr;
			String newPath = window.getPathForComponent(
					boundExpr.getPropertyListener().getSource());
			newPath = newPath + "." + boundExpr.getPropertyListener().getSourceProperty();
			
			if (!newPath.equals(boundExpr.getPath())) {
				source = source.replaceAll("\\Q{" + boundExpr.getPath() + "}\\E", 
						"{" + newPath + "}");
			}
		}
		
		for (int i = 0 ; i < expr.getChildren().length; i++) {
			source = updatePathsInternal(window, source, expr.getChildren()[i]);
		}
		
		return source; 
	}
	
	@Override
	public ExpressionBindingConfig getBindingConfiguration() {
		// Uses the nearest BindingRoot ancestor of the target; an unparented target makes export
		// throw.
		BindingRoot window = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, 
				getTarget());
		if (window != null)
		    return new ExpressionBindingConfig(getUpdatedSource(window), isOverlayOptOut());
		throw new IllegalArgumentException("Cannot find parent window");
	}

	@Override
	public PAType getReferenceType() {
		return PAType.PROPERTY;
	}
}
