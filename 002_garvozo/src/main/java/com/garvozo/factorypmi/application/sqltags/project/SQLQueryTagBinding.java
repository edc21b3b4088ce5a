/*
 * Drives a project tag's value from a SQL query. On start, the query is registered with the shared
 * QueryManager at an update rate taken from the polling rate. Each result, error or empty result
 * is then pushed into the tag through bindingCallback. The registration key records whether the
 * query is registered, so repeated starts register once and a stop clears the key. A property
 * change on the query holder re-registers the query so its new settings take effect.
 */
package com.garvozo.factorypmi.application.sqltags.project;

import com.garvozo.factorypmi.application.binding.QueryHolder;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.gateway.IQueryResponseListener;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.factorypmi.application.gateway.SQLQuery;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Level;

public class SQLQueryTagBinding implements TagBinding, PropertyChangeListener, IQueryResponseListener {
    
    private static final LoggerEx log = LoggerEx.newBuilder().build("vision." + SQLQueryTagBinding.class.getSimpleName());

    ProjectTag tag;
    QueryHolder query;
    PollingRate rate;
    String datasource;
    /**
     * Handle returned by QueryManager; null whenever the query is not registered.
     */
    Object key;
    VisionClientContext context;

    SQLQueryTagBinding(ProjectTag tag, QueryHolder query, String datasource, PollingRate rate) {
        this.tag = tag;
        this.query = query;
        this.datasource = datasource;
        this.rate = rate;

        // The binding listens to its query holder from construction, before startBinding has run.
        query.setListener(this);
    }

    @Override
    public void startBinding(VisionClientContext context) {
        this.context = context;
        query.startup(context);
        startupQuery();        
    }

    @Override
    public void stopBinding() {
        query.shutdown();
        shutdownQuery();
    }

    /**
     * Does nothing while a key is held. Mode 1 uses the rate as given, mode 0 adds it to the
     * client's base rate, and any other mode runs the query once.
     */
    private void startupQuery() {
        if (key == null) {
            boolean runOnce = false;
            int effectiveUpdateRate = 0;

            if (rate.getMode() == 1) {
                effectiveUpdateRate = rate.getRate();
            }
            else if (rate.getMode() == 0) {
                // rate is relative to the client's base update rate
                effectiveUpdateRate = context.getUpdateBase() + rate.getRate();
            }
            else {
                runOnce = true;
            }

            // Negative results are clamped: mode 0 with base 1000 and rate -1500 gives -500, which
            // becomes 0.
            if (effectiveUpdateRate < 0) {
                effectiveUpdateRate = 0;
            }

            // Results are requested in the Java type of the tag's data type.
            key = QueryManager.getInstance().registerQuery(new SQLQuery(query.getQuery(), datasource), this, tag.getDataType().getJavaType(), effectiveUpdateRate, runOnce, false);
        }        
    }

    private void shutdownQuery() {
        if (key != null) {
            QueryManager.getInstance().unregisterQuery(key);
            // Clearing the key lets the next startupQuery register again.
            key = null;
        }
    }

    /**
     * The query can be modified by setting its properties, at which point
     * we receive a property change callback and re-register the query.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events from any other source are ignored.
        if (evt.getSource() == query) {
            shutdownQuery();
            startupQuery();
        }
    }

    @Override
    public void notifyQueryRunning(boolean running) {

    }

    @Override
    public void handleQueryReturnedValue(Object value) {
        tag.bindingCallback(BasicQualifiedValue.fromObject(value));
    }

    @Override
    public void handleQueryReturnedError(Exception error) {
        // Logged at most once per minute; the tag then gets a null value with database-query error
        // quality.
        LogUtil.logOncePerMinute(log, Level.WARN,
                "Error executing SQL query for tag binding." +
                        "\nOn tag: \"" + getTargetFullPath() + "\" " +
                        error.getMessage());
        tag.bindingCallback(new BasicQualifiedValue(null, QualityCode.Error_DatabaseQuery));
    }

    @Override
    public void handleQueryReturnedNoRows() {
        // An empty result is treated like an error: it is logged at most once per minute, and the
        // tag gets a null value with the same error quality.
        LogUtil.logOncePerMinute(log, Level.WARN,
                "SQL query for tag binding returned no rows." +
                        "\nOn tag: \"" + getTargetFullPath() + "\"");
        tag.bindingCallback(new BasicQualifiedValue(null, QualityCode.Error_DatabaseQuery));
    }

    @Override
    public String getTargetFullPath() {
        TagPath path = tag.getPath();
        // Falls back to "unk tag" when the tag has no path.
        return (path == null ? "unk tag" : path.toStringFull());
    }
    
}
