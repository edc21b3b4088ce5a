/*
 * Calculated pen whose function attribute selects the factory for the datasource that computes it.
 * getDataGrouping parses the attribute as a CalcFunction name. It returns the shared constant
 * factory, or a new function factory keyed by the driving pen name.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.Set;

/**
 * A calculated pen. This pen will generate its own data based on a function with a matching name
 * to its "function" attribute, using other pens and datasets as specified by its attributes. 
 */
public class CalcPen extends Pen {

    public CalcPen() {
        super();
    }

    public CalcPen(Dataset ds, int row) {
        super(ds, row);
    }

    public CalcPen(CalcPen copy) {
        super(copy);
    }


    @Override
    public PenType getType() {
        return PenType.Calculated;
    }


    public IPenDatasourceFactory getDataGrouping(Set<String> dynamicGroups) {

        String     funcName  = getString(PenAttribute.FUNCTION);
        // A missing or empty function name is rejected here, and a name matching no constant makes
        // valueOf throw IllegalArgumentException.
        if (TypeUtilities.isNullOrEmpty(funcName))
            throw new IllegalArgumentException(funcName);

        CalcFunction function = CalcFunction.valueOf(funcName);

        switch (function) {
            
        case Constant:
            return ConstantPenDatasource.FACTORY;
        
        // SPC functions
        case UCL:
        case UWL:
        case Avg:
        case LWL:
        case LCL:
        // Min and Max are grouped with the SPC limits and go to the SPC datasource factory, not to
        // a function factory of their own.
        case Min:
        case Max:
            return new SpcPenDatasource.SpcFuncFactory(getString(PenAttribute.DRIVING_PEN));

        case MovingAvg:
            return new MovingAveragePenDatasource.MovingAvgFactory( getString(PenAttribute.DRIVING_PEN) );

        case Multiply:
            return new MultiplyPenDatasource.MultiplyFunctionFactory(getString(PenAttribute.DRIVING_PEN));

        case RunningSum:
            return new RunningSumPenDatasource.RunningSumFunctionFactory(getString(PenAttribute.DRIVING_PEN));

        case Sum:
        case Difference:
            return new SumDiffPenDatasource.SumDiffPenFunctionFactory(getString(PenAttribute.DRIVING_PEN));

        case LinearRegression:
            return new LinearRegressionPenDatasource.LinearRegressionFactory(getString(PenAttribute.DRIVING_PEN));

        // Reached only by an enum constant added without a case above.
        default:
            throw new UnsupportedOperationException(funcName);

        }
    }

}
