/*
 * Drives a color property from a bound source property, turning each incoming value into a Color
 * in one of three modes. Source changes arrive through propertyChange and are handed to
 * updateValue, while setQValue decides how a non-Color value becomes a color. In number
 * translation mode a number is looked up in translationTable to get a ColorState, which is kept in
 * currentState; if that state blinks, a timer task is scheduled that calls doBlink to alternate
 * between its main and blink colors. startup reschedules that task and shutdown cancels it, and
 * getBindingConfiguration describes the source as a path plus the table.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.PropertyColormapBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.binding.util.BlinkTimer;
import com.garvozo.factorypmi.application.binding.util.Blinker;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.TimerTask;

public class SimpleBoundColorAdapter extends AbstractPropertyAdapter implements PropertyChangeListener, Blinker,
      SearchablePropertyAdapter {

    public final static int DIRECT_MODE             = 1;
    public final static int NUMBER_TRANSLATION_MODE = 2;
    public final static int STRING_MODE         = 3;

    /**
     * Selects how setQValue turns non-Color values into colors; any value other than the three
     * constants makes setQValue fall back to black.
     */
    private int mode = DIRECT_MODE;  // 1==direct mode, 2==number translation mode, 3==string mode

    private com.garvozo.factorypmi.application.components.util.ColorStateTable translationTable = null;
    /**
     * Last ColorState applied in number mode; setQValue compares new states against it, so
     * repeated numbers that map to the same state do not restart the blink.
     */
    private com.garvozo.factorypmi.application.components.util.ColorState currentState = null;
    /**
     * True while the blink color is showing; reset to false whenever a state is applied so
     * blinking starts from the main color.
     */
    private boolean inBlink = false;
    /**
     * Kept so the scheduled blink can be cancelled when the state changes or on shutdown.
     */
    private TimerTask blinkTask = null;

    // Interactions =======================================================
    private PropertyInteractionDescriptor interaction;
    private PropertyInteractionDescriptor[] interactions = null;


    public SimpleBoundColorAdapter() {
        // This one descriptor is what getInteraction returns and what getInteractions wraps.
        interaction = new PropertyInteractionDescriptor(null, this, this, null);
    }


    public PAType getReferenceType() {
        return PAType.PROPERTY;
    }


    /**
     * Get the binding configuration describing the source property this adapter is bound to.
     * 
     * @return the binding configuration, with a copy of the translation table
     */
    public BindingConfiguration getBindingConfiguration() {
        Component source = interaction.getSource();
        BindingRoot window = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, source);
        // The path is the component's path in its enclosing BindingRoot, a dot, then the source
        // property name, giving "<component path>.value" for a property named value.
        String path = window.getPathForComponent(source) + "." + interaction.getSourceProperty();

        com.garvozo.factorypmi.application.components.util.ColorStateTable copiedTable = null;
        // A null table stays null in the config; otherwise a new table built from the current one
        // is passed, so the config does not hold this adapter's field.
        if (translationTable != null) {
            copiedTable = new com.garvozo.factorypmi.application.components.util.ColorStateTable(translationTable);
        }

        return new PropertyColormapBindingConfig(path, copiedTable);
    }


    public void connect(VisionClientContext appContext) {
        super.connect(appContext);
        // Runs after super.connect, so the target update happens on a connected adapter.
        updateTarget();
    }


    public void startup() {
        // Only number mode with a state already applied is redone; blinking restarts from the main
        // color with a fresh task, replacing any earlier one.
        if (currentState != null && mode == NUMBER_TRANSLATION_MODE) {
            inBlink = false;
            if (blinkTask != null) {
                blinkTask.cancel();
            }
            if (currentState.isBlink()) {
                blinkTask = BlinkTimer.getInstance().scheduleBlink(this, currentState.getBlinkRate());
            }
            super.setQValue(new BasicQualifiedValue(currentState.getMainColor()));
        }
    }


    public void shutdown() {
        if (blinkTask != null) {
            blinkTask.cancel();
        }
    }


    public InteractionDescriptor[] getInteractions() {
        if (interactions == null) {
            interactions = new PropertyInteractionDescriptor[]{interaction};
        }
        return interactions;
    }


    private com.garvozo.factorypmi.application.components.util.ColorState numberToColorState(Object value) {
        // The raw value is turned into a number with TypeUtilities.toNumber before the table
        // lookup.
        com.garvozo.factorypmi.application.components.util.ColorState cs = translationTable.getColorStateForNumber(TypeUtilities.toNumber(value));
        return cs;
    }


    public void doBlink() {
        // Trace: with inBlink false the blink color is shown and inBlink becomes true, and on the
        // next tick the main color is shown and it flips back to false.
        if (currentState != null && currentState.isBlink()) {
            // The quality already held is kept, so blinking never changes quality.
            updateValue(new BasicQualifiedValue(inBlink ? currentState.getMainColor() : currentState.getBlinkColor(),
                        getQValue().getQuality()));
            inBlink = !inBlink;
        }
    }


    private Color stringToColor(String text) {
        try {
            // A coercion failure that surfaces as ClassCastException yields black instead of
            // propagating.
            return (Color) TypeUtilities.coerce(text, Color.class);
        } catch (ClassCastException e) {
            return Color.black;
        }
    }


    public void setQValue(QualifiedValue newValue) {
        // Null and Color values skip the mode switch, so a Color from the source is used as is in
        // every mode.
        if (newValue == null || newValue.getValue() instanceof Color) {
            super.setQValue(newValue);
            return;
        }

        switch (mode) {
            case DIRECT_MODE:
                super.setQValue(newValue);
                break;
            case NUMBER_TRANSLATION_MODE: {
                com.garvozo.factorypmi.application.components.util.ColorState cs = numberToColorState(newValue.getValue());
                // Only a change of state reacts: if 5 and 6 map to the same ColorState, going from
                // 5 to 6 leaves the color and blink task untouched.
                if (!cs.equals(currentState)) {
                    currentState = cs;
                    inBlink = false;
                    if (blinkTask != null) {
                        blinkTask.cancel();
                        // The old task is cancelled and cleared before any new one is scheduled,
                        // so a state change leaves at most one task from this path.
                        blinkTask = null;
                    }
                    if (cs.isBlink()) {
                        blinkTask = BlinkTimer.getInstance().scheduleBlink(this, cs.getBlinkRate());
                    }
                    // The value is built from the main color alone, not from newValue's quality.
                    super.setQValue(new BasicQualifiedValue(cs.getMainColor()));
                }
                break;
            }
            case STRING_MODE:
                // The raw value is cast to String, then the text is coerced to a Color.
                super.setQValue(new BasicQualifiedValue(stringToColor((String) newValue.getValue())));
                break;
            default:
                super.setQValue(new BasicQualifiedValue(Color.black));
        }
    }


    //---------------------------------------------------------------------------
    // PropertyChangeListener interface
    //---------------------------------------------------------------------------

    public void propertyChange(PropertyChangeEvent evt) {
        // Events from other components are ignored, and an event on the source's quality property
        // goes to updateQuality rather than to the value.
        if (evt.getSource() == interaction.getSource()) {
            if (interaction.getSourceProperty().equals(evt.getPropertyName())) {
                Object newValue = evt.getNewValue();
                QualifiedValue oldValue = getQValue();
                // The update is skipped when the new value equals the stored one under
                // TypeUtilities.equals.
                if (!TypeUtilities.equals(newValue, oldValue.getValue())) {
                    updateValue(new BasicQualifiedValue(newValue));
                }
            } else if (interaction.getSourceQualityProperty().equals(evt.getPropertyName())) {
                updateQuality((QualityCode) evt.getNewValue());
            }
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


    public int getMode() {
        return mode;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }


    public com.garvozo.factorypmi.application.components.util.ColorStateTable getTranslationTable() {
        return translationTable;
    }


    public void setTranslationTable(com.garvozo.factorypmi.application.components.util.ColorStateTable table) {
        translationTable = table;
    }


    public com.garvozo.factorypmi.application.components.util.ColorState getCurrentState() {
        return currentState;
    }


    public void setCurrentState(com.garvozo.factorypmi.application.components.util.ColorState state) {
        currentState = state;
    }


    //---------------------------------------------------------------------------
    // Obsolete classes
    //---------------------------------------------------------------------------
    @Deprecated
    public static class ColorStateTable extends com.garvozo.factorypmi.application.components.util.ColorStateTable {
    }


    /**
     * Empty subclasses of the util ColorStateTable and ColorState types; they add nothing to their
     * parents.
     */
    @Deprecated
    public static class ColorState extends com.garvozo.factorypmi.application.components.util.ColorState {
    }
}
