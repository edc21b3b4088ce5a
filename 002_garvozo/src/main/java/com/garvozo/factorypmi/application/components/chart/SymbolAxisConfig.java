/*
 * Holds the user-editable settings for a JFreeChart SymbolAxis, a numeric axis whose tick labels
 * come from a list of strings, plus optional alternating grid bands. createAxis builds the axis
 * from the comma-separated symbols, then runs the inherited configureAxis chain before applying
 * the band settings. createCopy and copyInto duplicate every field, including those held by the
 * parent configs.
 */
package com.garvozo.factorypmi.application.components.chart;

import java.awt.Color;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.SymbolAxis;

public class SymbolAxisConfig extends NumberAxisConfig {

	private String symbolsString;
	private boolean gridBandsVisible;
	/**
	 * Defaults are taken from SymbolAxis's own band paints, so an untouched config draws bands the
	 * same way a plain SymbolAxis would.
	 */
	private Color gridBandsColor = (Color) SymbolAxis.DEFAULT_GRID_BAND_PAINT;
	private Color gridBandsAlternateColor = (Color) SymbolAxis.DEFAULT_GRID_BAND_ALTERNATE_PAINT;
		
	@Override
	public Axis createAxis() {
		String[] symbols = null;
		if (symbolsString != null) {
			// The split is literal, with no trimming: "A, B,C" yields "A", " B" and "C", which
			// label the values 0, 1 and 2. Trailing empty entries are dropped.
			symbols = symbolsString.split(","); 
		}
		Axis sa = new SymbolAxis(null, symbols);
		configureAxis(sa);
		return sa;
	}
	
	/** 
	 * @see com.garvozo.factorypmi.application.components.chart.AxisConfig#createCopy()
	 */
	@Override
	public AxisConfig createCopy() {
		SymbolAxisConfig config = new SymbolAxisConfig();
		copyInto(config);
		return config;
	}
	
	protected void copyInto(AxisConfig ac) {
		super.copyInto(ac);
		// The cast needs the target to be a SymbolAxisConfig, which createCopy guarantees by
		// passing in a fresh instance.
		SymbolAxisConfig sa = (SymbolAxisConfig) ac;
		sa.setSymbolsString(symbolsString);
		sa.setGridBandsVisible(gridBandsVisible);
		sa.setGridBandsColor(gridBandsColor);
		sa.setGridBandsAlternateColor(gridBandsAlternateColor);
	}

	protected void configureAxis(Axis axis) {
		super.configureAxis(axis);
		SymbolAxis sa = (SymbolAxis) axis;
		sa.setGridBandsVisible(gridBandsVisible);
		sa.setGridBandPaint(gridBandsColor);
		sa.setGridBandAlternatePaint(gridBandsAlternateColor);
	}
	
	protected void initProperties() {
		super.initProperties();
		addProp("symbolsString", "Symbols String", this);
		addProp("gridBandsVisible", "Grid Bands Visible", this);
		addProp("gridBandsColor", "Grid Bands Color", this);
		addProp("gridBandsAlternateColor", "Grid Bands Alternate Color", this);
	}

	public String getSymbolsString() {
		return symbolsString;
	}

	public void setSymbolsString(String symbolsString) {
		this.symbolsString = symbolsString;
	}

	public boolean isGridBandsVisible() {
		return gridBandsVisible;
	}

	public void setGridBandsVisible(boolean gridBandsVisible) {
		this.gridBandsVisible = gridBandsVisible;
	}

	public Color getGridBandsColor() {
		return gridBandsColor;
	}

	public void setGridBandsColor(Color gridBandsColor) {
		this.gridBandsColor = gridBandsColor;
	}

	public Color getGridBandsAlternateColor() {
		return gridBandsAlternateColor;
	}

	public void setGridBandsAlternateColor(Color gridBandsAlternateColor) {
		this.gridBandsAlternateColor = gridBandsAlternateColor;
	}
	
}
