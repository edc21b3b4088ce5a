/*
 * Binds a component property to a database value, running a SQL pull query through the
 * QueryManager and writing each result into the target property. It can also write target changes
 * back through an update query. QueryHolder objects hold the pull query, two update-query slots
 * and an optional datasource expression, and they report their changes to propertyChange, which
 * calls restartQuery. Target changes run the update query instead. connectPushListener adds or
 * removes the target listener around connect, disconnect and updateTarget, and the pushConnected
 * flag keeps the listener from being added twice. getBindingConfiguration exports the settings as
 * an SQL query config in expert mode, or otherwise as a DB browse config.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.DBBrowseBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SQLQueryBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.gateway.IQueryResponseListener;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.factorypmi.application.gateway.SQLQuery;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class SQLPropertyAdapter extends AbstractQueryAdapter implements PropertyChangeListener, IQueryResponseListener, SearchablePropertyAdapter {
		
	/** Indicates that we are using a SQL query */
	public static final int MODE_EXPERT = 0;
	
	/** Indicates that we are using DB browse */
	public static final int MODE_SIMPLE = 1;
	
	/**
	 * Any value other than MODE_EXPERT makes getBindingConfiguration build the DB browse config.
	 */
	private int adapterMode = MODE_EXPERT;
	
	/**The datasource and table name can be modified if necessary*/
	private String datasource = "";
	/**
	 * When set, its query text replaces the plain datasource field in datasource() and in the
	 * exported config, and its changes trigger restartQuery.
	 */
	private QueryHolder datasourceListener = null;
	private String tableName;
	
	/**
	 * These DB browse settings are read only by the simple-mode branch of getBindingConfiguration,
	 * which exports copies of them.
	 */
	private String keyCols[];
	private String keyVals[];
	private String selectedCols[];
	private String orderCols[];
	
	private QueryHolder pullQuery;
	/**
	 * pushQuery is the legacy slot and pushQuery2 the current one; setPushQuery2 clears pushQuery,
	 * but setPushQuery leaves pushQuery2 untouched.
	 */
	private QueryHolder pushQuery = null;
	private QueryHolder pushQuery2 = null;
	/**
	 * Set while this adapter is registered as a listener on the target property.
	 */
	private boolean pushConnected = false;
	
	/**
	 * Built on the first call to getInteractions; the setters here do not clear it.
	 */
	private InteractionDescriptor[] interactions;
	/**
	 * When non-null, a query that returns no rows yields this value instead of an error.
	 */
	private String fallbackValue = null;

	private boolean pushEnabled = false;
	
	public InteractionDescriptor[] getInteractions() {
		if(interactions == null) {
			// The list holds the pull query's interactions, those of at most one push slot
			// (pushQuery is checked first), and those of the datasource listener. pullQuery must
			// already be set.
			ArrayList<InteractionDescriptor> list = new ArrayList<InteractionDescriptor>();
			list.addAll(Arrays.asList(pullQuery.getInteractions()));
			if(isPushingAllowed(pushQuery)) {
				list.addAll(Arrays.asList(pushQuery.getInteractions()));
			}else if (isPushingAllowed(pushQuery2)) {
				list.addAll(Arrays.asList(pushQuery2.getInteractions()));
			}
			if (datasourceListener != null) {
				list.addAll(Arrays.asList(datasourceListener.getInteractions()));
			}
			interactions = list.toArray(new InteractionDescriptor[list.size()]);
		}
		
		return interactions;
	}
	
	public BindingConfiguration getBindingConfiguration() {
		PollingConfig polling = getPollingConfig();
		if(adapterMode == MODE_EXPERT) {
			SQLQueryBindingConfig config = new SQLQueryBindingConfig();
			config.query = pullQuery.getBindingRepresentation();
			// The update query is exported only when a push slot is allowed; otherwise updateQuery
			// keeps the config's default.
			if(isPushingAllowed(pushQuery) || isPushingAllowed(pushQuery2)) {
				QueryHolder qh = getEffectiveUpdateQuery();
				if(qh == null) {
					config.updateQuery = "";
				} else {
					config.updateQuery = qh.getBindingRepresentation();
				}
			}
			if (datasourceListener != null) {
				config.datasource = datasourceListener.getBindingRepresentation();
			} else {
				config.datasource = datasource;	
			}
			config.fallbackValue = fallbackValue;
			config.polling = polling;
			
			config.serializableDataset = isSerializableDataset();
			config.pushEnabled = pushEnabled;

			return config;
		} else {
			// The DB browse branch exports the plain datasource field, even when a datasource
			// listener is set.
			DBBrowseBindingConfig config = new DBBrowseBindingConfig();
			config.database = datasource;
			config.keyColumns = copy(keyCols);
			config.keyValues = copy(keyVals);
			config.orderColumns = copy(orderCols);
			config.polling = polling;
			config.selectColumns = copy(selectedCols);
			config.tableName = tableName;
			config.update = pushEnabled;
			
			config.serializableDataset = isSerializableDataset();

			return config;
		}
	}
	
	/**
	 * Returns null for null input; otherwise returns a new array, so later edits to the adapter's
	 * arrays do not reach the exported config.
	 */
	private String[] copy(String[] arr) {
		String ret[] = null;
		if(arr != null) {
			ret = new String[arr.length];
			System.arraycopy(arr, 0, ret, 0, arr.length);
		}
		return ret;
	}
	
	@Override
	public void connect(VisionClientContext appContext) {
		super.connect(appContext);
		
		connectPushListener(true);
	}
	
	@Override
	public void disconnect() {
		super.disconnect();
		
		connectPushListener(false);
	}
	
	private void connectPushListener(boolean connect) {
		// This does nothing when neither push slot is allowed, for example when the value class is
		// a Dataset. The pushConnected check means a second connect adds no second listener.
		if(isPushingAllowed(pushQuery) || isPushingAllowed(pushQuery2)) {
			if(connect && !pushConnected) {
				getTarget().addPropertyChangeListener(getTargetPropertyName(), this);
				pushConnected = true;
			} else if(!connect && pushConnected) {
				getTarget().removePropertyChangeListener(getTargetPropertyName(), this);
				pushConnected = false;
			}
		}
	}
	

	@Override
	public void startup() {
		if (target != null && targetPropertyName != null) {
			// The anonymous object's fields give the logger the component name and target
			// property.
			log.setIdentObject(new Object() {
				public String componentName = target.getName();
				public String targetProperty = targetPropertyName;
			});
		}
		
		log.debug("Starting up binding");
		
		// Push holders are started only when pushing is allowed, but shutdown shuts down any
		// non-null holder.
		pullQuery.startup(appContext);
		if(isPushingAllowed(pushQuery)) {
			pushQuery.startup(appContext);
		}
		if(isPushingAllowed(pushQuery2)) {
			pushQuery2.startup(appContext);
		}
		if (datasourceListener != null) {
			datasourceListener.startup(appContext);
		}
		
		startupQuery();
	}
	
	@Override
	public void shutdown() {
		log.debug("Shutting down binding");
		
		pullQuery.shutdown();
		if(pushQuery != null)
			pushQuery.shutdown();
		if(pushQuery2 != null)
			pushQuery2.shutdown();
		if (datasourceListener != null) {
			datasourceListener.shutdown();
		}
		
		shutdownQuery();
	}
	
	
	
	/**
	 * Resolves the effective datasource name, preferring the listener's query text.
	 */
	private String datasource() {
		if (datasourceListener != null) {
			return datasourceListener.getQuery();
		} else {
			return datasource;
		}
	}
	
	@Override
	protected Object registerQuery(int updateRate, boolean runOnce) {
		// The last argument tells the manager whether the target is a LoadingMonitor;
		// notifyQueryRunning relies on that, since it casts the target.
		return QueryManager.getInstance().registerQuery(new SQLQuery(pullQuery.getQuery(), datasource()), this, getValueClass(), updateRate, runOnce, target instanceof LoadingMonitor);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Query or datasource changes restart the query; target changes run the update query
		if(evt.getSource() == pullQuery || evt.getSource() == datasourceListener) {
			restartQuery();
		}else if(evt.getSource() == getTarget()) {
			// pushQuery2 takes precedence here when it is non-blank. The event is re-sent to the
			// holder with the target as its source before the holder's query text is run as the
			// update.
			if (this.pushEnabled && this.pushQuery2 != null && StringUtils.isNotBlank(pushQuery2.getQuery())) {
				pushQuery2.dispatchPropertyChangeEvent(new PropertyChangeEvent(getTarget(), evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
				QueryManager.getInstance().runUpdateQuery(this, pushQuery2.getQuery(), datasource());
			} else if(this.pushEnabled && pushQuery != null && StringUtils.isNotBlank(pushQuery.getQuery())) {
				pushQuery.dispatchPropertyChangeEvent(new PropertyChangeEvent(getTarget(), evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
				QueryManager.getInstance().runUpdateQuery(this, pushQuery.getQuery(), datasource());
			}
		}
	}
	
	@Override
	protected void updateTarget() {
		// While the listener is removed, property changes raised during super.updateTarget do not
		// reach propertyChange, so they run no update query.
		connectPushListener(false);
		super.updateTarget();
		connectPushListener(true);
	}

	public void notifyQueryRunning(boolean loading) {
		// The loading count goes up by one when a query starts and down by one when it ends. The
		// cast throws ClassCastException if the target is not a LoadingMonitor.
		LoadingMonitor lm = (LoadingMonitor)target;
		if(loading)
			lm.setPropertiesLoading(lm.getPropertiesLoading() + 1);
		else
			lm.setPropertiesLoading(lm.getPropertiesLoading() - 1);
	}
	
	@Override
	public void handleQueryReturnedError(Exception error) {
		QualityCode quality = QualityCode.Error_DatabaseQuery;
		// A GatewayException cause with error code 304 maps to Bad_DatabaseNotConnected; every
		// other error keeps Error_DatabaseQuery.
		if (error.getCause() instanceof GatewayException && ((GatewayException)error.getCause()).getErrorCode() == 304)
			quality = QualityCode.Bad_DatabaseNotConnected;
		handleError(error, quality);
	}
	
	public void handleQueryReturnedNoRows() {
		if (this.fallbackValue != null) {
			updateValue(new BasicQualifiedValue(this.fallbackValue));
		} else {
			// With no fallback, the error message names the pull query text and the component
			// path.
			handleError(new Exception("Query returned no rows.\nFor query: \"" + pullQuery.getQuery() + "\"" +
				"\nOn Component: " + getTargetFullPath()), QualityCode.Error_DatabaseQuery);
		}
	}
	
	@Override
	public void handleQueryReturnedValue(Object value) {
		updateValue(new BasicQualifiedValue(value));
	}
	
	@Override
	public String toString() {
		return "SQLAdapter on " + getTarget().getName();
	}
	
	public QueryHolder getPullQuery() {
		return pullQuery;
	}
	public void setPullQuery(QueryHolder holder) {
		// Detaches the old holder so that its later changes stop restarting this adapter's query.
		// holder must not be null.
		if(pullQuery != null) {
			pullQuery.setListener(null);
		}
		pullQuery = holder;
		pullQuery.setListener(this);
	}
	
	private boolean isPushingAllowed(QueryHolder query) {
		// valueClass must be non-null, or isAssignableFrom throws NullPointerException. A Dataset
		// value class, or any subclass of it, disables pushing.
		return query != null && !Dataset.class.isAssignableFrom(valueClass);
	}
	
	public QueryHolder getPushQuery() {
		// Returns pushQuery when it is set, otherwise pushQuery2, which may be null.
		if(pushQuery != null)
			return pushQuery;
		return pushQuery2;
	}
	
	@Deprecated
	public void setPushQuery(QueryHolder holder) {
		pushQuery = holder;
	}
	
	public void setPushQuery2(QueryHolder holder) {
		pushQuery = null;
		pushQuery2 = holder;
	}
	
	/** Returns either pushQuery or pushQuery2.
	 */
	public QueryHolder getEffectiveUpdateQuery() {
		// Unlike propertyChange, this prefers pushQuery. For example, if pushQuery holds non-blank
		// text and pushQuery2 is also set, pushQuery is returned; if pushQuery is blank,
		// pushQuery2 is returned.
		return((pushQuery != null && StringUtils.isNotBlank(pushQuery.getQuery())) ? pushQuery : pushQuery2);
	}
	
	/**
	 * Bean setter for a legacy property. This should not do anything.
	 */
	public void setPushConnected(boolean b) {
	}
	
	
	public boolean isPushEnabled() {
		// Reports true only if the flag is set and the slot from getPushQuery allows pushing.
		return pushEnabled && isPushingAllowed(getPushQuery());
	}

	public void setPushEnabled(boolean enabled) {
		this.pushEnabled = enabled;
	}
	
	/**DB Browse related accessors*/ 
	public String getDatasource() {
		// Returns the plain field, not the datasource listener's query text.
		return datasource;
	}
	public void setDatasource(String string) {
		datasource = string;
	}
	
	public int getAdapterMode() {
		return adapterMode;
	}
	public String[] getKeyCols() {
		return keyCols;
	}
	public String[] getSelectedCols() {
		return selectedCols;
	}
	public String getTableName() {
		return tableName;
	}
	
	public void setAdapterMode(int i) {
		adapterMode = i;
	}
	public void setKeyCols(String[] strings) {
		keyCols = strings;
	}
	public void setSelectedCols(String[] strings) {
		selectedCols = strings;
	}
	public void setTableName(String string) {
		tableName = string;
	}

	public String getFallbackValue() {
		return fallbackValue;
	}
	
	public void setFallbackValue(String fallbackValue) {
		this.fallbackValue = fallbackValue;
	}

	public PAType getReferenceType() {
		return PAType.DB;
	}

	public String[] getKeyVals() {
		return keyVals;
	}

	public void setKeyVals(String[] keyVals) {
		this.keyVals = keyVals;
	}

	public String[] getOrderCols() {
		return orderCols;
	}

	public void setOrderCols(String[] orderCols) {
		this.orderCols = orderCols;
	}

	public QueryHolder getDatasourceListener() {
		return datasourceListener;
	}

	public void setDatasourceListener(QueryHolder datasourceListener) {
		// datasourceListener must not be null. Unlike setPullQuery, this does not detach any
		// previous listener.
		this.datasourceListener = datasourceListener;
		datasourceListener.setListener(this);
	}
}
