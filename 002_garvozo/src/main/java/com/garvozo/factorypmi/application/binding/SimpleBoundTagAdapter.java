/*
 * Binds one tag to a target property: it subscribes to the tag, pushes each update into the
 * property and, when a color table is set, turns numeric or null values into colors that may
 * blink. In bidirectional mode, edits to the property are written back to the tag asynchronously
 * and tracked by a WriteOp. While a write is pending, tag updates are cached in updatedValue. When
 * the write finishes, the adapter applies that cached value, reverts to the value stored before
 * the write, or starts a one-shot fallback timer that waits for the tag to report. The updatingTag
 * and updatingProperty flags stop a tag update and a property edit from echoing each other.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.binding.util.BlinkTimer;
import com.garvozo.factorypmi.application.binding.util.Blinker;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.WriteResponse;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This bound property adapter subscribes to a specified tag and sets the property value to the results.
 * This class acts as both a PropertyAdapter and a TagChangeListener.
 */
public class SimpleBoundTagAdapter extends AbstractTagAdapter implements TagChangeListener, PropertyChangeListener, ChangeListener, ActionListener, Blinker, SearchablePropertyAdapter {

    /**
     * When non-null, setQValue maps numeric and null values through this table to a ColorState
     * instead of passing them to the property.
     */
    protected ColorStateTable colorMappingTable;

    /**
     * Last state chosen from the table; comparing against it stops a repeated value from
     * restarting the blink, and startup and doBlink read it.
     */
    protected ColorState currentColorState;
    /**
     * True while the blink color is showing; reset to false on each state change so the next blink
     * tick shows the blink color first.
     */
    protected boolean inBlink = false;
    protected TimerTask blinkTask; // for blinking

    /**
     * The latest pending write; an older op is detached when a new edit supersedes it, so its
     * completion is never handled.
     */
    protected WriteOp currentWriteOp = null;
    /**
     * Property value captured before the first write of a run of overlapping writes, so a revert
     * restores the value from before all of them.
     */
    protected QualifiedValue previousValue = null;
    /**
     * The most recently received tag update. Updates received while a write is pending are stored here, so we can
     * apply them when the write completes. Must be mutated on the EDT.
     */
    protected QualifiedValue updatedValue = null;

    /**
     * The path of the currently subscribed tag, valid or not. If not currently subscribed, this is {@code null}.
     */
    private TagPath subscribedTagPath = null;

    /**
     * True if the component is currently listening to the target.
     * Synchronize on {@code this} when accessing.
     */
    private boolean targetListenerConnected = false;

    /**
     * Indicates if we are currently updating the tag. Used as a guard against re-propagating tag changes. Should
     * only be set on the EDT.
     */
    protected boolean updatingTag = false;

    /**
     * Indicates if we are currently updating the bound property. Used as a guard against re-propagating property
     * changes. Should only be mutated on the EDT.
     */
    protected boolean updatingProperty = false;

    /**
     * Created lazily as a one-shot Swing timer that calls actionPerformed on the EDT after
     * fallbackDelay milliseconds.
     */
    private Timer fallbackTimer;

    /**
     * The Logger for this class.
     */
    private LoggerEx log = LogUtil.getLogger("vision.binding.tag-binding");

    /**
     * Static, so it is shared by every adapter; it is true only inside updateValueForced while
     * super.updateValue runs on the EDT.
     */
    private static boolean FORCE = false;

    /**
     * True from subscription until the first tag update is applied, which lets that update force a
     * quality overlay change.
     */
    private transient boolean first;

    /**
     * Returns whether tag writes are currently forced (writing bypasses the typical logic of checking if the current
     * value is equal to the new value being written). <em>This value is only valid during the execution of {@code
     * updateValueForced()}</em>
     * @return whether tag writes are currently forced.
     */
    public static boolean isWriteForced() {
        // Code reached from super.updateValue can read this to tell a forced re-apply from a
        // normal update.
        return FORCE;
    }

    @Override
    public BindingConfiguration getBindingConfiguration() {
        // Passes a new ColorStateTable built from the current one, or null when no table is set.
        ColorStateTable table = colorMappingTable == null ? null : new ColorStateTable(colorMappingTable);
        return new DirectTagBindingConfig(getTagPathString(), isBidirectional(), getFallbackDelay(),
                isOverlayOptOut(), table);
    }

