/*
 * Fits a least-squares straight line through one referenced pen's good-quality, finite points. It
 * returns a dataset with a t_stamp column plus one column per pen, and each pen column holds the
 * line evaluated at every timestamp of the driving pen. X values are shifted by the first point's
 * x before summing, which keeps the sums of squares smaller. Instances are created only through
 * the nested factory, whose equality rests on the driving pen name and which supplies no
 * histogram.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Datasource that compute a least squares linear regression for a data set
 * and add the resulting line as a new data series to a pen history data source...
 */
public class LinearRegressionPenDatasource extends AbstractFunctionPenDatasource
{
    /**
     * The pen whose data will be used to compute the regression.
     */
    private final String drivingPenName;

    private LinearRegressionPenDatasource(String drivingPenName)
    {
        this.drivingPenName = drivingPenName;
    }

    @Override
    protected Dataset createDataset()
    {
        // A missing driving pen, or one with no points, yields zero-length columns rather than an
        // error.
        PenData source = referencedPens.get(drivingPenName);

        // Slot 0 holds the time array, and slot p+1 holds the values for pen p.
        Object[] data = new Object[pens.size()+1];
        List<String> colNames = new ArrayList<String>(pens.size()+1);
        List<Class<?>> colTypes = new ArrayList<Class<?>>(pens.size()+1);

        colNames.add("t_stamp"); // matches the base dataset format
        colTypes.add(Date.class);

        for (int p=0; p<pens.size(); p++)
        {
            colNames.add(pens.get(p).getPenName());
            colTypes.add(double.class);
        }

        if (source == null || source.getPointCount() == 0)
        {
            data[0] = new long[0];
            for (int p=0; p<pens.size(); p++)
            {
                data[p+1] = new double[0];
            }
        } else
        {
            long[] times = new long[source.getPointCount()];
            double[][] values = new double[pens.size()][source.getPointCount()];

            double sumX = 0;
            double sumY = 0;
            double sumXsquared = 0;
            double sumXy = 0;

            double x0 = source.getXValue(0);

            int count = 0;

            for (int i=0; i<source.getPointCount(); i++)
            {
                double x = source.getXValue(i) - x0;
                double y = source.getYValue(i);

                // Every point's time is kept, including points excluded from the fit, so output
                // rows match source rows one to one.
                times[i] = Math.round(source.getXValue(i));

                // only use points with good quality and a finite value
                if (isGoodQuality(source, i) && !Double.isNaN(y) && !Double.isInfinite(y))
                {
                    count++;

                    sumX += x;
                    sumY += y;
                    sumXsquared += x * x;
                    sumXy += x * y;
                }
            }

            try
            {
                // For the points (0,1), (1,3), (2,5): count is 3, sumX is 3, sumY is 9,
                // sumXsquared is 5 and sumXy is 13. The denominator is 6, the intercept is
                // (45−39)/6=1 and the slope is (39−27)/6=2. With fewer than two distinct good x
                // values, the double division gives NaN or infinity instead of throwing.
                double denominator = (count * sumXsquared - sumX * sumX);
                double intercept = (sumY * sumXsquared - sumX * sumXy) / denominator;
                double slope = (count * sumXy - sumX * sumY) / denominator;

                for (int pen=0; pen<pens.size(); pen++){
                    for (int i=0; i<source.getPointCount(); i++)
                    {
                        // Every pen column receives the same line values.
                        values[pen][i] = intercept + slope * (source.getXValue(i) - x0);
                    }
                }
            } catch (ArithmeticException e)
            {
                throw new IllegalArgumentException(e);
            }

            data[0] = times;
            // The row arrays of values are placed in data[1..] by reference.
            System.arraycopy(values, 0, data, 1, pens.size());
        }

        return new OptimizedDataSet(colNames, colTypes, data);
    }

    private boolean isGoodQuality(PenData source, int row)
    {
        // Each call overwrites the inherited dataset field with the source pen's dataset before
        // reading quality.
        dataset = source.getDataSet();
        QualityCode quality = dataset.getQualityAt(row, 1);
        return quality.isGood();
    }

    public static class LinearRegressionFactory implements IPenDatasourceFactory
    {
        private final String penName;

        public LinearRegressionFactory(String penName)
        {
            this.penName = penName;
        }

        @Override
        public IPenDatasource createDatasource()
        {
            return new LinearRegressionPenDatasource(penName);
        }

        @Override
        public IHistogramDatasource createHistogram()
        {
            return null;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LinearRegressionFactory that = (LinearRegressionFactory) o;

            // The factories are equal when both pen names are null or the names are equal, which
            // matches hashCode below.
            return !(penName != null ? !penName.equals(that.penName) : that.penName != null);

        }

        @Override
        public int hashCode()
        {
            return penName != null ? penName.hashCode() : 0;
        }
    }
}
