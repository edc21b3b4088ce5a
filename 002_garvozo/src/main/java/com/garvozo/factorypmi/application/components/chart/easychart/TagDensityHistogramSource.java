/*
 * Feeds a chart histogram from a tag density query. addPen collects tag paths, and registerQuery
 * parses them and registers a query over the chart's histogram start and end dates. When results
 * arrive, setData notifies the chart. getHistogram wraps the latest data in an inner class that
 * resamples density values onto pixel columns. The pen-style accessors return zero, null and
 * false.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.factorypmi.application.gateway.TagDensityQuery;
import com.garvozo.ignition.client.util.ClientQualifiedPathUtils;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A Datasource used for building histograms from a TagDensityQuery over the
 * chart's histogram time period.
 */
public class TagDensityHistogramSource extends AbstractChartQuery implements IHistogramDatasource {

	private List<String> paths = new ArrayList<String>();

	public TagDensityHistogramSource() {
		super();
	}

	public void addPen(PenData pen) {
		// Null pens are ignored; paths keep insertion order and may repeat.
		if(pen==null)return;
		Pen p = pen.getPen();
		paths.add(p.getString(PenAttribute.TAG_PATH));
	}

	public IHistogram getHistogram() {
		return new TagDensityHistogram(getData());
	}

	public void initRefs(Map<String, PenData> allPens) {
	}

	/**
	 * An IHistogram implementation which takes the output of a TagDensityQuery and formats it appropriately.
	 */
	private static class TagDensityHistogram extends IHistogram {
		Dataset dataset;

		public TagDensityHistogram(Dataset dataset) {
			this.dataset = dataset;
		}

		/**
		 * Pixel columns are walked left to right with one row cursor that only moves forward, so
		 * dataset times must ascend. Each column gets the density of the last row whose time is
		 * before the column's date, or 0 before the first row.
		 */
		public float[] createHistogramArray(long startDate, long endDate, int width) {
			float[] rv = new float[width];
			Arrays.fill(rv, 0);

			int row = -1;
			if(dataset==null || dataset.getRowCount()<=0) {
				return rv;
			}

			for(int i=0;i<width;i++){
				long date = widthToDate(i, startDate, endDate, width);
				row = advance(row, date);
				rv[i] = getDensity(row);
			}

			return rv;
		}

		private int advance(int row, long date) {
			// getTime returns Long.MAX_VALUE past the last row, which stops the cursor there.
			while(getTime(row+1)<date) {
				row++;
			}
			return row;
		}

		private long getTime(int row) {
			if(row<0) {
				return Long.MIN_VALUE;
			}else if(row>=dataset.getRowCount()) {
				return Long.MAX_VALUE;
			}else{
				return ((Date)dataset.getValueAt(row, 0)).getTime();
			}
		}

		private float getDensity(int row) {
			if(row<0) {
				return 0;
			}else if(row>=dataset.getRowCount()) {
				return TypeUtilities.toFloat(dataset.getValueAt(dataset.getRowCount()-1, 1));
			} else {
				return TypeUtilities.toFloat(dataset.getValueAt(row, 1));
			}
		}
	}

	/**
	 * @return The number of Datapoints in the underlying dataset. Not that useful here.
	 */
	public int getNumDatapoints() {
		return 0;
	}

	/**
	 * @return Always null; the data is exposed through getHistogram().
	 */
	public Dataset getDataset() {
		return null;
	}

	/**
	 * @return false; this datasource does not track the chart's zoom.
	 */
	public boolean isZoomTracking() {
		return false;
	}

	@Override
	protected Object registerQuery(int pollTime, boolean runOnce) {
		List<QualifiedPath> qPaths = new ArrayList<QualifiedPath>(paths.size());
		for(String path : paths) {
			try {
				qPaths.add(ClientQualifiedPathUtils.toPathFromHistoricalString(chart.getAppContext(), path));
			} catch (Exception e) {
				// A path that fails to parse is logged and left out, and the query runs on the
				// rest.
				log.warn("Error parsing tag path.", e);
			}
		}
		TagDensityQuery query = new TagDensityQuery(qPaths,
				chart.getHistogramStartDate(),
				chart.getHistogramEndDate());
		// Passes a fixed poll time of 0 and runOnce true rather than the values given to this
		// method.
		return QueryManager.getInstance().registerQuery(query, this, Dataset.class, 0, true, true);
	}

	@Override
	protected String getQuasiPropertyName() {
		return String.format("TagDensityQuery(tags=%s)", paths);
	}

	@Override
	protected void setData(Dataset data) {
		super.setData(data);
		if(chart!=null) {
			chart.histogramDataUpdated();
		}
	}


}