    @Override
    public void startup() {
        TagPath tp = getCurrentTagPath();
        // A null path cannot be subscribed, so the property gets NOT_FOUND quality instead.
        if (tp == null) {
            log.warn("Tag path \"" + tp + "\" is invalid. Setting quality to NOT_FOUND. (" + getTargetDesc() + ")");
            updateValue(QualifiedValue.NOT_FOUND);
        } else {
            // Restarting on a new path first unsubscribes the old path and cancels its blink, so
            // the adapter never holds two subscriptions.
            if (subscribedTagPath != null) {
                shutdown();
            }
            log.debug("Subscribing to \"" + tp + "\" (" + getTargetDesc() + ")");
            first = true;
            subscribedTagPath = tp;

            // Updates arrive later through tagChanged; first is set beforehand so the first of
            // them is recognised.
            appContext.getTagManager().subscribeAsync(tp, this);

            // After a restart the color state found earlier is shown again and its blink
            // restarted, because shutdown cancelled the blink task.
            if (colorMappingTable != null && currentColorState != null) {
                inBlink = false;
                if (blinkTask != null) {
                    blinkTask.cancel();
                    blinkTask = null;
                }

                if (currentColorState.isBlink()) {
                    blinkTask = BlinkTimer.getInstance().scheduleBlink(this, currentColorState.getBlinkRate());
                }

                // Calls the superclass directly because the value is already a color and needs no
                // table lookup.
                super.setQValue(new BasicQualifiedValue(currentColorState.getMainColor()));
            }
        }
    }

    @Override
    public void shutdown() {
        TagPath tp = subscribedTagPath;
        if (tp != null) {
            log.debugf("Unsubscribing from \"%s\" (%s)", tp, getTargetDesc());

            appContext.getTagManager().unsubscribeAsync(tp, this);

            // The task is cancelled but the reference is kept; the restore branch in startup
            // cancels and replaces it.
            if (blinkTask != null) {
                blinkTask.cancel();
            }

            // Clearing the path marks the adapter as stopped, so tagChanged and
            // notifyPropertyChanged ignore anything that arrives afterwards.
            subscribedTagPath = null;
        }
    }

    private boolean isStarted() {
        return subscribedTagPath != null;
    }

    @Override
    public void connect(VisionClientContext appContext) {
        // The log identity is set before super.connect so messages logged during connection carry
        // it.
        log.setIdentObject(new BindingLogIdent(this));
        super.connect(appContext);
        connectTargetListener(true);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        connectTargetListener(false);
    }

    /**
     * Connects or disconnects {@link #propertyChange(PropertyChangeEvent)} as a listener to the target.
     * @param connect true to connect as a listener, false to disconnect.
     */
    private void connectTargetListener(boolean connect) {
        // Only bidirectional bindings listen to the target; the flag, guarded by this lock, makes
        // repeated connect or disconnect calls add or remove the listener at most once.
        if (bidirectional) {
            synchronized (this) {
                if (connect && !targetListenerConnected) {
                    targetListenerConnected = true;
                    log.debugf("Connecting bidirectional write-back listener to %s", getTargetPropertyName());
                    connectChangeListener();
                } else if (!connect && targetListenerConnected) {
                    log.debugf("Removing bidirectional write-back listener from %s", getTargetPropertyName());
                    disconnectChangeListener();
                    targetListenerConnected = false;
                }
            }
        }
    }

    private void connectChangeListener() {
        getTarget().addPropertyChangeListener(getTargetPropertyName(), this);
    }

    private void disconnectChangeListener() {
        getTarget().removePropertyChangeListener(getTargetPropertyName(), this);
    }

    /**
     * Implements QualifiedValue support for color table mappings.
     */
    public void setQValue(QualifiedValue value) {
        // Colors always pass straight through; with a table, a numeric value such as 3 is
        // converted and looked up, a null value looks up with a null number, and other types such
        // as strings go unchanged.
        boolean isColor = (value != null) && (value.getValue() instanceof Color);
        boolean isNumber =
            (value != null) && (value.getValue() != null) && TypeUtilities.isNumber(value.getValue().getClass());
        boolean isNull = (value != null) && (value.getValue() == null);

        if (!isColor && colorMappingTable != null && (isNumber || isNull)) {
            Number num = null;
            if (isNumber) {
                num = TypeUtilities.toNumber(value.getValue());
            }
            ColorState cs = colorMappingTable.getColorStateForNumber(num);

            // If the value maps to the state already shown, nothing is set, so a changed quality
            // or timestamp with the same color is not passed on and the blink keeps running.
            if (!cs.equals(currentColorState)) {
                currentColorState = cs;
                inBlink = false;
                if (blinkTask != null) {
                    blinkTask.cancel();
                    blinkTask = null;
                }

                if (cs.isBlink()) {
                    blinkTask = BlinkTimer.getInstance().scheduleBlink(this, cs.getBlinkRate());
                }

                // The color replaces the value, but the incoming quality and timestamp are kept.
                super.setQValue(new BasicQualifiedValue(cs.getMainColor(), value.getQuality(), value.getTimestamp()));
            }
        } else {
            super.setQValue(value);
        }
    }

