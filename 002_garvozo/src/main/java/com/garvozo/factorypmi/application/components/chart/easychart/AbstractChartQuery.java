package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.LoadingMonitor;
import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.application.gateway.IQueryResponseListener;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.apache.log4j.Logger;

/**
 * Query base for all chart query types
 */
public abstract class AbstractChartQuery implements IQueryResponseListener {

    // The information we want to show on the chart.
    protected Dataset data;

    protected PMIEasyChart chart;

    // Query manager key
    private transient Object qmKey = null;

    // last known polltime sent to the query manager for this query.
    private int pollTime;

    // last known runonce value sent to query manager.
    private boolean runOnce;

    protected boolean showWarnings;

    protected QualityCode badQuality = QualityCode.Error_DatabaseQuery;

    protected Logger log = Logger.getLogger(PMIEasyChart.class);


    @Override
    public String getTargetFullPath() {
        BindingRoot window = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, chart);
        if(window != null) {
            return window + "." + window.getPathForComponent(chart);
        }
        // Fallback shown when the chart is not inside a BindingRoot.
        return "<i>Unknown property path</i>";
    }

    protected void warn(String err) {
        if (showWarnings) {
            System.err.println(err);
        }
    }

    protected void setChart(PMIEasyChart chart) {
        this.chart = chart;
        // Poll settings are captured here and used when the query registers, so later chart
        // changes do not reach an already registered query.
        pollTime = chart.getEffectivePollRate();
        // runonce has been set to !pollingchartoption.
        runOnce = ! chart.isPolling();
        showWarnings = chart.isShowWarnings();
    }

    /**
     * The query has been created and should be "started".
     * This is a signal to register the query as running with the gateway query manager.
     */
   public void startup(PMIEasyChart chart) {
        setChart(chart);
        // Registers only once; a repeated startup refreshes the chart settings but keeps the
        // existing registration.
        if ( qmKey == null ) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Starting up Easy Chart query [query=\"%s\", pollTime=%d, runOnce=%b]",
                        toString(), pollTime, runOnce));
            }
            qmKey = registerQuery(pollTime,runOnce);
        }
    }

    /**
     * Register with the query manager.
     * @param pollTime polling rate for query
     * @param runOnce If we are running one-off
     * @return The key to unregister the query with.
     */
    protected abstract Object registerQuery(int pollTime, boolean runOnce);

    /**
     * Unregisters the query from the query manager, if it is registered.
     */
    public void shutdown() {
        if ( qmKey != null ) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Shutting down Easy Chart query [query=\"%s\"]", toString()));
            }
            QueryManager.getInstance().unregisterQuery(qmKey);
            // Cleared so a later startup can register again.
            qmKey = null;

            // But here still update the quality of the chart to indicate that there's not an error
            updateQuality(QualityCode.Good);
        }

    }

    private void updateQuality(QualityCode quality) {
        // Quality updates are silently dropped until a chart is set.
        if(chart != null) {
            chart.updateQuality(getQuasiPropertyNameCached(), quality);
        }
    }

    private String quasiPropertyName = null;
    private String getQuasiPropertyNameCached() {
        // Computed on first use and then fixed, so every quality update for this query goes to the
        // same name even if the query text changes later.
        if(quasiPropertyName == null) {
            quasiPropertyName = getQuasiPropertyName();
        }
        return quasiPropertyName;
    }

    /**
     * Get the name of what the quality should be attributed to.
     * This will be unique to this query (even occasionally among different instances of the same kind of query),
     * yet meaningful to the user.
     * 
     * @return The quasi property name.
     */
    protected abstract String getQuasiPropertyName();


    /**
     * Updates the chart's loading counter as the query starts or finishes running.
     * @param loading If the query is coming or going.
     */
    public void notifyQueryRunning(boolean loading) {
        if (chart != null) {
            LoadingMonitor lm = chart;
            // Each true must be matched by a false, or the chart's loading counter never returns
            // to its earlier value.
            if (loading)
                lm.setPropertiesLoading(lm.getPropertiesLoading() + 1);
            else
                lm.setPropertiesLoading(lm.getPropertiesLoading() - 1);
        }
        else
            warn("No chart set on loading callback.");
    }
    
    public void handleQueryReturnedError(Exception error) {
        // update the chart quality
        updateQuality(badQuality);

        // At runtime the error is only logged; elsewhere it is shown to the user.
        if ( FPMISystem.getMode() == FPMISystem.Mode.RUNTIME ) {
            log.error("Error running chart query.", error);
        } else {
            ErrorUtil.showError(error);
        }
    }

    public void handleQueryReturnedNoRows() {
        // Results are requested as a Dataset, so a no-rows callback is treated as an illegal
        // state.
        throw new IllegalStateException();
    }
    
    public void handleQueryReturnedValue(Object value) {
        setData((Dataset) value);
        updateQuality(QualityCode.Good);
    }

    protected void setData(Dataset data) {

        // The message is built even when trace is off, so data must not be null.
        log.trace("Received " + data.getRowCount() + " rows for \"" + toString() + "\"");

        this.data = data;
    }

    /**
     * Returns the most recently gotten data from the gateway query system
     * @return recent data
     */  
    public Dataset getData() {
        return this.data;
    }

}
