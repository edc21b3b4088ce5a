/*
 * Generates pens that hold one value over the whole date range. startup builds one column per pen,
 * filled with its parsed function parameter, plus a timestamp column spread evenly over the
 * chart's range. updateData assembles these columns into a dataset and hands it to the EDT. When
 * the chart polls, a shared daemon timer reruns updateData at the poll rate, so the time column
 * follows the moving range while the value arrays stay as built at startup; shutdown cancels this
 * instance's task.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Supplies data for a "Constant" pen. A constant pen will display the same value throughout its
 * date range.
 */
public class ConstantPenDatasource extends AbstractCalculatedPenDatasource {

    /**
     * Shared factory; constant pens have no histogram, so createHistogram returns null.
     */
    public static final IPenDatasourceFactory FACTORY = new IPenDatasourceFactory() {
        
        @Override
        public IPenDatasource createDatasource() {
            return new ConstantPenDatasource();
        }
        
        @Override
        public IHistogramDatasource createHistogram() {
            return null;
        }
    };

    /** how many points we're generating */
    private int resolution;
    private List<String> colNames;
    private List<Class<?>> colTypes;
    
    private List<double[]> penColumns;

    /** used to queue refresh events */
    private static Timer timer;
    private TimerTask updateTask;

    public ConstantPenDatasource() {

    }

    public void startup(PMIEasyChart chart) {

        super.startup(chart);

        // A quarter of the horizontal resolution, using integer division; for example, 800 gives
        // 200 points.
        resolution = chart.getHorizontalResolution()/4;

        // Room for pens plus one, because column 0 is the timestamp.
        colNames = new ArrayList<String>(pens.size() + 1);
        colTypes = new ArrayList<Class<?>>(pens.size()+1);
        penColumns = new ArrayList<double[]>(pens.size());

        colNames.add("t_stamp");
        colTypes.add(Date.class);
        
        for (int c = 0; c < pens.size(); c++) {
            Pen pen = pens.get(c).getPen();
            
            colNames.add(pen.getName());
            colTypes.add(double.class);
            
            // parse the function parameter as a constant
            String constParam = pen.getString(PenAttribute.FUNCTION_PARAM);
            double val;
            
            // A missing or unparsable value becomes NaN with a warning instead of failing startup.
            if (TypeUtilities.isNullOrEmpty(constParam)) {
                val = Double.NaN;
                warn(String.format("Pen \"%s\" has no constant value specified.", pen.getName()));
            } else {
                try {
                    val = (Double) TypeUtilities.coerceLocaleSafe(
                            constParam, Double.class);
                } catch (ClassCastException e) {
                    val = Double.NaN;
                    warn(String.format("Pen \"%s\" has illegal constant value: %s", 
                            pen.getName(), constParam));
                }
            }

            // Each pen gets one array of resolution copies of its value, and every later refresh
            // reuses these same arrays.
            double[] values = new double[resolution];
            Arrays.fill(values, val);
            penColumns.add(values);
        }

        // initialize a dataset with our information
        updateData();
        
        // We do queue a timer to poll if polling is turned on, but we still set values above once
        if (chart.isPolling()) {
            // The timer is static and created lazily under the class lock, so all constant
            // datasources share one daemon thread.
            initTimer();
            updateTask = new TimerTask() {
                @Override
                public void run() {
                    updateData();
                }
            };
            int rate = chart.getEffectivePollRate();
            // The first run comes one poll period after startup and then repeats every period; for
            // example, 5000 gives a refresh every 5000 ms.
            timer.schedule(updateTask, rate, rate);
        }
    }

    private synchronized static void initTimer() {
        if (timer == null)
            timer = new Timer("easychart-const-gen", true);
    }
    
    private void updateData() {

        // Index 0 holds the time column and index i+1 holds the i-th pen's values, matching the
        // column indexes set in addPen.
        Object[] data = new Object[pens.size()+1];
        
        // regenerate the time column according to our range and resolution
        long[] timeColumn = createTimeColumn();

        data[0] = timeColumn;
        for (int i = 0; i < penColumns.size(); i++) {
            data[i+1] = penColumns.get(i);
        }

        // When polling, this runs on the timer thread, so the new dataset is handed to the pens on
        // the EDT.
        setDatasetLater(new OptimizedDataSet(colNames, colTypes, data));
    }
    

    private long[] createTimeColumn() {

        // calculate our time values
        Date startDate = chart.getStartDate();
        Date endDate = chart.getEndDate();
        // A null end date means now, so each refresh stretches the range up to the current time.
        if (endDate == null)
            endDate = new Date();
        long msRange = Math.max(0, endDate.getTime() - startDate.getTime());
        // The remainder is dropped. For example, 3,600,000 ms at resolution 200 gives 18,000 ms
        // steps, so the last timestamp is start plus 3,582,000 ms.
        long msStep = msRange/resolution;

        long time = startDate.getTime();
        long[] timeColumn = new long[resolution];
        for (int r = 0; r < resolution; r++) {
            timeColumn[r] = time;
            time += msStep;
        }

        return timeColumn;
    }
    

    @Override
    public void shutdown() {
        super.shutdown();
        // updateTask is set only when polling. Cancelling it stops this pen's refreshes, but the
        // shared timer thread stays alive.
        if (updateTask != null)
            updateTask.cancel();
    }

    @Override
    public String toString() {
        return "Constant Pen Datasource";
    }

}
