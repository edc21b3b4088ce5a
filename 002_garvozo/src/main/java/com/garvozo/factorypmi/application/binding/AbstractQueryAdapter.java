package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.util.NonSerializingDataset;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * Common base class for all query-based bindings. Handles
 * common functionality and properties.
 */
public abstract class AbstractQueryAdapter extends AbstractPropertyAdapter {

    /**
     * A lock.
     */
    final Object qmlock = new Object();

    /**
     * The update rate the query was registered with.
     */
    private int effectiveUpdateRate;

    /**
     * Used to lookup the query in the QueryManager.
     */
    private Object key;

    /**
     * The polling mode to use.
     */
    private int pollingMode = 0;

    /**
     * The update rate to use.
     */
    private int updateRate;

    /**
     * When true datasets are forwarded without having been adjusted
     */
    private boolean serializableDataset = true;

    /**
     * Starts the query. Polling mode 1 uses the update rate as is, mode 0 adds it to the client's update base,
     * any other mode runs the query once.
     */
    protected void startupQuery() {
        // Mode 0 example: with update base 1000 and rate 500, the query polls every 1500. A
        // negative result is raised to 0.
        synchronized (qmlock) {
            boolean runOnce = false;
            if (pollingMode == 1) {
                effectiveUpdateRate = updateRate;
            } else if (pollingMode == 0) {
                effectiveUpdateRate = appContext.getUpdateBase() + updateRate;
            } else {
                // In run-once mode the effective rate keeps its value from the last start.
                runOnce = true;
            }
            if (effectiveUpdateRate < 0) {
                effectiveUpdateRate = 0;
            }
            // The key is needed to unregister the query. It is set under the lock so shutdown
            // cannot miss it.
            key = registerQuery(effectiveUpdateRate, runOnce);

        }
    }

    /**
     * Registers the query.
     *
     * @param rate the update rate
     * @param runOnce true if the query should run only once
     * @return the key used to unregister the query
     */
    protected abstract Object registerQuery(int rate, boolean runOnce);

    protected void shutdownQuery() {
        synchronized (qmlock) {
            if (key != null) {
                QueryManager.getInstance().unregisterQuery(key);
                key = null;
            }
        }
    }

    protected void restartQuery() {
        synchronized (qmlock) {
            // Restarts only a query that is running. A binding that was never started stays
            // stopped.
            if (key != null) {
                shutdownQuery();
                startupQuery();
            }
        }
    }

    /** Wraps datasets in a NonSerializingDataset when serializable datasets are turned off */
    @Override
    public void setQValue(QualifiedValue value) {
        // A dataset that is already wrapped is not wrapped again.
        if (!isSerializableDataset() && value != null && value.getValue() instanceof Dataset && !(value.getValue() instanceof NonSerializingDataset)) {
            value = new BasicQualifiedValue(new NonSerializingDataset((Dataset) value.getValue()), value.getQuality(), value.getTimestamp());
        }
        super.setQValue(value);
    }

    /**
     * Get the polling mode.
     *
     * @return the polling mode.
     */
    public int getPollingMode() {
        return pollingMode;
    }

    /**
     * Set the polling mode
     *
     * @param i the polling mode
     */
    public void setPollingMode(int i) {
        this.pollingMode = i;
    }

    /**
     * Get the update rate.
     *
     * @return the update rate
     */
    public int getUpdateRate() {
        return updateRate;
    }

    /**
     * Sets the update rate.
     *
     * @param i the polling rate
     */
    public void setUpdateRate(int i) {
        updateRate = i;
    }

    public boolean isSerializableDataset() {
        return serializableDataset;
    }

    /** If false, incoming datasets are wrapped in a NonSerializingDataset */
    public void setSerializableDataset(boolean serializableDataset) {
        this.serializableDataset = serializableDataset;
    }

    /**
     * This is the query polling configuration.
     *
     * @return the polling configuration.
     */
    protected PollingConfig getPollingConfig() {
        return new PollingConfig(pollingMode, updateRate);
    }

}
