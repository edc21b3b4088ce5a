/*
 * Binds a component property to the result of a tag history query. Tag paths (with indirect
 * references), the time range and the return settings are held as fields; most numeric settings
 * are either a literal or a property listener. On startup, registerQuery turns this state into
 * query parameters and registers them with QueryManager, whose callbacks push results or errors
 * into the bound value. getBindingConfiguration writes the same state out as a
 * TagHistoryBindingConfig. getInteractions collects the listeners that are actually read, so that
 * a change in any of them reruns the query through childInteractionUpdated.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.IndirectTagBindingAdapter.IndirectTagPathNode;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.TagHistoryBindingConfig;
import com.garvozo.factorypmi.application.gateway.IQueryResponseListener;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.factorypmi.application.gateway.TagHistoryQuery;
import com.garvozo.ignition.client.util.ClientQualifiedPathUtils;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.RealtimeTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Acts as the binding adapter, the query response listener and the interaction listener at once,
 * so the same instance receives query results and parameter changes.
 */
public class TagHistoryAdapter extends AbstractQueryAdapter implements IQueryResponseListener,
		InteractionListener, SearchablePropertyAdapter {
	/**
	 * Historical reads start and end dates from listeners; Realtime uses a range length and
	 * rangeUnit instead.
	 */
	public enum RangeMode {Historical, Realtime}

	/**
	 * OnChange and Natural become fixed return sizes of -1 and 0; Fixed uses the return size;
	 * Interval uses the interval length and units.
	 */
	public enum ReturnMode {OnChange, Natural, Fixed, Interval}

	/**
	 * Each entry's nodes are substituted with references and then parsed into a qualified path;
	 * the alias travels alongside it in the same list order.
	 */
	List<HistoricalTagPath> paths;
	/**
	 * Keyed by integer; passed to IndirectTagBindingAdapter.substitute and written out as a
	 * key-to-listener-path map.
	 */
	Map<Integer, PropertyListenerDescriptor> references;

	RangeMode rangeMode;
	ReturnMode returnMode;

	PropertyListenerDescriptor startDateListener;
	PropertyListenerDescriptor endDateListener;

	/**
	 * Whenever rangeLengthListener is non-null it takes precedence over this literal, both when
	 * querying and when exporting the configuration; the same holds for the interval and return
	 * size pairs.
	 */
	Integer rangeLengthLiteral;
	PropertyListenerDescriptor rangeLengthListener;
	TimeUnits rangeUnit;

	Integer intervalLengthLiteral;
	PropertyListenerDescriptor intervalLengthListener;
	TimeUnits intervalUnits;

	/**
	 * Defaults to 0, so getReturnMode reports Natural when no return mode has been set.
	 */
	Integer returnSizeLiteral = 0;
	PropertyListenerDescriptor returnSizeListener;
	AggregationMode aggregationMode = AggregationMode.MinMax;
	ReturnFormat returnFormat = ReturnFormat.Wide;
	private Flags queryFlags;

	/**
	 * Built lazily on the first call to getInteractions and then reused, so later setter calls do
	 * not change it.
	 */
	InteractionDescriptor[] interactions = null;
	private final Logger log = Logger.getLogger(getClass());

	@Override
	public BindingConfiguration getBindingConfiguration() {
		// A null path list exports as two empty lists rather than null.
		int pathCount = paths == null ? 0 : paths.size();

		List<String> tagPaths = new ArrayList<>(pathCount);
		List<String> aliases = new ArrayList<>(pathCount);

		if (paths != null) {
			for (HistoricalTagPath tp : paths) {
				// StringUtils.join with no separator concatenates the string form of each node.
				tagPaths.add(StringUtils.join(tp.nodes));
				aliases.add(tp.alias);
			}
		}

		Map<Integer, String> indirection = null;
		// An empty or null reference map leaves indirection null, not an empty map.
		if (references != null && references.size() > 0) {
			indirection = new HashMap<>();
			for (Map.Entry<Integer, PropertyListenerDescriptor> entry : references.entrySet()) {
				indirection.put(entry.getKey(), entry.getValue().getPath());
			}
		}

		TagHistoryBindingConfig config = new TagHistoryBindingConfig();
		config.tagPaths = tagPaths;
		config.columnAliases = aliases;
		config.indirection = indirection;
		config.rangeMode = rangeMode;
		config.returnMode = returnMode;

		config.startDate = startDateListener == null ? null : startDateListener.getPath();
		config.endDate = endDateListener == null ? null : endDateListener.getPath();

		// If both the listener and the literal are null, rangeLength is not assigned here.
		if (rangeLengthListener != null) {
			config.rangeLength = rangeLengthListener.getPath();
		} else if (rangeLengthLiteral != null) {
			config.rangeLength = rangeLengthLiteral.toString();
		}

		if (intervalLengthListener != null) {
			config.intervalLength = intervalLengthListener.getPath();
		} else if (intervalLengthLiteral != null) {
			config.intervalLength = intervalLengthLiteral.toString();
		}

		if (returnSizeListener != null) {
			config.returnSize = returnSizeListener.getPath();
		} else if (returnSizeLiteral != null) {
			config.returnSize = returnSizeLiteral.toString();
		}

		config.intervalUnit = intervalUnits;
		config.rangeUnit = rangeUnit;

		config.aggregationMode = aggregationMode;
		config.returnFormat = returnFormat;
		config.queryFlags = queryFlags;

		// Polling settings come from the superclass, not from this adapter.
		config.polling = getPollingConfig();

		return config;
	}

	@Override
	public void startup() {
		super.startup();
		startupQuery();
	}

	@Override
	public void shutdown() {
		super.shutdown();
		shutdownQuery();
	}

	@Override
	protected Object registerQuery(int updateRate, boolean runOnce) {
		// first, fill out the paths
		int pathCount = paths == null ? 0 : paths.size();

		List<QualifiedPath> pathList = new ArrayList<>(pathCount);
		List<String> aliases = new ArrayList<>();

		if (paths != null) {
			for (HistoricalTagPath path : paths) {
				try {
					// Alias is added only after the path parses, so a path that fails is logged
					// and dropped together with its alias and both lists stay aligned.
					String builtPath = IndirectTagBindingAdapter.substitute(path.nodes, references);
					pathList.add(ClientQualifiedPathUtils.toPathFromHistoricalString(appContext, builtPath));
					if (aliases != null) aliases.add(path.alias);
				} catch (Exception ex) {
					log.warn("Unable to create tag path for tag history binding on " + getTargetDesc(), ex);
				}
			}
		}

		Integer intAmt = null;
		Integer retSize = null;

		// Interval with null intervalUnits does not use the interval at all; it falls to the final
		// branch. For example, Interval with returnSizeLiteral 100 gives retSize 100.
		if (returnMode == ReturnMode.Interval && intervalUnits != null) {
			if (intervalLengthListener != null) {
				intAmt = TypeUtilities.toInteger(intervalLengthListener.getQValue().getValue());
			} else {
				intAmt = intervalLengthLiteral;
			}
		} else if (returnMode == ReturnMode.OnChange) {
			// These constants match the inference in getReturnMode; a null returnMode reaches the
			// final branch and passes the literal through, so -1 and 0 behave as OnChange and
			// Natural there too.
			retSize = -1;
		} else if (returnMode == ReturnMode.Natural) {
			retSize = 0;
		} else {

			if (returnSizeListener != null) {
				retSize = TypeUtilities.toInteger(returnSizeListener.getQValue().getValue());
			} else {
				retSize = returnSizeLiteral;
			}
		}

		BasicTagHistoryQueryParams params;

		if (rangeMode == RangeMode.Historical) {
			// Historical mode reads both date listeners without a null check, so both must be set;
			// their current values are converted with TypeUtilities.toDate.
			Date startDate = TypeUtilities.toDate(startDateListener.getQValue().getValue());
			Date endDate = TypeUtilities.toDate(endDateListener.getQValue().getValue());

			// Exactly one of intAmt or retSize was filled above, and this condition repeats the
			// one that chose it, so the matching constructor overload is used.
			if (returnMode == ReturnMode.Interval && intervalUnits != null) {
				params = new BasicTagHistoryQueryParams(pathList, startDate, endDate,
						intAmt, intervalUnits, aggregationMode, returnFormat, aliases, null);
			} else {
				params = new BasicTagHistoryQueryParams(pathList, startDate, endDate,
						retSize, aggregationMode, returnFormat, aliases, null);
			}
		} else {

			int rangeLength;

			// realtime
			if (rangeLengthListener != null) {
				// Listener value is read at registration time; a later change reaches the query
				// only through a restart.
				rangeLength = TypeUtilities.toInteger(rangeLengthListener.getQValue().getValue());
			} else {
				rangeLength = rangeLengthLiteral;
			}

			if (returnMode == ReturnMode.Interval && intervalUnits != null) {
				params = new RealtimeTagHistoryQueryParams(pathList, rangeLength, rangeUnit,
						intAmt, intervalUnits, aggregationMode, returnFormat, aliases, null);
			} else {
				params = new RealtimeTagHistoryQueryParams(pathList, rangeLength, rangeUnit,
						retSize, aggregationMode, returnFormat, aliases, null);
			}
		}
		// Applied after either parameter kind is built, so flags hold in both range modes.
		params.setQueryFlags(queryFlags);

		// The final argument is true only when the target is a LoadingMonitor, which is the cast
		// notifyQueryRunning relies on.
		return QueryManager.getInstance().registerQuery(new TagHistoryQuery(params),
				this, getValueClass(), updateRate, runOnce, target instanceof LoadingMonitor);
	}

	/**
	 * Adjusts the target's loading counter by one up or down, so each true call must be matched by
	 * a false call to return it to its prior value.
	 */
	public void notifyQueryRunning(boolean loading) {
		LoadingMonitor lm = (LoadingMonitor) target;
		if (loading) {
			lm.setPropertiesLoading(lm.getPropertiesLoading() + 1);
		} else {
			lm.setPropertiesLoading(lm.getPropertiesLoading() - 1);
		}
	}

	// IQueryResponseListener methods
	public void handleQueryReturnedValue(Object value) {
		// Wraps the raw result with default quality before handing it to the adapter's update
		// path.
		updateValue(new BasicQualifiedValue(value));
	}

	public void handleQueryReturnedError(Exception error) {
		// Any query failure is reported with Bad_Failure quality.
		handleError(error, QualityCode.Bad_Failure);
	}

	public void handleQueryReturnedNoRows() {
		// Throws IllegalStateException on every call.
		throw new IllegalStateException();
	}

	// InteractionListener methods
	public void childInteractionUpdated() {
		// Triggered by any descriptor returned from getInteractions, so a change to any listener
		// the query reads reruns the query.
		super.restartQuery();
	}

	@Override
	public PropertyAdapter.PAType getReferenceType() {
		return PAType.TAG;
	}

	public Map<Integer, PropertyListenerDescriptor> getReferences() {
		return references;
	}

	public void setReferences(Map<Integer, PropertyListenerDescriptor> references) {
		this.references = references;
	}

	/**
	 * Mirrors the listener choices in registerQuery: date listeners for Historical, the range
	 * length listener for Realtime, and either the interval length or the return size listener, so
	 * only values that actually feed the query are included.
	 */
	public InteractionDescriptor[] getInteractions() {
		if (interactions == null) {
			// Reference values come first; references must be non-null here.
			List<InteractionDescriptor> list = new ArrayList<InteractionDescriptor>(
					references.values());

			if (rangeMode == RangeMode.Historical) {
				list.add(startDateListener);
				list.add(endDateListener);
			} else if (rangeMode == RangeMode.Realtime && rangeLengthListener != null) {
				list.add(rangeLengthListener);
			}

			if (returnMode == ReturnMode.Interval && intervalUnits != null) {
				if (intervalLengthListener != null) {
					list.add(intervalLengthListener);
				}
			} else if (returnMode != ReturnMode.OnChange && returnMode != ReturnMode.Natural
					&& returnSizeListener != null) {
				list.add(returnSizeListener);
			}

			interactions = list.toArray(new InteractionDescriptor[0]);
		}
		return interactions;
	}

	public List<HistoricalTagPath> getPathList() {
		return paths;
	}

	public void setPathList(List<HistoricalTagPath> paths) {
		this.paths = paths;
	}

	public Flags getQueryFlags() {
		return queryFlags;
	}

	public void setQueryFlags(Flags queryFlags) {
		this.queryFlags = queryFlags;
	}


	// Deprecated methods
	@Deprecated
	public void setPaths(List<IndirectTagPathNode[]> paths) {
		// Each node array becomes a HistoricalTagPath with a null alias; a null argument yields an
		// empty list, not null.
		List<HistoricalTagPath> converted = new ArrayList<HistoricalTagPath>();
		if (paths != null) {
			for (IndirectTagPathNode[] p : paths) {
				HistoricalTagPath t = new HistoricalTagPath();
				t.setNodes(p);
				t.setAlias(null);
				converted.add(t);
			}
		}

		this.paths = converted;
	}

	public PropertyListenerDescriptor getStartDateListener() {
		return startDateListener;
	}

	public void setStartDateListener(PropertyListenerDescriptor startDateListener) {
		this.startDateListener = startDateListener;
	}

	public PropertyListenerDescriptor getEndDateListener() {
		return endDateListener;
	}

	public void setEndDateListener(PropertyListenerDescriptor endDateListener) {
		this.endDateListener = endDateListener;
	}

	public RangeMode getRangeMode() {
		return rangeMode;
	}

	public void setRangeMode(RangeMode rangeMode) {
		this.rangeMode = rangeMode;
	}

	public TimeUnits getRangeUnit() {
		return rangeUnit;
	}

	public void setRangeUnit(TimeUnits rangeUnit) {
		this.rangeUnit = rangeUnit;
	}

	public Integer getRangeLengthLiteral() {
		return rangeLengthLiteral;
	}

	public void setRangeLengthLiteral(Integer rangeLengthLiteral) {
		this.rangeLengthLiteral = rangeLengthLiteral;
	}

	public PropertyListenerDescriptor getRangeLengthListener() {
		return rangeLengthListener;
	}

	public void setRangeLengthListener(PropertyListenerDescriptor rangeLengthListener) {
		this.rangeLengthListener = rangeLengthListener;
	}

	public TimeUnits getIntervalUnits() {
		return intervalUnits;
	}

	public void setIntervalUnits(TimeUnits intervalUnits) {
		this.intervalUnits = intervalUnits;
	}

	public PropertyListenerDescriptor getIntervalLengthListener() {
		return intervalLengthListener;
	}

	public void setIntervalLengthListener(PropertyListenerDescriptor intervalLengthListener) {
		this.intervalLengthListener = intervalLengthListener;
	}

	public PropertyListenerDescriptor getReturnSizeListener() {
		return returnSizeListener;
	}

	public void setReturnSizeListener(PropertyListenerDescriptor returnSizeListener) {
		this.returnSizeListener = returnSizeListener;
	}

	public ReturnMode getReturnMode() {
		// Infers the mode from returnSizeLiteral when none was set: -5 gives OnChange, 0 gives
		// Natural and 10 gives Fixed; Interval is never inferred.
		if (returnMode == null) {
			if (returnSizeLiteral < 0) {
				return ReturnMode.OnChange;
			} else if (returnSizeLiteral == 0) {
				return ReturnMode.Natural;
			} else {
				return ReturnMode.Fixed;
			}
		} else {
			return returnMode;
		}
	}

	public Integer getIntervalLengthLiteral() {
		return intervalLengthLiteral;
	}

	public void setIntervalLengthLiteral(Integer intervalLengthLiteral) {
		this.intervalLengthLiteral = intervalLengthLiteral;
	}

	public void setReturnMode(ReturnMode returnMode) {
		this.returnMode = returnMode;
	}

	public Integer getReturnSizeLiteral() {
		return returnSizeLiteral;
	}

	public void setReturnSizeLiteral(Integer returnSize) {
		this.returnSizeLiteral = returnSize;
	}

	@Deprecated
	public void setReturnSize(int i) {
		setReturnSizeLiteral(i);
	}

	public AggregationMode getAggregationMode() {
		return aggregationMode;
	}

	public void setAggregationMode(AggregationMode aggregationMode) {
		this.aggregationMode = aggregationMode;
	}

	public ReturnFormat getReturnFormat() {
		return returnFormat;
	}

	public void setReturnFormat(ReturnFormat format) {
		this.returnFormat = format;
	}

	/**
	 * Pairs an indirect path node array with an optional column alias; a null alias is passed
	 * through to the query as is.
	 */
	public static class HistoricalTagPath {
		IndirectTagPathNode[] nodes;
		String alias;

		public HistoricalTagPath() {

		}

		public HistoricalTagPath(IndirectTagPathNode[] nodes, String alias) {
			this.nodes = nodes;
			this.alias = alias;
		}

		/**
		 * Leaves the alias null.
		 */
		public HistoricalTagPath(IndirectTagPathNode[] nodes) {
			this(nodes, null);
		}

		public IndirectTagPathNode[] getNodes() {
			return nodes;
		}

		public void setNodes(IndirectTagPathNode[] path) {
			this.nodes = path;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}


	}
}
