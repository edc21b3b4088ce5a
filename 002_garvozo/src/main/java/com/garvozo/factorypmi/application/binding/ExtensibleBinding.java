/*
 * Runs a pluggable binding type as a polled query and feeds its results to the bound property. At
 * startup the binding type is looked up by key from the Vision module, every parameter holder is
 * started, and then the query is started. registerQuery coerces each holder's raw text to the type
 * the binding type declares. A failed lookup or coercion becomes a query that throws when
 * executed, so the error arrives through the same response callbacks as a real result.
 * setParameters makes this binding each holder's listener, and propertyChange restarts the query
 * so that fresh values are coerced again.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.ExtensibleBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.gateway.IQuery;
import com.garvozo.factorypmi.application.gateway.IQueryResponseListener;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.vision.api.client.VisionClientInterface;
import com.garvozo.vision.api.client.binding.BindingException;
import com.garvozo.vision.api.client.binding.BindingParameter;
import com.garvozo.vision.api.client.binding.BindingType;
import com.garvozo.vision.api.client.binding.EmptyParameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query binding whose work is done by a BindingType looked up by key from the Vision module.
 * The binding's named parameters are held as QueryHolder instances; their values are coerced to
 * the types the BindingType declares and handed to it when the query runs.
 */
public class ExtensibleBinding extends AbstractQueryAdapter implements IQueryResponseListener, PropertyChangeListener, SearchablePropertyAdapter {

	protected String bindingKey;
	/**
	 * Keyed by parameter name, and matched by name against the binding type's declared parameters
	 * in registerQuery. setParameters must run before startup, getInteractions or
	 * getBindingConfiguration, because those iterate this map with no null check.
	 */
	protected Map<String, QueryHolder> parameters;
	/**
	 * Null until startup, and left null if the Vision module isn't found; while it is null,
	 * registerQuery registers a NoBindingTypeQuery.
	 */
	private BindingType binding;
	/**
	 * Built once from all holders' interactions and then cached; it is transient, so it is rebuilt
	 * on first use after deserialization.
	 */
	private transient InteractionDescriptor[] interactions;

