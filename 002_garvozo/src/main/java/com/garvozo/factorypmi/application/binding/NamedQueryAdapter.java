/*
 * Binds a component property to a named query on the gateway, pulling its value through
 * QueryManager and optionally pushing edits back through a second query. The pull query is
 * registered with an NQuery built from pullPath and the merged pull arguments. Results, empty
 * results and errors all come back through the IQueryResponseListener callbacks and become a
 * qualified value or an error quality. Bound pull arguments report changes to this adapter, and
 * each change restarts the query. While connected, changes to the target property run the push
 * query.
 */
package com.garvozo.factorypmi.application.binding;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.NamedQueryBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.gateway.IQueryResponseListener;
import com.garvozo.factorypmi.application.gateway.NQuery;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NamedQueryAdapter extends AbstractQueryAdapter implements SearchablePropertyAdapter,
		IQueryResponseListener, PropertyChangeListener {
	/**
	 * Named query path for the pull query; registerQuery passes it to NQuery along with the
	 * resolved pull arguments.
	 */
	private String pullPath;
	/**
	 * Arguments whose values come from BoundValueHolders; when a key also appears in
	 * pullArguments, the bound entry wins in both merge methods.
	 */
	private Map<String, BoundValueHolder> pullBoundArguments;
	private Map<String, Object> pullArguments;

	// push
	private boolean pushEnabled;
	/**
	 * pushPath is the legacy push path and pushPath2 the current one. A non-blank pushPath takes
	 * priority in getEffectivePushPath and getBindingConfiguration, but propertyChange uses
	 * pushPath2 whenever pushEnabled is set.
	 */
	private String pushPath, pushPath2;

	/**
	 * Tracks whether this adapter is registered on the target, so repeated connect calls add the
	 * listener once and disconnect removes it only if it was added.
	 */
	private boolean pushConnected = false;
	private Map<String, BoundValueHolder> pushBoundArguments;
	private Map<String, Object> pushArguments;

	/**
	 * Cache filled lazily by getInteractions.
	 */
	private InteractionDescriptor[] interactions;

	@Override
	public BindingConfiguration getBindingConfiguration() {
		NamedQueryBindingConfig config = new NamedQueryBindingConfig();
		config.path = pullPath;
		// Example: pushPath "" and pushPath2 "Lines/Update" give "Lines/Update"; pushPath "Old"
		// gives "Old" whatever pushPath2 holds.
		config.pushPath = StringUtils.isNotBlank(pushPath) ? pushPath : pushPath2;
		config.polling = getPollingConfig();
		// Configuration stores each bound argument's binding representation, not its current
		// value, so the binding can be rebuilt later.
		config.arguments = getPullArgumentsUnbound();
		config.pushArguments = getPushArgumentsUnbound();
		config.serializableDataset = isSerializableDataset();
		config.pushEnabled = isPushEnabled();
		return config;
	}

	@Override
	public PAType getReferenceType() {
		return PAType.DB;
	}

	@Override
	public InteractionDescriptor[] getInteractions() {
		// Built on the first call and returned as-is after that, with push-argument interactions
		// placed before pull-argument ones.
		if (interactions == null) {
			List<InteractionDescriptor> list = Lists.newArrayList();
			list.addAll(getInteractions(getPushBoundArguments()));
			list.addAll(getInteractions(getPullBoundArguments()));
			interactions = list.toArray(new InteractionDescriptor[0]);
		}
		return interactions;
	}

	/**
	 * Collects the property descriptor of each holder that has one; a null map or holders without
	 * properties give an empty list.
	 */
	private List<InteractionDescriptor> getInteractions(Map<String, BoundValueHolder> boundArgs) {
		List<InteractionDescriptor> list = Lists.newArrayList();
		if (boundArgs != null) {
			for (BoundValueHolder bv : boundArgs.values()) {
				if (bv.getProperty() != null) {
					list.add(bv.getProperty());
				}
			}
		}
		return list;
	}

	public String getPullPath() {
		return pullPath;
	}

	public void setPullPath(String pullPath) {
		this.pullPath = pullPath;
	}

	@Deprecated
	public String getPushPath() {
		return pushPath;
	}

	@Deprecated
	public void setPushPath(String pushPath) {
		this.pushPath = pushPath;
	}

	public String getPushPath2() {
		return pushPath2;
	}

	public void setPushPath2(String pushPath2) {
		this.pushPath2 = pushPath2;
	}

	public String getEffectivePushPath() {
		return StringUtils.isNotBlank(pushPath) ? pushPath : pushPath2;
	}

	public Map<String, Object> getPullArguments() {
		return pullArguments;
	}

	public void setPullArguments(Map<String, Object> pullArguments) {
		this.pullArguments = pullArguments;
	}

	public Map<String, BoundValueHolder> getPullBoundArguments() {
		return pullBoundArguments;
	}

	public Map<String, BoundValueHolder> getPushBoundArguments() {
		return pushBoundArguments;
	}

	public void setPushBoundArguments(Map<String, BoundValueHolder> pushBoundArguments) {
		this.pushBoundArguments = pushBoundArguments;
	}

	public Map<String, Object> getPushArguments() {
		return pushArguments;
	}

	public void setPushArguments(Map<String, Object> pushArguments) {
		this.pushArguments = pushArguments;
	}

	/**
	 * @return true if push is enabled or a legacy push path is set
	 */
	public boolean isPushEnabled() {
		// A non-blank legacy pushPath counts as enabled even when pushEnabled is false, e.g.
		// pushEnabled=false with pushPath "Q" returns true.
		return pushEnabled || StringUtils.isNotBlank(pushPath);
	}

	/**
	 * enable or disable the push query
	 * 
	 * @param b true if it should be enabled
	 */
	public void setPushEnabled(boolean b) {
		pushEnabled = b;
	}

	public Map<String, Object> getPullArgumentsUnbound() {
		return getArgumentsUnbound(pullArguments, pullBoundArguments);
	}

	public Map<String, Object> getPushArgumentsUnbound() {
		return getArgumentsUnbound(pushArguments, pushBoundArguments);
	}

	/**
	 * Works on a copy, so the stored maps stay unchanged. Example: arguments {a=1, b=2} with a
	 * bound entry for b give {a=1, b=<b's binding representation>}.
	 */
	private Map<String, Object> getArgumentsUnbound(Map<String, Object> arguments,
			Map<String, BoundValueHolder> boundArguments) {
		Map<String, Object> params = Maps.newHashMap(arguments);
		if (boundArguments != null) {
			for (Map.Entry<String, BoundValueHolder> entry : boundArguments.entrySet()) {
				params.put(entry.getKey(), entry.getValue().getBindingRepresentation());
			}
		}
		return params;
	}

	public void setPullBoundArguments(Map<String, BoundValueHolder> pullBoundArguments) {
		// The old holders are detached first so they stop calling propertyChange on this adapter
		// once they are replaced.
		if (this.pullBoundArguments != null) {
			for (BoundValueHolder p : this.pullBoundArguments.values()) {
				p.setListener(null);
			}
		}
		this.pullBoundArguments = pullBoundArguments;
		// Each new holder gets this adapter as its listener; propertyChange then recognises it as
		// a pull argument and restarts the query.
		for (BoundValueHolder p : this.pullBoundArguments.values()) {
			p.setListener(this);
		}
	}

	@Override
	public void startup() {
		// Pull-argument holders are started with appContext before startupQuery runs, and shutdown
		// stops them before shutdownQuery.
		if (pullBoundArguments != null) {
			for (BoundValueHolder p : pullBoundArguments.values()) {
				p.startup(appContext);
			}
		}
		startupQuery();
	}

	@Override
	public void shutdown() {
		if (pullBoundArguments != null) {
			for (BoundValueHolder p : pullBoundArguments.values()) {
				p.shutdown();
			}
		}
		shutdownQuery();
	}

	@Override
	public void connect(VisionClientContext appContext) {
		super.connect(appContext);
		// Listen to the target property if we have a push path
		connectPushListener(true);
	}

	@Override
	public void disconnect() {
		super.disconnect();
		connectPushListener(false);
	}

	/**
	 * Does nothing when both push paths are null. An empty-string path still counts as set here,
	 * because only null is checked.
	 */
	private void connectPushListener(boolean connect) {
		if (pushPath != null || pushPath2 != null) {
			if (connect && !pushConnected) {
				getTarget().addPropertyChangeListener(getTargetPropertyName(), this);
				pushConnected = true;
			} else if (!connect && pushConnected) {
				getTarget().removePropertyChangeListener(getTargetPropertyName(), this);
				pushConnected = false;
			}
		}
	}

	@Override
	protected Object registerQuery(int updateRate, boolean runOnce) {
		// Arguments are resolved to live values at registration. The final flag is true only when
		// the target implements LoadingMonitor, the type notifyQueryRunning casts to.
		return QueryManager.getInstance().registerQuery(new NQuery(pullPath, pullArguments(), appContext), this,
				getValueClass(), updateRate, runOnce, target instanceof LoadingMonitor);
	}

	/**
	 * Same merge as getArgumentsUnbound, except that bound entries contribute the holder's current
	 * getValue() rather than its binding representation.
	 */
	private Map<String, Object> arguments(Map<String, Object> arguments, Map<String, BoundValueHolder> boundArguments) {
		Map<String, Object> params = Maps.newHashMap(arguments);
		if (boundArguments != null) {
			for (Map.Entry<String, BoundValueHolder> entry : boundArguments.entrySet()) {
				params.put(entry.getKey(), entry.getValue().getValue());
			}
		}
		return params;
	}

	private Map<String, Object> pullArguments() {
		return arguments(pullArguments, pullBoundArguments);
	}

	private Map<String, Object> pushArguments() {
		return arguments(pushArguments, pushBoundArguments);
	}

	@Override
	public void handleQueryReturnedValue(Object value) {
		// The raw result is wrapped with the single-argument BasicQualifiedValue constructor
		// before it reaches updateValue.
		updateValue(new BasicQualifiedValue(value));
	}

	@Override
	public void handleQueryReturnedNoRows() {
		// An empty result is reported as an error with Error_DatabaseQuery quality and names the
		// target component.
		handleError(new Exception("Named Query returned no rows on component: " + getTargetFullPath()),
				QualityCode.Error_DatabaseQuery);
	}

	@Override
	public void handleQueryReturnedError(Exception error) {
		// Error_DatabaseQuery is kept unless the cause is a GatewayException. Then code 403 gives
		// Bad_AccessDenied with a new message, 304 gives Bad_DatabaseNotConnected, and any other
		// code is mapped by QualityCode.getQualityFor.
		QualityCode quality = QualityCode.Error_DatabaseQuery;

		// Check for specific known exceptions
		if (error.getCause() instanceof GatewayException) {
			int errorCode = ((GatewayException) error.getCause()).getErrorCode();

			switch (errorCode) {
			case HttpURLConnection.HTTP_FORBIDDEN:
				error = new Exception(String.format(
						"User, role or zone is not authorized to execute named query on component '%s'",
						getTargetFullPath()));
				quality = QualityCode.Bad_AccessDenied;
				break;
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				quality = QualityCode.Bad_DatabaseNotConnected;
				break;

			default:
				quality = QualityCode.getQualityFor(errorCode);
				break;
			}
		}

		handleError(error, quality);
	}

	@Override
	public void notifyQueryRunning(boolean loading) {
		// The cast needs the target to be a LoadingMonitor. Each true call adds one to its loading
		// count and each false call subtracts one, so the calls must come in pairs for the count
		// to return to its start.
		LoadingMonitor lm = (LoadingMonitor) target;
		if (loading) {
			lm.setPropertiesLoading(lm.getPropertiesLoading() + 1);
		} else {
			lm.setPropertiesLoading(lm.getPropertiesLoading() - 1);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// if a pull arg changes, restart the query
		if ((pullBoundArguments.values().contains(evt.getSource())) || (evt.getSource() == pullPath)) {
			// Sources are compared by identity.
			restartQuery();
		} else if (evt.getSource() == getTarget()) {
			// Target changes run the update query with arguments resolved at that moment:
			// pushPath2 when pushEnabled is set, otherwise the legacy pushPath if it is non-blank.
			if (pushEnabled)
				QueryManager.getInstance().runUpdateQuery(this, new NQuery(pushPath2, pushArguments(), appContext));
			else if (StringUtils.isNotBlank(pushPath))
				QueryManager.getInstance().runUpdateQuery(this, new NQuery(pushPath, pushArguments(), appContext));
		}
	}

}
