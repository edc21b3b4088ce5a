/*
 * Builds a dataset of calculated pens that add a secondary pen's Y values to the driving pen's, or
 * subtract them from it, row by row. initRefs looks up each pen's DRIVING_PEN and FUNCTION_PARAM
 * names among the chart's pens, stores the ones it finds in referencedPens and subscribes to their
 * changes. createDataset then takes the driving pen's X values as timestamps, and calculate pairs
 * Y values by row index. The constructor is private, so instances come from the nested factory,
 * keyed by pen name.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SumDiffPenDatasource extends AbstractFunctionPenDatasource {
	/**
	 * A pen's FUNCTION attribute must equal one of these exactly; calculate rejects any other
	 * name.
	 */
	public final static String SUM = "Sum";
	public final static String DIFF = "Difference";
	
	private String drivingPenName;

	/**
	 * 
	 * @param drivingPenName
	 *            Primary pen name.
	 */
	private SumDiffPenDatasource(String drivingPenName) {
		this.drivingPenName = drivingPenName;
	}

	@Override
	protected Dataset createDataset() {
		final PenData source = referencedPens.get(drivingPenName);
		Object[] data = new Object[pens.size() + 1];

		List<String> colNames = new ArrayList<String>(pens.size() + 1);
		List<Class<?>> colTypes = new ArrayList<Class<?>>(pens.size() + 1);
		colNames.add("t_stamp");
		colTypes.add(Date.class);
		
		for (int c = 0; c < pens.size(); c++) {
			Pen pen = pens.get(c).getPen();
			// If initRefs did not find this pen's FUNCTION_PARAM pen, the lookup yields null and
			// calculate fills every row with NaN.
			final PenData secondarySource = referencedPens.get(pen.get(PenAttribute.FUNCTION_PARAM));

			colNames.add(pen.getName());
			colTypes.add(double.class);
			
			double [] values = null;
			long [] times = null;
			
			String funcName = pen.getString(PenAttribute.FUNCTION);
			
			// With no usable source data, the time column is empty.
			if ((source == null) || (source.getPointCount() == 0)) {
				times = new long[0];
			} else {
				int pointCount = source.getPointCount();
				times = new long[pointCount];
				for (int row=0;row < pointCount;row++) {
					// X values are rounded to longs to fill the Date-typed time column.
					times[row] = Math.round(source.getXValue(row));
				}
			}
			try {
				// calculate returns an empty column when the source is missing or empty, and NaN
				// for rows the secondary pen cannot supply.
				values = calculate(source, secondarySource, funcName);
			}
			catch (Exception ex) {
				// An unknown function name leaves values null, so this pen's column is null in the
				// result.
				warn(String.format("Function \"%s\" not defined for pen \"%s\".", funcName,
						pen.getName()));
			}
			data[0] = times;
			data[c + 1] = values;
		}

		return new OptimizedDataSet(colNames, colTypes, data);
	}

	private double[] calculate(PenData source,
			PenData secondary,
			String funcName) {
		
		if (source == null || source.getPointCount() <= 0) {
			return new double[0];
		}
		// A missing secondary pen counts as zero points. With 3 source points and 2 secondary
		// points, row 2 is num1 combined with NaN, giving NaN.
		int secondaryCount = (secondary == null) ? 0 : secondary.getPointCount();
		
		double[] sumVals = new double[source.getPointCount()];

		// Rows are paired by index; source rows beyond the secondary pen's points yield NaN.
		for (int r = 0; r < source.getPointCount(); r++) {
			Number num1 = source.getYValue(r);
			Number num2 = (r < secondaryCount) ? secondary.getYValue(r) : Double.valueOf(Double.NaN);
			
			// The name is checked inside the row loop, so an invalid name throws on row 0 and no
			// partial array is returned.
			if (funcName.equals(SUM)) {
				sumVals[r] = num1.doubleValue() + num2.doubleValue();
			}
			else if (funcName.equals(DIFF)) {
				sumVals[r] = num1.doubleValue() - num2.doubleValue();
			}
			else {
				throw new IllegalArgumentException("Function name '" + funcName + "' invalid.");
			}
		}

		return sumVals;
	}

	public void initRefs(Map<String, PenData> allPens) {
		// The map is rebuilt on each call, so references stored by an earlier call are not kept.
		referencedPens = new HashMap<String, PenData>();
		for (PenData pds : pens) {
			Pen pen = pds.getPen();
			String penName = pen.getString(PenAttribute.DRIVING_PEN);
			String secondaryPenName = pen.getString(PenAttribute.FUNCTION_PARAM);
			// A pen missing either name is skipped, so neither of its pens is referenced or
			// listened to.
			if (TypeUtilities.isNullOrEmpty(penName) || TypeUtilities.isNullOrEmpty(secondaryPenName)) {
				continue;
			}
			PenData drivingPen = allPens.get(penName);
			PenData secondaryPen = allPens.get(secondaryPenName);
			if (drivingPen != null) {
				// containsKey keeps a pen shared by several calculated pens from being stored and
				// subscribed to more than once.
				if (!referencedPens.containsKey(penName)) {
					referencedPens.put(penName, drivingPen);
					drivingPen.addChangeListener(this);
				}
			} else {
				Logger.getLogger(getClass()).warn(
						String.format(
								"Unable to find pen \"%s\" for calculated pen \"%s\"",
								penName, pen.getGroupAndName()));
			}
			if (secondaryPen != null) {
				if (!referencedPens.containsKey(secondaryPenName)) {
					referencedPens.put(secondaryPenName, secondaryPen);
					secondaryPen.addChangeListener(this);
				}
			} else {
				Logger.getLogger(getClass()).warn(
						String.format(
								"Unable to find secondary pen \"%s\" for calculated pen \"%s\"",
								secondaryPenName, pen.getGroupAndName()));
			}
		}
	}

	/**
	 * A factory class for creating SumDiffPenDatasources, and a way to
	 * identify these uniquely.
	 */
	public static class SumDiffPenFunctionFactory implements
			IPenDatasourceFactory {

		String penName;

		public SumDiffPenFunctionFactory(String penName) {
			this.penName = penName;
		}

		public IPenDatasource createDatasource() {
			return new SumDiffPenDatasource(penName);
		}

		public IHistogramDatasource createHistogram() {
			return null;
		}

		@Override
		public String toString() {
			return String.format("SumOrDifferenceCalculatingDatasource(pen=\"%s\")", penName);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Identity depends on the pen name alone, so factories for the same pen are equal and
			// hash alike.
			result = prime * result
					+ ((penName == null) ? 0 : penName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			SumDiffPenFunctionFactory other = (SumDiffPenFunctionFactory) obj;
			if (penName == null) {
				if (other.penName != null) {
					return false;
				}
			} else if (!penName.equals(other.penName)) {
				return false;
			}
			return true;
		}
	}
}
