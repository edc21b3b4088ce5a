package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Common base for pens that are computed based on another pen.
 * The basic workflow for pens of this type are:
 * <ul><li>For each calculated pen, find the driving pen based on the driving pen's name.
 * <li>Register as a change listener of each driving pen.
 * <li>Set the datasets' columns into the columns of the correct calculated pen.
 * <li>When the driving pen changes, trigger an update of all calculated pens based on it by
 *      overriding the {@link #createDataset()} method.
 * </ul>
 */
public abstract class AbstractFunctionPenDatasource extends AbstractCalculatedPenDatasource implements ChangeListener {

    /** All pens referenced in our function pens via the driving pen attribute */
    protected Map<String, PenData> referencedPens;

    /**
     * Setup our internal references with the entire set of pens on this chart.
     * Check our pens for references to other pens and register with the referenced pens
     * to be updated.
     */
    public void initRefs(Map<String, PenData> allPens) {
        // Rebuilt on every call, so this is meant to run once per chart setup.
        referencedPens = new HashMap<String, PenData>();
        for (PenData pds : pens) {
            Pen pen = pds.getPen();
            String penName = pen.getString(PenAttribute.DRIVING_PEN);
            if (!TypeUtilities.isNullOrEmpty(penName)) {
                PenData drivingPen = allPens.get(penName);
                if (drivingPen != null) {
                    // Several calculated pens can share a driving pen; it gets this listener only
                    // once.
                    if (!referencedPens.containsKey(penName)) {
                        referencedPens.put(penName, drivingPen);
                        drivingPen.addChangeListener(this);
                    }
                } else {
                    // The calculated pen stays without a source and no listener is added.
                    Logger.getLogger(this.getClass()).warn(String.format(
                            "Unable to find pen \"%s\" for calculated pen \"%s\"",
                            penName, pen.getGroupAndName()));
                }
            }
        }
    }


    @Override
    public void stateChanged(ChangeEvent e) {
        // Updaters for the same datasource compare equal, so a burst of changes from several
        // driving pens collapses into one recompute.
        EDTUtil.coalescingInvokeLater(new Updater(this));
    }

    /**
     * @return a dataset containing the appropriate data for our pens
     */
    protected abstract Dataset createDataset();


    private class Loader implements Runnable {
        Loader() {
        }

        @Override
        public void run() {
            try {
                Dataset ds = createDataset();
                // Queued before the counter decrement below, so on the EDT the new dataset is
                // applied before loading drops.
                setDatasetLater(ds);
            }
            finally {
                // Runs even if createDataset throws, keeping the increment from Updater balanced.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        int loading = chart.getPropertiesLoading();
                        chart.setPropertiesLoading(loading - 1);
                    }
                });
            }
        }
    }

    /**
     * This class will get retriggered if another updater is added to the eventqueue, so it
     * needs to implmenent equals().
     */
    private static class Updater implements Runnable {
        AbstractFunctionPenDatasource parent;

        public Updater(AbstractFunctionPenDatasource parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            // Raised on the EDT before the loader starts; the loader lowers it when done.
            int loading = parent.chart.getPropertiesLoading();
            parent.chart.setPropertiesLoading(loading +1);
            // createDataset runs on a new background thread so the EDT is not blocked.
            new Thread(parent.new Loader()).start();
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is by identity of the owning datasource, which is what lets pending
            // updaters coalesce.
            return obj instanceof Updater && ((Updater)obj).parent == this.parent;
        }
    }

}
