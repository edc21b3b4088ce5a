/*
 * Drives a project tag from a named query registered with the shared QueryManager. The constructor
 * makes this the query holder's listener. startBinding stores the context, starts the holder and
 * registers the query. The manager reports a value, an error or no rows, and each becomes a
 * bindingCallback on the tag. A property change from the holder unregisters and re-registers the
 * query, and stopBinding shuts down the holder and unregisters.
 */
package com.garvozo.factorypmi.application.sqltags.project;

import com.garvozo.factorypmi.application.binding.QueryHolder;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.gateway.IQueryResponseListener;
import com.garvozo.factorypmi.application.gateway.NQuery;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Level;

public class NamedQueryTagBinding implements TagBinding, PropertyChangeListener, IQueryResponseListener {

    final private static LoggerEx log = LoggerEx.newBuilder().build("vision." + NamedQueryTagBinding.class.getSimpleName());


    private ProjectTag tag;
    private PollingRate rate;
    private VisionClientContext context;
    private QueryHolder queryHolder;
    /**
     * The registration handle returned by registerQuery; null means nothing is registered.
     */
    private Object key;


    public NamedQueryTagBinding(ProjectTag tag, QueryHolder queryHolder, PollingRate rate) {
        this.tag = tag;
        this.rate = rate;
        this.queryHolder = queryHolder;
        // Set here so changes in the holder reach propertyChange.
        this.queryHolder.setListener(this);
    }


    @Override
    public void startBinding(VisionClientContext context) {
        this.context = context;
        queryHolder.startup(context);
        // Runs after context is stored, because startupQuery reads the update base and builds the
        // query from it.
        startupQuery();
    }


    @Override
    public void stopBinding() {
        queryHolder.shutdown();
        shutdownQuery();
    }


    @Override
    public String getTargetFullPath() {
        // Used only in log messages, so a missing tag or path falls back to a placeholder instead
        // of failing.
        String targetPath = "unk tag";
        if (tag != null) {
            TagPath path = tag.getPath();
            if (path != null) {
                targetPath = path.toStringFull();
            }
        }
        return targetPath;
    }


    @Override
    public void handleQueryReturnedValue(Object value) {
        tag.bindingCallback(BasicQualifiedValue.fromObject(value));
    }

    
    @Override
    public void handleQueryReturnedError(Exception error) {
        LogUtil.logOncePerMinute(log, Level.WARN, "Error executing SQL query for tag binding.\n" +
                "On tag: \"" + getTargetFullPath() + "\" " + error.getMessage());
        // Both an error and an empty result give the tag a null value with Error_DatabaseQuery
        // quality. Each warning is logged at most once per minute.
        tag.bindingCallback(new BasicQualifiedValue(null, QualityCode.Error_DatabaseQuery));
    }

    
    @Override
    public void handleQueryReturnedNoRows() {
        LogUtil.logOncePerMinute(log, Level.WARN, "SQL query for tag binding returned no rows.\n" +
                "On tag: \"" + getTargetFullPath() + "\"");

        tag.bindingCallback(new BasicQualifiedValue(null, QualityCode.Error_DatabaseQuery));
    }

    
    @Override
    public void notifyQueryRunning(boolean running) {

    }

    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The old query has to be unregistered first, because startupQuery does nothing while key
        // is set.
        if (evt.getSource() == queryHolder) {
            shutdownQuery();
            startupQuery();
        }
    }

    
    private void startupQuery() {
        if (key == null) {
            boolean runOnce = false;
            int effectiveUpdateRate = 0;
    
            // mode 1 uses the rate as is, mode 0 offsets it by the client's update base, anything else runs once
            if (this.rate.getMode() == 1) {
                effectiveUpdateRate = rate.getRate();
            } else if (this.rate.getMode() == 0) {
                // For example, an update base of 250 and a rate of 100 give an effective rate of
                // 350.
                effectiveUpdateRate = context.getUpdateBase() + rate.getRate();
            } else {
                runOnce = true;
            }
    
            // A negative sum, such as a base of 0 and a rate of -5, is clamped to 0.
            if (effectiveUpdateRate < 0) {
                effectiveUpdateRate = 0;
            }
    
            // The result type comes from the tag's data type, so returned values arrive as that
            // Java type.
            key = QueryManager.getInstance().registerQuery(
                    new NQuery(queryHolder.getQuery(), queryHolder.getNamedQueryParams(), context), this,
                    tag.getDataType().getJavaType(),
                    effectiveUpdateRate, runOnce, false);
        }
    }

    
    private void shutdownQuery() {
        if (key != null) {
            QueryManager.getInstance().unregisterQuery(key);
            // Clearing the key lets a later startupQuery register again.
            key = null;
        }
    }
}