    /**
     * Blink callback. Don't call.
     */
    public void doBlink() {
        // Each tick alternates main and blink color and keeps the current quality; a Color value
        // passes straight through setQValue without a table lookup.
        if (currentColorState != null && currentColorState.isBlink()) {
            updateValue(
                new BasicQualifiedValue(
                    inBlink ? currentColorState.getMainColor() : currentColorState.getBlinkColor(),
                    getQValue().getQuality()
                )
            );
            inBlink = !inBlink;
        }
    }

    /**
     * Monitors property value changes from the target to ensure that DirectTagBindings can write back into tag values
     * as necessary.
     * @param evt the PropertyChangeEvent.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        assert EventQueue.isDispatchThread();

        // Events from other sources, and events whose old and new values are both null, are never
        // written to the tag.
        if (evt.getSource() == getTarget() && (evt.getOldValue() != null || evt.getNewValue() != null)) {
            // The listener is attached only for bidirectional bindings, so any target event here
            // implies bidirectional mode.
            assert bidirectional;
            notifyPropertyChanged(evt.getNewValue());
        } else {
            log.debug("Received property change from non-target: " + evt);
        }
    }

    private void notifyPropertyChanged(Object newValue) {
        TagPath tp = getCurrentTagPath();
        // updatingProperty is true while updateTarget applies a tag value, so that change is not
        // written back to the tag.
        if (isStarted() && !updatingProperty && tp != null) {
            String errorMessage = null;
            Throwable error = null;

            try {
                // Set for the whole write so that notifyTagChanged drops any tag change reported
                // while this block runs.
                updatingTag = true;

                log.debugf("Property changed. Writing to tag. %s=%s", tp, newValue);

                // A superseding write detaches the old op and keeps the previousValue captured by
                // the first write; otherwise the current value is stored as the fallback.
                if (currentWriteOp != null) {
                    log.debugf("Discarding previous write op: %s", currentWriteOp);
                    currentWriteOp.setChangeListener(null);
                    currentWriteOp = null;
                } else {
                    previousValue = new BasicQualifiedValue(getQValue());
                    log.debugf("Storing previous value for fallback: %s", previousValue);
                }

                // A timer left by an earlier completed write would revert this new edit, so it is
                // stopped before writing.
                stopFallbackTimer();

                WriteOp op = new WriteOp(appContext.getTagManager().writeAsync(
                    Collections.singletonList(tp), Collections.singletonList(newValue)), tp, newValue);

                // On the EDT the completion listener is posted with invokeLater, so it cannot run
                // before setChangeListener below even if the write finishes at once.
                synchronized (op) {
                    WriteResponse response = op.getWriteResponse();
                    if (response == WriteResponse.PENDING) {
                        log.debugf("Write pending. %s=%s", tp, newValue);
                        currentWriteOp = op;
                        updateQuality(QualityCode.Good_WritePending);
                        op.setChangeListener(this);
                    }
                    else if (response == WriteResponse.FAIL) {
                        // The adapter's value still holds the tag value from before the edit, so
                        // re-applying it later on the EDT undoes the rejected edit in the
                        // property.
                        log.debugf("Write (%s=%s) immediately failed. Falling back to %s", tp, newValue, getQValue());
                        errorMessage = "<html>Error writing to tag <code>" + tp + "</code><br>" + op.getResultMessage();
                        error = op.getException();
                        EventQueue.invokeLater(new EdtUpdateValue(new BasicQualifiedValue(getQValue())));
                    } else {
                        log.debugf("Write immediately succeeded. %s=%s", tp, newValue);
                    }
                }
            }  catch (ClassCastException ex) {
                errorMessage = "Error setting tag value. Trying: " + tp + " = " + newValue;
                error = ex;
            }  finally {
                updatingTag = false;
            }

            // Shown after the guard flags are reset, since the error dialog blocks until it is closed
            if (errorMessage != null || error != null) {
                ErrorUtil.showError(errorMessage, error);
            }
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        assert EventQueue.isDispatchThread();
        // The source is the WriteOp whose completion handler posted this event on the EDT.
        notifyWriteOperationFinished((WriteOp) e.getSource());
    }

    private void notifyWriteOperationFinished(WriteOp op) {
        if (op == currentWriteOp) { //we only care about the last one

            if (log.isDebugEnabled()) {
                log.debug("Write op returned (current). " + op);
            }

            // A failed write reverts, preferring a tag update cached during the write, then the
            // value from before the write, and else marks the quality Uncertain.
            if (currentWriteOp.getWriteResponse() == WriteResponse.FAIL) {

                QualifiedValue lastVal = null;
                if (updatedValue != null) {
                    log.debugf("Pending write failed, reverting to cached tag update value: %s", updatedValue);
                    lastVal = updatedValue;
                } else if (previousValue != null) {
                    log.debugf("Pending write failed, reverting to previous value: %s", previousValue);
                    lastVal = previousValue;
                }

                if (lastVal != null) {
                    // Forced so the old value is applied again even when it equals the value held
                    // now.
                    updateValueForced(lastVal);
                } else {
                    log.debug("Pending write failed, no previous value to revert to!");
                    updateQuality(QualityCode.Uncertain);
                }

                ErrorUtil.showError(
                    MessageFormat.format("<HTML>Error writing \"{0}\" to tag <code>{1}</code><BR>{2}",
                    op.getValue(), op.getTagPath(), currentWriteOp.getResultMessage())
                );

                // Both are cleared so the next edit captures a fresh previous value.
                updatedValue = null;
                previousValue = null;
            } else if (currentWriteOp.getWriteResponse() == WriteResponse.SUCCESS) {
                // On success a cached tag update wins; with no fallback delay the property reverts
                // at once; otherwise, with a delay of 1500, a tag update within 1.5 s is applied
                // and stops the timer, or the timer reverts.
                if (updatedValue != null) {
                    log.debugf("Setting value to cached tag update value: %s", updatedValue);
                    updateValueForced(updatedValue);
                    updatedValue = null;
                } else if (fallbackDelay <= 0) {
                    log.debug("No Fallback Delay - Rolling Back");
                    if (previousValue != null) {
                        updateValueForced(previousValue);
                    } else {
                        updateQuality(QualityCode.Uncertain);
                    }
                    updatedValue = null;
                    previousValue = null;
                } else {
                    log.debugf("Fallback timer started, waiting for tag value update. (%dms)", fallbackDelay);
                    startFallbackTimer();
                }
            } else {
                log.debugf("!! Received write response notification, but response==%s", currentWriteOp.getWriteResponse());
            }
            // Cleared so later tag updates are applied directly instead of being cached.
            currentWriteOp = null;

        } else if (log.isDebugEnabled()) {
            log.debugf("Old write op returned, (current=%s, returned=%s)", currentWriteOp, op);
        }
    }

    /**
     * Will be called when the fallback timer expires. Must only be called on the EDT.
     */
    public void actionPerformed(ActionEvent e) {
        notifyFallbackTimerExpired();
    }

