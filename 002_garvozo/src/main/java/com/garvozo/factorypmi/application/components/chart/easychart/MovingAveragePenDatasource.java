/*
 * Builds a dataset of moving averages for calculated pens that all follow one driving pen.
 * createDataset reads the driving pen's points once and feeds each Y value to one AvgStream per
 * pen, whose window is a fraction of getMillisRange for that pen. The result has a t_stamp column
 * taken from the driving pen's X values and one double column per pen. MovingAvgFactory creates
 * the datasource for one driving pen name.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MovingAveragePenDatasource extends AbstractFunctionPenDatasource {
	
	String drivingPenName;
	
	
	private MovingAveragePenDatasource(String drivingPenName){
		this.drivingPenName = drivingPenName;
	}

	protected Dataset createDataset() {
		PenData source = referencedPens.get(drivingPenName);
		// Data is column-major: slot 0 holds the long timestamps and slot p+1 holds pen p's
		// doubles, matching the column lists built below.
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
			// Zero-length arrays keep the same columns and types, so the dataset's shape does not
			// depend on whether the driving pen has points.
			data[0]=new long[0];
			for(int p=0; p<pens.size(); p++){
				data[p+1]=new double[0];
			}
		}
		else {
			long msRange = getMillisRange(source);
			AvgStream[] ranges = new AvgStream[pens.size()];
			
			for(int p=0; p<pens.size(); p++){
				// the parameter is the averaging window as a fraction (0..1) of the overall time range
				String range_str = pens.get(p).getPen().getString(PenAttribute.FUNCTION_PARAM);
				// Used when the parameter is blank or does not parse; parsed values are clamped,
				// so "1.5" gives 1.0 and "-3" gives 0.
				double range=.1;
				
				if(!TypeUtilities.isNullOrEmpty(range_str)){
					try{
						double percent = Double.parseDouble(range_str);
						range= Math.max(0, Math.min(1.0, percent));
					}
					catch(NumberFormatException e){
						warn(String.format("NumberFormatException for range parameter \"%s\" for pen \"%s\"",
								range_str, pens.get(p).getPenName()));
					}
				}
				// Example: a range of 3,600,000 with a fraction of .1 gives a window of 360,000.
				ranges[p] = new AvgStream(Math.round((double)msRange*range));
			}
			long[] times = new long[source.getPointCount()];
			double[][] values = new double[pens.size()][source.getPointCount()];
			for(int r=0; r<source.getPointCount(); r++){
				long x = Math.round(source.getXValue(r));
				times[r] = x;
				for(int p=0; p<pens.size(); p++){
					values[p][r]=ranges[p].next(x, source.getYValue(r));
				}
			}
			data[0]=times;
			for(int p=0; p<pens.size(); p++){
				data[p+1]=values[p];
			}
		}
		 return new OptimizedDataSet(colNames, colTypes, data);
	}
	
	
	/**
	 * Keeps a queue of points and their running sum, dropping old points from the front, so
	 * timestamps must arrive in non-decreasing order.
	 */
	private static class AvgStream{
		final long window;
		double sum;
		long now;
		Long first = null;
		
		LinkedList<Value> list = new LinkedList<Value>();
		
		AvgStream(long window){
			this.window = window;
		}
		
		/**
		 * NaN or infinite inputs give NaN and are not queued. Output stays NaN until the current
		 * point is a full window past the first. With a window of 10, (0,2) and (5,4) give NaN,
		 * (10,6) gives 12/3=4, and (15,8) drops (0,2) and gives 18/3=6.
		 */
		double next(long x, double y){
			if(Double.isNaN(y) || Double.isInfinite(y))
				return Double.NaN;
			if(first==null) first=x;
			
			list.add(new Value(x, y));
			sum += y;
			now = x;
			if(now-first<window)
				return Double.NaN;
			
			while(list.peek()!=null && list.peek().x < now-window){
				Value deleted = list.removeFirst();
				sum-=deleted.y;
			}
			return sum/list.size();
		}
		
		private class Value{
			final long x;
			final double y;
			
			public Value(long x, double y){
				this.x = x;
				this.y = y;
			}
		}
	}	
	
	public static class MovingAvgFactory implements IPenDatasourceFactory{
		String penName;
		public MovingAvgFactory(String penName){
			this.penName = penName;
		}

		
		public IPenDatasource createDatasource() {
			return new MovingAveragePenDatasource(penName);
		}

	    public IHistogramDatasource createHistogram() {
	    	return null;
	    }

	    public String toString(){
	    	return String.format("MovingAverageDatasource(pen=\"%s\")", penName);
	    }

		/**
		 * Equality and hash use only the exact class and penName, so two factories for the same
		 * driving pen are interchangeable as keys.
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
			MovingAvgFactory other = (MovingAvgFactory) obj;
			if (penName == null) {
				if (other.penName != null)
					return false;
			} else if (!penName.equals(other.penName))
				return false;
			return true;
		}
	}
}
