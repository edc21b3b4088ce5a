/*
 * Builds a dataset for statistical-control pens. Each pen gets one constant column computed from
 * the driving pen's Y values, repeated over evenly spaced timestamps from the chart's start date.
 * Each pen's FUNCTION attribute selects the mean, the minimum, the maximum, or the mean plus a
 * multiple of the population standard deviation. Each statistic is computed at most once per call
 * and shared across pens. The nested factory keys instances by driving pen name alone.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SpcPenDatasource extends AbstractFunctionPenDatasource {
	/**
	 * Key into referencedPens; if no entry exists, every statistic below comes out NaN.
	 */
	String drivingPenName;
	
	public SpcPenDatasource(String drivingPenName) {
		this.drivingPenName = drivingPenName;
	}
	

	@Override
	protected Dataset createDataset() {
		PenData source = referencedPens.get(drivingPenName);
		// Output always has a quarter of the chart's horizontal resolution in rows; a resolution
		// under 4 gives zero rows.
		int resolution = chart.getHorizontalResolution() / 4;
		long msRange = getMillisRange(source);
		// A horizontal resolution of 800 gives 200 rows, so a 3,600,000 ms range steps 18,000 ms
		// per row; the guard avoids dividing by zero rows.
		long msStep = resolution > 0 ? msRange / resolution : 0;
		
		Object [] data = new Object[pens.size() + 1];
		long time = chart.getStartDate().getTime();
		long [] timeColumn = new long[resolution];
		for (int r=0; r < resolution; r++) {
			timeColumn[r] = time;
			time += msStep;
		}
		data [0] = timeColumn;
		List<String> colNames = new ArrayList<String>(pens.size() + 1);  
		List<Class<?>> colTypes = new ArrayList<Class<?>>(pens.size() + 1);
		colNames.add("t_stamp");
		colTypes.add(Date.class);
		
		// Null means not yet computed in this call, so pens sharing a statistic reuse one pass
		// over the data.
		Double mean = null;
		Double min = null;
		Double max = null;
		Double stdDev = null;
		
		for (int c=0; c < pens.size(); c++) {
			Pen pen = pens.get(c).getPen();
			colNames.add(pen.getName());
			colTypes.add(double.class);
			
			double val;
			final String funcName = pen.getString(PenAttribute.FUNCTION);
			try {
				// valueOf throws for any name that is not a CalcFunction constant, null included;
				// the catch turns that into a warning and a NaN column.
				CalcFunction function = CalcFunction.valueOf(funcName);
				
				switch (function) {
					case Avg:
						if (mean == null) {
							mean = mean(source);
						}
						val = mean;
						break;

					case Min:
						if (min == null) {
							min = min(source);
						}
						val = min;
						break;
						
					case Max:
						if(max == null) {
							max = max(source);
						}
						val = max;
						break;

					case LCL:
					case LWL:
					case UCL:
					case UWL:
						if (mean == null) {
							mean = mean(source);
						}
						if (stdDev == null) {
							stdDev = stdDev(source,mean);
						}
						if (Double.isNaN(stdDev)) {
							val = Double.NaN;
						} else {
							// With mean 10 and deviation 2, UCL is 10 + 3*2 = 16 and LWL is 10 -
							// 2*2 = 6.
							val = mean + (multiplier(function) * stdDev);
						}
						break;
						
					default:
						warn(String.format("Function \"%s\" not supproted by this dataset for pen \"%s\".", funcName, pen.getName()));
						val = Double.NaN;
				}
			}
			catch (Exception ex) {
				warn(String.format("Function \"%s\" not defined for pen \"%s\".", funcName, pen.getName()));
				val = Double.NaN;
			}
			
			double [] values = new double[resolution];
			Arrays.fill(values, val);
			
			data[c+1] = values;
		}
		
		return new OptimizedDataSet(colNames,colTypes,data);
	}
	
	/**
	 * Gives each limit its distance from the mean in standard deviations: three for control limits
	 * and two for warning limits, negative for lower ones; any other function throws.
	 */
	private int multiplier(CalcFunction f) {
		switch (f){
		case LCL:
			return -3;
		case LWL:
			return -2;
		case UCL:
			return 3;
		case UWL:
			return 2;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Divides by the count of finite points, not by that count minus one; values 2, 4 and 6 with
	 * mean 4 give sqrt(8/3), about 1.63.
	 */
	private double stdDev(PenData input,double mean) {
		if (input != null && input.getPointCount() > 0 && !Double.isNaN(mean)) {
			double sum = 0;
			int pointCount = 0;
			for (int i=0; i < input.getPointCount(); i++) {
				double y = input.getYValue(i);
				if (!Double.isNaN(y) && !Double.isInfinite(y)) {
					sum += Math.pow(y-mean, 2);
					pointCount++;
				}
			}
			if (pointCount == 0) { return Double.NaN; }		
			return Math.sqrt(sum/pointCount);
		}
		return Double.NaN;
	}

	/**
	 * A NaN running minimum is replaced by the first non-NaN value, so leading NaNs do not stick;
	 * infinities count as real values here.
	 */
	private double min(PenData input) {
		if (input != null && input.getPointCount() > 0) {
			double min = input.getYValue(0);
			int i;
			for (i=0; i < input.getPointCount(); i++) {
				double y = input.getYValue(i);
				if (y < min || (Double.isNaN(min) && !Double.isNaN(y))) {
					min = y;
				}
			}
			if (i == 0) {
				return Double.NaN;
			} else {
				return min;
			}
		} else {
			return Double.NaN;
		}
	}

	private double max(PenData input) {
		if (input != null && input.getPointCount() > 0) {
			double max = input.getYValue(0);
			int i;
			for (i=0; i < input.getPointCount(); i++) {
				double y = input.getYValue(i);
				if (y > max || (Double.isNaN(max) && !Double.isNaN(y))) {
					max = y;
				}
			}
			if (i == 0) {
				return Double.NaN;
			} else {
				return max;
			}

		} else {
			return Double.NaN;
		}
	}

	/**
	 * Averages only finite Y values: 1, NaN and 5 give 3; with no finite point the result is NaN.
	 */
	private double mean(PenData input) {
		if (input != null && input.getPointCount() > 0) {
			double sum = 0.0;
			int realPointCount = 0;
			for (int i=0; i < input.getPointCount(); i++) {
				double y = input.getYValue(i);
				if (!Double.isNaN(y) && !Double.isInfinite(y)) {
					realPointCount++;
					sum += y;
				}
			}
			if (realPointCount == 0) {
				return Double.NaN;
			}
			else {
				return sum / realPointCount;
			}
		}
		else {
			return Double.NaN;
		}
	}
	
	public static class SpcFuncFactory implements IPenDatasourceFactory {

		String drivingPenName;

		public SpcFuncFactory(String drivingPenName) {
			this.drivingPenName = drivingPenName;
		}

		public IPenDatasource createDatasource() {
			return new SpcPenDatasource(drivingPenName);
		}

		public IHistogramDatasource createHistogram() {
			return null;
		}

		@Override
		public String toString() {
			return String.format("SPCDatasource(pen=\"%s\")", drivingPenName);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((drivingPenName == null) ? 0 : drivingPenName.hashCode());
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
			SpcFuncFactory other = (SpcFuncFactory) obj;
			if (drivingPenName == null) {
				if (other.drivingPenName != null) {
					return false;
				}
			} else if (!drivingPenName.equals(other.drivingPenName)) {
				return false;
			}
			return true;
		}
	}
}