    private void notifyFallbackTimerExpired() {
        // Same priority as a failed write: cached update, then previous value, then Uncertain
        // quality.
        QualifiedValue lastVal = null;
        if (updatedValue != null) {
            lastVal = updatedValue;
            log.debug("Fallback timer expired, restoring to update value (!?): " + lastVal);
        } else if (previousValue != null) {
            lastVal = previousValue;
            log.debug("Fallback timer expired, restoring to previous value: " + lastVal);
        } else {
            log.debug("Fallback timer expired, no known previous value.");
        }

        if (lastVal != null) {
            updateValueForced(lastVal);
        } else {
            updateQuality(QualityCode.Uncertain);
        }

        stopFallbackTimer();
        updatedValue = null;
        previousValue = null;
    }

    private void updateValueForced(QualifiedValue qv) {
        // Off the EDT the update is reposted, because FORCE is static and may only be set around
        // the EDT call.
        if (EventQueue.isDispatchThread()) {
            try {
                FORCE = true;
                super.updateValue(qv);
            } finally {
                FORCE = false;
            }
        } else {
            EventQueue.invokeLater(new EdtUpdateValueForced(qv));
        }
    }

    /**
     * Carries a value onto the EDT and repeats updateValueForced there.
     */
    private class EdtUpdateValueForced implements Runnable {
        QualifiedValue qv;

