/*
 * Builds a calculated pen's data from a driving pen that is looked up by name in the inherited
 * referencedPens map. The result is a column dataset: timestamps first, then one column for each
 * pen in the inherited pens list. The nested factory builds one datasource per driving pen name.
 * Two factories are equal exactly when their pen names are equal.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Accumulates the driving pen's values, one output column per pen, sharing the driving pen's
 * timestamps. Values that are NaN or infinite add nothing and show as NaN at their point.
 */
public class RunningSumPenDatasource extends AbstractFunctionPenDatasource {

	String drivingPenName;

	private RunningSumPenDatasource(String drivingPenName){
		this.drivingPenName = drivingPenName;
	}

	/**
	 * Column 0 is named "t_stamp" and holds long millis; the rest are double columns. A missing or
	 * empty driving pen gives zero-length arrays in every column, so the dataset has no rows.
	 */
	protected Dataset createDataset() {
		PenData source = referencedPens.get(drivingPenName);
		Object[] data = new Object[pens.size()+1];
		List<String> colNames = new ArrayList<String>(pens.size()+1);
		List<Class<?>> colTypes = new ArrayList<Class<?>>(pens.size()+1);

		colNames.add("t_stamp");
		colTypes.add(Date.class);

		for(int p=0; p<pens.size(); p++){
			colNames.add(pens.get(p).getPenName());
			colTypes.add(double.class);
		}

		if(source==null || source.getPointCount()==0){
			data[0]=new long[0];
			for(int p=0; p<pens.size(); p++){
				data[p+1]=new double[0];
			}
		}
		else {
			long[] times = new long[source.getPointCount()];
			double[] sums = new double[source.getPointCount()];
			double sum = 0;
			for(int r=0; r<source.getPointCount(); r++){
				// X values are rounded to whole millis, so 1000.4 becomes 1000 and 1000.5 becomes
				// 1001.
				times[r] = Math.round(source.getXValue(r));
				double y = source.getYValue(r);
				// The running sum carries over a gap: the values 2, NaN, 3 give 2, NaN, 5.
				if(Double.isNaN(y) || Double.isInfinite(y)){
					sums[r] = Double.NaN;
				}
				else {
					sum += y;
					sums[r] = sum;
				}
			}
			data[0]=times;
			// Every pen on the same driving pen shows the same sum.
			for(int p=0; p<pens.size(); p++){
				// Each column gets its own copy of the array instead of sharing one.
				data[p+1]=sums.clone();
			}
		}
		return new OptimizedDataSet(colNames, colTypes, data);
	}

	public static class RunningSumFunctionFactory implements IPenDatasourceFactory{
		String penName;

		public RunningSumFunctionFactory(String penName){
			this.penName = penName;
		}

		public IPenDatasource createDatasource() {
			return new RunningSumPenDatasource(penName);
		}

		public IHistogramDatasource createHistogram() {
			return null;
		}

		public String toString(){
			return String.format("RunningSumDatasource(pen=\"%s\")", penName);
		}

		/**
		 * Hash and equality use only penName, with null names counted as equal, so they stay
		 * consistent with each other.
		 */
		@Override
		public int hashCode() {
			return penName == null ? 0 : penName.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			RunningSumFunctionFactory other = (RunningSumFunctionFactory) obj;
			return penName == null ? other.penName == null : penName.equals(other.penName);
		}
	}
}
