/*
 * Serves tag-history pens. The class collects pens, acts as its own query parameters by reading
 * dates, resolution and flags from the chart, and pushes each result back to the pens. setChart
 * must run after the pens are added, since it builds the path list from their tag paths. addPen
 * gives each pen a column equal to its position plus one, matching a wide result with time in
 * column 0. setData hands each dataset to every pen, then fires one change per distinct parent
 * dataset.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.factorypmi.application.gateway.TagHistoryQuery;
import com.garvozo.ignition.client.util.ClientQualifiedPathUtils;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.util.Flags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Actually does the work of querying the gateway, parsing tag paths, etc.
 */
public class TagHistoryPenDatasource extends AbstractChartQuery implements IPenDatasource, TagHistoryQueryParams {
	private final List<PenData> pens = new ArrayList<PenData>();
	/**
	 * A set, so a parent dataset shared by several pens fires only once per update.
	 */
	private final Set<PenDataset> datasets =  new HashSet<PenDataset>();
	List<QualifiedPath> paths;
	List<String> columnNames;
	AggregationMode aggMode;

	public TagHistoryPenDatasource(AggregationMode aggMode) {
		super();
		this.aggMode = aggMode;
	}


	public void addPen(PenData pen) {
		pens.add(pen);
		if(pen.getParentDataset()!=null) {
			datasets.add(pen.getParentDataset());
		}
		pen.setXValIndex(0);
		// The first pen added gets column 1 and the second gets column 2, after the time column.
		pen.setColumnIndex(pens.size());
	}

	public void initRefs(Map<String, PenData> allPens) {
	}

	@Override
	public String toString() {
		return String.format("TagHistoryPenDatasource(tags=%s, returnSize=%d, startDate=%s, endDate=%s)",
				paths, getReturnSize(), TypeUtilities.toString(getStartDate()), TypeUtilities.toString(getEndDate()));
	}

	@Override
	protected String getQuasiPropertyName() {
		return String.format("TagHistoryQuery(tags=%s)", paths);
	}

	@Override
	protected Object registerQuery(int pollTime, boolean runOnce) {
		TagHistoryQuery query = new TagHistoryQuery(this);
		return QueryManager.getInstance().registerQuery(query, this, Dataset.class, pollTime, runOnce, true);
	}

	public Dataset getDataset() {
		return data;
	}

	@Override
	public int getNumDatapoints() {
		if(data==null)return 0;
		// Counts one point per pen per row, so 100 rows and 3 pens give 300.
		return data.getRowCount()*pens.size();
	}

	@Override
	protected void setData(Dataset data) {
		super.setData(data);
		for(PenData pen : pens){
			pen.setData(data);
		}

		for(PenDataset dataset: datasets) {
			dataset.fireChange();
		}
	}

	@Override
	protected void setChart(PMIEasyChart chart) {
		super.setChart(chart);

		if(paths==null || paths.size()!=pens.size()) {
			paths = new ArrayList<QualifiedPath>(pens.size());
		}
		paths.clear();
		for(int i=0;i<pens.size(); i++){
			String pathStr = pens.get(i).getPen().getString(PenAttribute.TAG_PATH);
			try {
				paths.add(ClientQualifiedPathUtils.toPathFromHistoricalString(chart.getAppContext(), pathStr));
			} catch (Exception e) {
				// A placeholder path keeps paths aligned index for index with pens and their
				// columns.
				paths.add(QualifiedPath.of("histprov", "", "tag", "INVALID"));
				log.warn("Error parsing tag path.", e);
			}
		}
	}

	public boolean isZoomTracking() {
		return true;
	}

	public Aggregate getAggregationMode() {
		return aggMode;
	}

	public List<Aggregate> getColumnAggregationModes() {
		return null;
	}

	public ReturnFormat getReturnFormat() {
		return ReturnFormat.Wide;
	}

	public List<? extends Path> getPaths() {
		return paths!=null?paths:Collections.<QualifiedPath>emptyList();
	}

	public List<String> getAliases() {
		return columnNames;
	}

	/**
	 * Mode 0 uses the configured resolution, or the horizontal resolution when that is 0. Mode 3
	 * always uses the horizontal resolution, and modes 1 and 2 return -1 and 0. Any other mode
	 * falls back to the configured resolution.
	 */
	public int getReturnSize() {
		switch(chart.getTagHistoryResolutionMode()) {
		case 0:
			if(chart.getTagHistoryResolution()==0) {
				return chart.getHorizontalResolution();
			}
			break;
		case 1:
			return -1;
		case 2:
			return 0;
		case 3:
			return chart.getHorizontalResolution();
		default:
			break;
		}
		return chart.getTagHistoryResolution();
	}

	public Date getStartDate() {
		return chart.getZoomedStartDate();
	}

	/**
	 * Defaults to the current time if the zoomed end date is null.
	 */
	public Date getEndDate() {
		Date end = chart.getZoomedEndDate();
		if(end==null) {
			end = new Date();
		}
		return end;
	}

	public Flags getQueryFlags() {
		// Each setting ORs in its own bit independently, so any combination of the four can be
		// set.
		Flags ret = new Flags();
		if(!chart.getTagHistoryAllowInterpolation()) {
			// no interpolation
			ret = ret.or(8);
		}
		if(chart.getTagHistoryIgnoreBadData()) {
			// ignore bad quality
			ret = ret.or(64);
		}
		if(!chart.getTagHistoryValidateScanclass()) {
			// don't validate scan class
			ret = ret.or(4);
		}
		if(chart.getTagHistoryBypassCache()) {
			// never use cache
			ret = ret.or(2);
		}
		return ret;
	}
}
