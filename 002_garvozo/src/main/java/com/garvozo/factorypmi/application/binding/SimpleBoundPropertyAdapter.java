/*
 * Copies a source component property onto a target property and, when bidirectional, copies target
 * changes back onto the source. Source events reach propertyChange and go to updateValue; the
 * target is written through updateTarget. A separate targetChangeListener, attached in connect and
 * removed in disconnect only when bidirectional is set, sends target changes to pushToSource. The
 * updatingSource and updatingTarget flags are set around each write so the echo event of that
 * write is ignored, which keeps a change from bouncing between the two properties.
 * setBidirectional must be called before connect for write-back to be attached.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.PropertyBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SimpleBoundPropertyAdapter extends AbstractPropertyAdapter implements SearchablePropertyAdapter,
      PropertyChangeListener {

    // Interactions =======================================================
    private PropertyInteractionDescriptor interaction;
    private PropertyInteractionDescriptor[] interactions = null;
    /**
     * Read by connectTargetListener and getBindingConfiguration; a change takes effect on the
     * listener only at the next connect or disconnect.
     */
    boolean bidirectional = false;

    // Guards to stop double changes while propagating value.
    private boolean targetListenerConnected = false;
    /**
     * True only while pushToSource writes the source, so the source event caused by that write is
     * not fed back as a new value.
     */
    private boolean updatingSource = false;
    /**
     * True while updateTarget runs, so targetChangeListener drops the event caused by the
     * binding's own write.
     */
    private boolean updatingTarget = false;

    private LoggerEx logger = LogUtil.getLogger("vision.binding.property-binding");


    public SimpleBoundPropertyAdapter() {
        interaction = new PropertyInteractionDescriptor(null, this, this, null);
    }


    public PAType getReferenceType() {
        return PAType.PROPERTY;
    }


    //---------------------------------------------------------------------------
    // PropertyAdapter interface
    //---------------------------------------------------------------------------

    @Override
    public void connect(VisionClientContext appContext) {
        // The log identity is set first, before the base connect and the listener attach.
        logger.setIdentObject(new BindingLogIdent(this));
        super.connect(appContext);
        connectTargetListener(true);
    }


    @Override
    public void disconnect() {
        super.disconnect();
        // Detaches the target listener after the base disconnect; this does nothing unless the
        // listener was attached.
        connectTargetListener(false);
    }


    @Override
    public void startup() {
        updateTarget();
        // After the value is written to the target, the stored value's quality is applied again.
        updateQuality(value.getQuality());
    }


    public InteractionDescriptor[] getInteractions() {
        if (interactions == null) {
            interactions = new PropertyInteractionDescriptor[]{interaction};
        }
        return interactions;
    }


    public BindingConfiguration getBindingConfiguration() {
        Component source = interaction.getSource();
        BindingRoot window = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, source);
        String path = window.getPathForComponent(source) + "." + interaction.getSourceProperty();

        return new PropertyBindingConfig(path, bidirectional, overlayOptOut);
    }

    private void connectTargetListener(boolean connect) {
        if (bidirectional) {
            // targetListenerConnected makes repeated connect or disconnect calls idempotent, so
            // the listener is never added twice or removed when absent.
            if (connect && !targetListenerConnected) {
                logger.trace("Connecting to target for bidirectional support.");
                targetListenerConnected = true;
                // The listener is registered for the target property name only, not for every
                // property of the target.
                getTarget().addPropertyChangeListener(getTargetPropertyName(), targetChangeListener);
            } else if (!connect && targetListenerConnected) {
                logger.trace("Disconnecting from target for bidirectional support.");
                getTarget().removePropertyChangeListener(getTargetPropertyName(), targetChangeListener);
                targetListenerConnected = false;
            }
        }
    }

    //---------------------------------------------------------------------------
    // PropertyChangeListener interface
    //---------------------------------------------------------------------------

    /**
     * This listens to the source.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == interaction.getSource() && !updatingSource) {
            if (interaction.getSourceProperty().equals(evt.getPropertyName())) {
                // The quality comes from the descriptor, not from the event, and is paired with
                // the new value.
                QualityCode quality = interaction.getQuality();
                Object newValue = evt.getNewValue();
                logger.debugf("Source value changed, new value=%s [%s]", newValue, quality);
                updateValue(new BasicQualifiedValue(newValue, quality));
            } else if (interaction.getSourceQualityProperty().equals(evt.getPropertyName())) {
                updateQuality((QualityCode) evt.getNewValue());
            }
        }
    }


    private PropertyChangeListener targetChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Events raised while updatingTarget is set are the binding's own writes and are
            // dropped.
            if (evt.getSource() == getTarget() && !updatingTarget) {
                pushToSource(evt.getNewValue());
            }
        }
    };


    private void pushToSource(Object newValue) {
        Component source = interaction.getSource();
        String propertyName = interaction.getSourceProperty();

        logger.debugf("Target value changed (bidirectional write-back): %s.%s=%s",
                source.getName(), propertyName, newValue);

        try {
            updatingSource = true;
            PropertyNode node = BindUtilities.getPropertyNode(source, propertyName, false);
            node.setValue(newValue);
            // The stored value is assigned directly instead of through updateValue, so the adapter
            // records the value the target already holds.
            value = new BasicQualifiedValue(newValue);
        }
        catch (Exception ex) {
            // A failure in the lookup or the set marks the binding Error_Configuration and logs
            // it; the stored value is left unchanged, since the assignment comes after setValue.
            updateQuality(QualityCode.Error_Configuration);
            logger.errorf("Unable to set property \"%s\" on: %s", new Object[]{propertyName, source}, ex);
        }
        finally {
            // Reset in finally so a failed write does not leave source events blocked.
            updatingSource = false;
        }
    }


    protected void updateTarget() {
        try {
            updatingTarget = true;
            logger.tracef("Updating Target, value=%s", value);
            super.updateTarget();
        }
        finally {
            // Reset in finally so an exception while writing the target does not leave target
            // changes ignored for good.
            updatingTarget = false;
        }
    }


    //---------------------------------------------------------------------------
    // Bean property accessors
    //---------------------------------------------------------------------------

    public PropertyInteractionDescriptor getInteraction() {
        return interaction;
    }


    public void setInteraction(PropertyInteractionDescriptor descriptor) {
        interaction = descriptor;
    }


    //=======================================================
    // Bidirectional semantics

    public boolean isBidirectional() {
        return bidirectional;
    }


    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }
}
