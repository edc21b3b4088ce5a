package com.garvozo.factorypmi.application.components.chart.easychart;

/**
 * A list of the different generators, functions and analysis functions available.
 * 
 * Generators are functions that generate data based on the start and end date with no reference to real pens.
 * 
 * Functions are functions that take scaled real pens as inputs and produce a new scaled pen.
 * 
 * Analysis functions are functions that take real pens as inputs and produce a limit like an SPC limit.
 */
public enum CalcFunction {
    
    // Generators
    Constant,

    // SPC Limits
    UCL,
    UWL,
    Avg,
    LWL,
    LCL,

    // Functions
    MovingAvg,
    Multiply,
    /**
     * Names are matched exactly through valueOf in CalcPen; Min and Max are routed there to the
     * SPC datasource, not to a function datasource.
     */
    Min,
    Max,
    RunningSum,
    Sum,
    Difference,
    LinearRegression,

}