	@Override
    public BindingConfiguration getBindingConfiguration() {
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, QueryHolder> entry : parameters.entrySet()) {
            // Each holder is saved as its binding representation under its parameter name, so the
            // config holds only strings.
            map.put(entry.getKey(), entry.getValue().getBindingRepresentation());
        }
        return new ExtensibleBindingConfig(bindingKey, map, getPollingConfig(), isSerializableDataset());
    }

    /**
     * An implementation of PropertyChangeListener allowing us to "discover" when a Parameter of this Binding has
     * changed value.
     * @param evt the details of the change event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) { restartQuery(); }

    @Override
	@GuardedBy(value = "qmlock")
	protected Object registerQuery(int updateRate, boolean runOnce) {
		// The whole build and the registration run under qmlock, as the GuardedBy annotation
		// declares.
		synchronized (qmlock) {
			// Stays null unless lookup or coercion fails; a non-null value here means an error
			// query has already been chosen.
			IQuery query = null;
			if (binding == null) {
				query = new NoBindingTypeQuery();
			} else {
				Map<String, Object> coercedParams = new HashMap<String, Object>();

				// The binding type's declarations drive this loop, not the holders. A holder with
				// no matching declaration is ignored, and a declaration with no holder is coerced
				// from null.
				List<BindingParameter<?>> paramDefinitions = binding.getParameters();
				if (paramDefinitions != null) {
					for (BindingParameter<?> p : paramDefinitions) {
						// Declarations named EmptyParameter.NAME take no value and are skipped.
						if (EmptyParameter.NAME.equals(p.getParameterName())) {
							continue;
						}
						QueryHolder qh = parameters.get(p.getParameterName());
						String rawValue = qh == null ? null : qh.getQuery();
						try {
							// A ClassCastException stops the loop at the first failing parameter.
							// The error query then replaces the whole call, so later parameters
							// are never coerced.
							Object coercedValue = p.coerce(rawValue);
							coercedParams.put(p.getParameterName(), coercedValue);
						} catch (ClassCastException cce) {
							query = new ParamTypeMismatchQuery(p.getParameterName(), rawValue, p.getParameterType(), cce);
							break;
						}
					}

				}
				if (query == null) {
					query = new BindingTypeQuery(binding, coercedParams);
				}
			}

			// The last argument says whether the target is a LoadingMonitor; notifyQueryRunning
			// casts target to that type without checking.
			return QueryManager.getInstance().registerQuery(query, this, getValueClass(), updateRate, runOnce, target instanceof LoadingMonitor);
		}
	}

	@Override
	public PropertyAdapter.PAType getReferenceType() {
		return PropertyAdapter.PAType.OTHER;
	}

	@Override
	public InteractionDescriptor[] getInteractions() {
		if (interactions == null) {
			List<InteractionDescriptor> list = new ArrayList<InteractionDescriptor>();
			for (QueryHolder qh : parameters.values()) {
				list.addAll(Arrays.asList(qh.getInteractions()));
			}
			interactions = list.toArray(new InteractionDescriptor[list.size()]);
		}
		return interactions;
	}

	@Override
	public void startup() {
		// If the module is absent, binding keeps its current value, which on a first startup is
		// null.
		VisionClientInterface vci = (VisionClientInterface) appContext.getModule("com.garvozo.vision");
		if (vci != null) {
		 binding = vci.getBindingType(bindingKey);
		}

		for (QueryHolder qh : parameters.values()) {
			qh.startup(appContext);
		}
		startupQuery();
	}

	@Override
	public void shutdown() {
		for (QueryHolder qh : parameters.values()) {
			qh.shutdown();
		}
		shutdownQuery();
	}

	public String getBindingKey() {
		return bindingKey;
	}

	public void setBindingKey(String bindingKey) {
		this.bindingKey = bindingKey;
	}

	public Map<String, QueryHolder> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, QueryHolder> newParams) {
		// Detaches the old holders so they no longer report to this binding, then attaches the new
		// ones. newParams must not be null.
		if (parameters != null) {
			for (QueryHolder qh : parameters.values()) {
				qh.setListener(null);
			}
		}
		parameters = newParams;
		for (QueryHolder qh : parameters.values()) {
			qh.setListener(this);
		}
	}

    @Override
    public void handleQueryReturnedError(Exception error) {
        // Default quality for errors that don't carry a BindingException.
        QualityCode q = QualityCode.Error_ExpressionEval;
        // The three inner queries all throw a GatewayException wrapping a BindingException.
        // Unwrapping it reports the inner message and its quality, e.g. Error_Configuration for an
        // unknown binding key.
        if(error instanceof GatewayException && error.getCause() instanceof BindingException) {
            error = (BindingException) error.getCause();
            q = ((BindingException)error).getQuality();
        }
        handleError(error, q);
    }

    @Override
    public void handleQueryReturnedNoRows() {
        // An empty result is reported as an error with the default evaluation quality.
        handleError(new IllegalArgumentException("Query returned no rows."), QualityCode.Error_ExpressionEval);
    }

    @Override
    public void handleQueryReturnedValue(Object value) {
        updateValue(new BasicQualifiedValue(value));
    }

    @Override
    public void notifyQueryRunning(boolean loading) {
        // Keeps a running count on the monitor: +1 when a query starts and -1 when it ends, so
        // every start needs a matching end. The cast throws ClassCastException if target isn't a
        // LoadingMonitor.
        LoadingMonitor lm = (LoadingMonitor) target;
        if (loading) {
            lm.setPropertiesLoading(lm.getPropertiesLoading() + 1);
        } else {
            lm.setPropertiesLoading(lm.getPropertiesLoading() - 1);
        }
    }


	/**
	 * A query that always fails; used if the binding type named by this binding can't be resolved.
	 */
	private class NoBindingTypeQuery implements IQuery {
		@Override
		public Dataset execute(GatewayInterface ifc) throws GatewayException {
			// Status 500 with a configuration-quality BindingException, which
			// handleQueryReturnedError unwraps.
			throw new GatewayException(500, new BindingException(
					QualityCode.Error_Configuration, "No binding type \"" + bindingKey + "\""));
		}

		@Override
		public String toString() {
			return "Unknown binding function \"" + bindingKey + "\"";
		}
	}

	/**
	 * Carries the first parameter that failed coercion, so the type-conversion error is raised
	 * when the query manager executes the query rather than during registration.
	 */
	private class ParamTypeMismatchQuery implements IQuery {
		String parameterName;
		String rawValue;
		Class<?> parameterType;
		ClassCastException ex;

		private ParamTypeMismatchQuery(String parameterName, String rawValue, Class<?> parameterType, ClassCastException ex) {
			this.parameterName = parameterName;
			this.rawValue = rawValue;
			this.parameterType = parameterType;
			this.ex = ex;
		}

		@Override
		public Dataset execute(GatewayInterface ifc) throws GatewayException {
			// E.g. raw value "abc", type Integer and parameter "rate" give: Error coercing value
			// "abc" into a(n) "Integer" for parameter "rate". A missing holder prints null.
			throw new GatewayException(500, new BindingException(
					QualityCode.Error_TypeConversion, String.format("Error coercing value \"%s\" into a(n) \"%s\" for parameter \"%s\".", rawValue,
							parameterType.getSimpleName(), parameterName), ex));
		}
	}

	/**
	 * A query which runs the given BindingType to get its data. A result that isn't a Dataset
	 * is wrapped into a single-cell dataset.
	 */
	private class BindingTypeQuery implements IQuery {
		BindingType binding;
		Map<String, Object> params;

		private BindingTypeQuery(BindingType bindingType, Map<String, Object> params) {
			this.binding = bindingType;
			this.params = params;
		}

		@Override
		public Dataset execute(GatewayInterface ifc) throws GatewayException {
			try {
				Object ret = binding.execute(appContext, ifc, params);
				if (ret instanceof Dataset) {
					return (Dataset) ret;
				} else {
					Object[][] data = new Object[1][1];
					data[0][0] = ret;
					// E.g. a result of 42 yields one row with a single Integer column named Value.
					// A null result gets a String column, because null has no class.
					return new BasicDataset(new String[]{"Value"}, new Class<?>[]{ret == null ? String.class : ret.getClass()}, data);
				}
			} catch (BindingException e) {
				// Wrapped so that handleQueryReturnedError can recover the BindingException and
				// its quality.
				throw new GatewayException(500, e);
			}
		}

		@Override
		public String toString() {
			return String.format("Function binding query [%s]", BundleUtil.i18n(binding.getTitleKey()));
		}
	}
}
