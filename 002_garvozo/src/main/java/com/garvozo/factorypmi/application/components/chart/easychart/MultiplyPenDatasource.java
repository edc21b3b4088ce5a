/*
 * Builds a dataset in which each calculated pen is the driving pen's values times that pen's
 * numeric parameter, on the driving pen's timestamps. Multipliers are parsed once per call, then
 * every driving point is scaled for each pen. MultiplyFunctionFactory creates the datasource for
 * one driving pen name.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MultiplyPenDatasource extends AbstractFunctionPenDatasource {
	
	String drivingPenName;
	
	private MultiplyPenDatasource(String drivingPenName){
		this.drivingPenName = drivingPenName;
	}

	protected Dataset createDataset() {
		PenData source = referencedPens.get(drivingPenName);
		Object[] data = new Object[pens.size()+1];
		// One multiplier per pen, indexed like pens and like the value columns.
		double[] multipliers = new double[pens.size()];
		List<String> colNames = new ArrayList<String>(pens.size()+1);
		List<Class<?>> colTypes = new ArrayList<Class<?>>(pens.size()+1);
		
		colNames.add("t_stamp");
		colTypes.add(Date.class);
		
		for(int p=0; p<pens.size(); p++){
			colNames.add(pens.get(p).getPenName());
			colTypes.add(double.class);
			// The parameter must parse as a number; a blank or non-numeric value gives
			// NaN values for that pen only.
			try {
				multipliers[p]=Double.parseDouble(pens.get(p).getPen().getString(PenAttribute.FUNCTION_PARAM));
			} catch (NumberFormatException e) {
				multipliers[p]=Double.NaN;
			}
		}
		
		// If there is no driving pen or it has no points, the result keeps the same layout with
		// zero-length columns.
		if(source==null || source.getPointCount()==0){
			data[0]=new long[0];
			for(int p=0; p<pens.size(); p++){
				data[p+1]=new double[0];
			}
		}
		else {
			long[] times = new long[source.getPointCount()];
			double[][] values = new double[pens.size()][source.getPointCount()];
			for(int r=0; r<source.getPointCount(); r++){
				long x = Math.round(source.getXValue(r));
				times[r] = x;
				for(int p=0; p<pens.size(); p++){
					Number num1=source.getYValue(r);
					// The Y value is narrowed to float before scaling. A multiplier of 2.5 and a
					// value of 4 give 10.0, and a NaN value or multiplier gives NaN.
					values[p][r]=multipliers[p]*num1.floatValue();
				}
			}
			data[0]=times;
			for(int p=0; p<pens.size(); p++){
				data[p+1]=values[p];
			}
		}
		 return new OptimizedDataSet(colNames, colTypes, data);
	}
	
	public static class MultiplyFunctionFactory implements IPenDatasourceFactory{
		String penName;
		
		public MultiplyFunctionFactory(String penName){
			this.penName = penName;
		}
		
		
		public IPenDatasource createDatasource() {
			return new MultiplyPenDatasource(penName);
		}

	    /**
	     * No histogram source is offered for this function.
	     */
	    public IHistogramDatasource createHistogram() {
	    	return null;
	    }

	    public String toString(){
	    	return String.format("MovingAverageDatasource(pen=\"%s\")", penName);
	    }


		/**
		 * Equality and hash use only the exact class and penName, so two factories for the same
		 * driving pen compare equal and hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((penName == null) ? 0 : penName.hashCode());
			return result;
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MultiplyFunctionFactory other = (MultiplyFunctionFactory) obj;
			if (penName == null) {
				if (other.penName != null)
					return false;
			} else if (!penName.equals(other.penName))
				return false;
			return true;
		}
	}
}
