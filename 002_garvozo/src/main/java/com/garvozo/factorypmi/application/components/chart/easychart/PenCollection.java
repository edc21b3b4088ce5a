package com.garvozo.factorypmi.application.components.chart.easychart;

/**
 * Implemented by objects which have a collection/array of pens.
 */
public interface PenCollection {
	/**
	 * Number of pens, valid as the exclusive bound for getPen indexes.
	 */
	public int getPenCount();
	public Pen getPen(int idx);
}