        EdtUpdateValueForced(QualifiedValue qv) {
            this.qv = qv;
        }

        public void run() {
            updateValueForced(qv);
        }
    }

    /**
     * Callback to update the value; don't call.
     */
    public void tagChanged(TagChangeEvent e) {
        // Updates that arrive after shutdown are dropped.
        if (isStarted()) {
            assert EventQueue.isDispatchThread();
            notifyTagChanged(e.getValue());
        }
    }

    private void notifyTagChanged(QualifiedValue value) {
        if (!updatingTag) {
            log.debugf("Tag %s changed, value=%s", getCurrentTagPath(), value);

            if (currentWriteOp == null) {
                // Only the first update after subscribing raises the static overlay flag, and only
                // when this binding uses quality.
                if (first && useQuality()) {
                    OverlayUtility.FORCE_QUALITY_CHANGE = true;
                }
                updateValue(value);
                stopFallbackTimer();

                first = false;
            } else {
                log.debug("Caching tag update, write is currently active.");
                // Only the newest update is kept; each update that arrives during the write
                // replaces the one before it.
                updatedValue = value;
            }
        } else {
            log.debug("Missed tag change, value=" + value);
        }
    }

    private void startFallbackTimer() {
        // The delay is read when the timer is created, so a later change to fallbackDelay does not
        // change the timer.
        if (fallbackTimer == null) {
            fallbackTimer = new Timer(fallbackDelay, this);
            fallbackTimer.setRepeats(false);
        }
        // notifyPropertyChanged stops the timer before every write, so it should be idle when a
        // write completes.
        assert !fallbackTimer.isRunning();
        fallbackTimer.start();
    }

    private void stopFallbackTimer() {
        if (fallbackTimer != null && fallbackTimer.isRunning()) {
            log.debug("Fallback timer canceled");
            fallbackTimer.stop();
        }
    }

    @Override
    protected void updateTarget() {
        try {
            // Raised while the superclass updates the property, so the property change event this
            // causes is not written back to the tag.
            updatingProperty = true;
            super.updateTarget();
        }finally {
            updatingProperty = false;
        }
    }

    protected TagPath getCurrentTagPath() {
        return tagPath;
    }

    public ColorStateTable getColorMappingTable() {
        return colorMappingTable;
    }

    public void setColorMappingTable(ColorStateTable colorMappingTable) {
        this.colorMappingTable = colorMappingTable;
    }

    public String toString() {
        return getCurrentTagPath() + " --> " + getTargetDesc();
    }

    /**
     * Wraps one asynchronous single-tag write; when the future completes it records the result,
     * sets done and posts its listener to the EDT.
     */
    protected class WriteOp {
        TagPath tagPath;
        Object newValue;
        CompletableFuture<List<QualityCode>> cf;
        QualityCode result = null;
        Throwable exResult = null;
        /**
         * Volatile because the completion thread writes it and the EDT reads it.
         */
        volatile boolean done = false;
        ChangeListener listener;

        public WriteOp(CompletableFuture<List<QualityCode>> cf, TagPath path, Object value) {
            this.cf = cf;
            cf.whenComplete((r, t) -> {
                // The write covers one tag, so the first quality code in the list is the result.
                result = r == null ? null : r.get(0);
                exResult = t;
                done = true;
                // Posting to the EDT matches the dispatch-thread assert in stateChanged.
                SwingUtilities.invokeLater(this::fireListener);
            });
            tagPath = path;
            newValue = value;
        }

        public TagPath getTagPath() {
            return tagPath;
        }

        public Object getValue() {
            return newValue;
        }

        protected void fireListener() {
            if (listener != null) {
                listener.stateChanged(new ChangeEvent(this));
            }
        }

        public QualityCode getResult() {
            return result;
        }

        public Throwable getException() {
            return exResult;
        }

        public String getResultMessage() {
            // Gives the exception message when the write threw, and otherwise the quality code as
            // text.
            return exResult != null ? exResult.getMessage() : result.toString();
        }

        public void setChangeListener(ChangeListener listener) {
            this.listener = listener;
        }

        public WriteResponse getWriteResponse() {
            // Not done means PENDING; done with no exception and a good quality means SUCCESS; any
            // other outcome is FAIL.
            if (!done) return WriteResponse.PENDING;
            if (exResult == null && !result.isNotGood()) {
                return WriteResponse.SUCCESS;
            }
            return WriteResponse.FAIL;
        }
    }
}
