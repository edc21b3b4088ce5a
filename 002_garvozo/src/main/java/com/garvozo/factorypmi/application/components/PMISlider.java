/*
 * Wraps JSlider as a bindable component that keeps its own value field apart from the Swing model,
 * so a bound value outside the current range survives range changes and is flagged with an
 * out-of-range overlay when painted. Tick spacing is kept as desired values and applied through
 * setTickSpacingSafe, which caps the tick count and rebuilds the numeric label table. In deferred
 * mode, "value" property events are held back while the user drags and sent once adjusting ends.
 * Dynamic properties, styles, data quality, enablement and lifecycle are handled by small hooks or
 * handed to shared utilities.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.VisionComponent;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.border.Border;

/**
 * Drops the "opaque" and "antialias" properties from the component's published properties and
 * renames "enabled" to "componentEnabled", which evaluateEnabled combines with a permissions flag
 * before calling setEnabled.
 */
@PropertyAmendments(
	removals = {
        @PropRemoved("opaque"),
        @PropRemoved("antialias")
    },
	renames = {
    	@PropRenamed (oldName="enabled", newName="componentEnabled")
    }
)
public class PMISlider extends JSlider implements MutableDynamicPropertyProvider, StyleProvider, VisionComponent,
                                                         DesignerInitializable, EnabledEx, LocaleListener {

    // Cap on ticks per spacing; with a range of 100000 and minor spacing 5 there would be 20000
    // ticks, so the spacing becomes 100000 / 1000 = 100.
    private static final int MAX_TICKS = 1000;

    // The bound value, which may lie outside the model's range; the model itself clamps, so
    // getValue and the model's value differ while out of range.
    private int value = 0;
    // When true, value events are suppressed during a drag and a single event is fired from
    // setValueIsAdjusting(false).
    private boolean deferred = true;
    protected int cursorCode=Cursor.DEFAULT_CURSOR;

    protected boolean antialias = false;

    // Spacings as requested by the user, kept so they can be re-applied whenever the range changes
    // and the capped values need recomputing.
    private int desiredMinorSpacing = 5;
    private int desiredMajorSpacing = 25;


    // Calls to setMinorTickSpacing and setMajorTickSpacing go through the overrides below, so the
    // desired spacings are recorded and the first label table is built here.
    public PMISlider() {
        super(0, 100, 0);

        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);

        setMinorTickSpacing(5);
        setMajorTickSpacing(25);
        setOpaque(false);
    }

    @Override
    public void initialize() {
        // JSlider leaves labels and ticks off by default; this turns both on.
        setPaintLabels(true);
        setPaintTicks(true);
    }

    public int getCursorCode() {
        return cursorCode;
    }

    public void setCursorCode(int cursorCode) {
        // Codes outside 0 to Cursor.MOVE_CURSOR are ignored without an event, so the previous
        // cursor stays.
        if(cursorCode>=0 && cursorCode<=Cursor.MOVE_CURSOR) {
            int old=this.cursorCode;
            this.cursorCode=cursorCode;
            setCursor(Cursor.getPredefinedCursor(cursorCode));
            firePropertyChange("cursorCode", old, cursorCode);
        }
    }

    private boolean componentEnabled = true;

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        // Boolean.TRUE.equals treats a missing client property as not disabled, so only
        // componentEnabled decides in that case.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    /** Overidden to fire property changes. */
    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = this.isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }

    @Override
    public void setName(String newName) {
        String oldName = this.getName();

        // A VisionContainer parent may veto the rename; on a veto the method returns and the old
        // name is kept.
        if(this.getParent() != null && this.getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) this.getParent();

            try {
                parent.vetoableChange(new PropertyChangeEvent(this,
                                                                    "name",
                                                                    oldName,
                                                                    newName));
            } catch (PropertyVetoException vetoed) {
                return;
            }

            super.setName(newName);
        } else {
            super.setName(newName);
        }
    }

    @Override
    public void setToolTipText(String text) {
        // Empty text is turned into null, which unregisters the tooltip instead of showing an
        // empty popup.
        if(TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        } else {
            super.setToolTipText(text);
        }
    }

    /* Modified to redraw tick labels if foreground or font changes */
    @Override
    protected void updateLabelUIs() {
        //Ignore label changes until user has actually set a label table
        if(getLabelTable() == null) return;
        //Change labels to match foreground and font settings
        Enumeration labels = getLabelTable().keys();
        Object value;
        JComponent component;

        // Only JComponent labels are restyled; each key is looked up again in the label table to
        // reach its label.
        while(labels.hasMoreElements()) {
            value = getLabelTable().get(labels.nextElement());
            if(value instanceof JComponent) {
                component = (JComponent) value;
                component.setForeground(getForeground());
                component.setFont(getFont());
            }// end if
        }// end while

        //Now perform default processing for the standard JSlider
        super.updateLabelUIs();
    }

    /* These are used so changing range max and min can cause spacing
       to be recalculated */
    @Override
    public void setMinorTickSpacing(int spacing) {
        this.desiredMinorSpacing = spacing;
        // Spacing is recomputed against the current range, so a small spacing on a huge range is
        // raised rather than producing thousands of ticks.
        setTickSpacingSafe(getMinimum(), getMaximum());
    }

    @Override
    public void setMajorTickSpacing(int spacing) {
        this.desiredMajorSpacing = spacing;
        setTickSpacingSafe(getMinimum(), getMaximum());
    }

    @Override
    public void setMaximum(int maximum) {
        // Spacing is computed from the new maximum before the model changes so ticks and labels
        // match the new range.
        setTickSpacingSafe(getMinimum(), maximum);
        //now call super to actually set it
        int oldMax = getMaximum();
        super.setMaximum(maximum);
        firePropertyChange("maximum", oldMax, maximum);
        //set value again, which will use [maximum] to clamp [value]
        maybeUpdateLabels();
        // Re-applies the stored value against the new bounds; with value 150 and maximum 100 the
        // model holds 100, and raising the maximum to 200 moves it to 150.
        if (super.getValue() != value) { setValue(value); }
    }

    @Override
    public void setMinimum(int minimum) {
        setTickSpacingSafe(minimum, getMaximum());
        //now call super to actually set it
        int oldMin = getMinimum();
        super.setMinimum(minimum);
        firePropertyChange("minimum", oldMin, minimum);
        //set value again, which will use [minimum] to clamp [value]
        maybeUpdateLabels();
        // Same re-clamp as in setMaximum, using the new minimum.
        if (super.getValue() != value) { setValue(value); }
    }

    private void setTickSpacingSafe(int min, int max) {
        int range = max-min;
        int minor = desiredMinorSpacing;
        //limit the number of ticks to MAX_TICKS
        if (range > 0 && minor > 0 && range/minor > MAX_TICKS) {
            // Reached only when range is at least 1001 times the spacing, so range / MAX_TICKS is
            // at least 1 and the spacing never drops to zero.
            minor = range / MAX_TICKS;
        }
        super.setMinorTickSpacing(minor);

        int major = desiredMajorSpacing;
        if (range > 0 && major > 0 && range/major > MAX_TICKS) {
            major = range / MAX_TICKS;
        }
        super.setMajorTickSpacing(major);
        // Major spacing may have changed, so the label table is rebuilt if needed.
        maybeUpdateLabels();
    }

    private void maybeUpdateLabels() {
        int range = getMaximum()-getMinimum();
        int increment = getMajorTickSpacing();

        // Rebuilds only when the major increment differs from the one used for the current table
        // and the range is positive; with an increment producing 1000 or more labels, or a
        // negative one, the old table is left in place.
        if (increment != labelIncrement && range > 0) {
            if (increment > 0 && range / increment < 1000) {
                this.setLabelTable(this.createStandardLabels(increment));
                labelIncrement = increment;
            } else if (increment == 0) {
                // A major spacing of zero means no labels, so the table is cleared.
                this.setLabelTable(null);
                labelIncrement = increment;
            }
        }
    }

    // Increment the current label table was built with; -1 differs from any spacing used, so the
    // first call builds a table.
    private int labelIncrement = -1;

    //These are the overrides required to support Data Binding Development
    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(int newValue) {
        int oldVal = getValue();
        // The field is updated before the model so getValue and outOfBounds see the requested
        // value even when the model clamps it.
        value=newValue;
        super.setValue(newValue);

        // Events go out at once unless deferred mode is on and a drag is in progress.
        if( !deferred || !getValueIsAdjusting() ) {
            firePropertyChange("value", oldVal, newValue);
        }
    }

    private boolean outOfBounds() {
        // Compares the stored value, not the clamped model value, against the model's bounds.
        return value > getModel().getMaximum()  || value < getModel().getMinimum();
    }


    /**
     * Returns true if the sliders value property is only sent when
     * the user has finished interacting with it.
     */
    public boolean isDeferred() {
        return deferred;
    }

    /**
     * Sets if value changes should be sent immediately or when the
     * user is done making the change.
     */
    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    /**
     * Returns wheather or not the JSlider is in horizontal mode.
     */
    public boolean isHorizontal() {
        return getOrientation() == JSlider.HORIZONTAL;
    }

    /**
     * Sets whether or not the JSlider is in horizontal mode.
     */
    public void setHorizontal(boolean horizontal) {
        if (horizontal) {
            setOrientation(JSlider.HORIZONTAL);
        } else {
            setOrientation(JSlider.VERTICAL);
        }
    }

    /**
     * Overridden to fire a property change event if the slider is
     * deferred.
     */
    @Override
    public void setValueIsAdjusting(boolean adjusting) {
        super.setValueIsAdjusting(adjusting);
        if( deferred && !adjusting) {
            // Old value is set one below the current value because PropertyChangeSupport drops
            // events whose old and new values are equal; value 40 fires (39, 40), so listeners
            // always receive the end-of-drag value.
            int fakeOldInt = getValue() - 1;
            firePropertyChange("value", fakeOldInt, getValue());
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        this.repaint();
    }

    @Override
    public boolean isOpaque() {
        // Opacity follows the background colour: only a non-null background with alpha 255 makes
        // the slider opaque, whatever was passed to setOpaque.
        return getBackground() != null && getBackground().getAlpha() == 0xFF;
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        // Label components hold their own colour and font, so they are restyled here to follow the
        // slider.
        updateLabelUIs();
        this.repaint();
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        updateLabelUIs();
        this.repaint();
    }

    @Override
    public void setOpaque(boolean isOpaque) {
        super.setOpaque(isOpaque);
        this.repaint();
    }

    public boolean isAntialias() {
        return true; // paintComponent always turns antialiasing on.
    }

    public void setAntialias(boolean antialias) {
    }

    /////////////////////////// Beaning ////////////////////////////
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

    @Override
	public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    @Override
	public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map) {
        dynamicProps = map;
    }

    @Override
	public void setPropertyValue(String propName, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, propName, value);
    }

    @Override
	public Object getPropertyValue(String propName) {
        return DynamicPropertyUtil.getPropertyValue(this, propName);
    }

    @Override
	public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    @Override
	public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    /////////////////////  VisionComponent impl  ////////////////////
    private QualityCode quality = null;

    @SuppressWarnings({"dependency-ann"})
    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @SuppressWarnings({"dependency-ann"})
    @Override
    public int getDataQuality() {
        // Maps the current QualityCode to its integer DataQuality code for callers using the
        // integer property.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    @Override
    public void setDataQuality(int value) {
        // NOP
    }

    @Override
    public void setQuality(QualityCode value) {
        QualityCode oldQuality = quality;
        quality = value;
        // The event is named "dataQuality" but carries QualityCode values; the repaint lets
        // paintChildren redraw the quality overlay.
        firePropertyChange("dataQuality", oldQuality, value);
        this.repaint();
    }

    @Override
    public void updateQuality(String propName, QualityCode quality) {
        // Delegated to OverlayUtility, which decides how a property's quality affects this
        // component.
        OverlayUtility.updateQuality(this, propName, quality);
    }

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);

        // Paint Overlay if necessary
        OverlayUtility.paintOverlay(this, g);

        // An out-of-range value gets its own overlay unless the quality is already bad. getQuality
        // may return null at this point, because quality starts out null; null counts as not bad.
        if (outOfBounds() && (getQuality() == null || getQuality().isUncertain() || getQuality().isGood())) {
            OverlayUtility.paintOverlay(this, g, QualityCode.Bad_OutOfRange);
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        // Antialiasing is set on the shared Graphics before the slider UI paints, which is why
        // isAntialias reports true.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The background is filled first so the slider track and labels from super.paintComponent
        // draw over it.
        paintBackground(g);
        super.paintComponent(g);
    }

    protected void  paintBackground(Graphics g) {
        // A null background is skipped; a translucent colour is still painted, blending with what
        // lies beneath.
        if(this.getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }


    /** The styleListener for this component **/
    private StyleListener styleListener = null;
    /** The styles data **/
    private Dataset styles = null;

    @Override
    public Dataset getStyles() {
        return styles;
    }

    @Override
    public void setStyles(Dataset styleDS) {
        Dataset oldDS = styles;
        this.styles = styleDS;
        // Fired as "styleDataSet", the event the StyleListener registered in the constructor
        // receives as a property change.
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    //ComponentLifecycle impl
    protected VisionClientContext context;

    @Override
    public final void startupComponent(VisionClientContext context) {
        // Final so subclasses cannot skip storing the context or firing "componentRunning".
        this.context = context;
        firePropertyChange("componentRunning", false, true);
    }

    @Override
    public final void shutdownComponent() {
        // The event is fired before the context is cleared, so listeners reacting to shutdown can
        // still reach it through getAppContext.
        firePropertyChange("componentRunning", true, false);
        context = null;
    }

    @Override
    public VisionClientContext getAppContext() {
        return context;
    }

    @Override
    public void localeChanged(Locale newLocale) {
        Border border = getBorder();
        // Only a TranslatableTitledBorder is told about the locale; other borders and the numeric
        // tick labels are left as they are.
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder)border).localeChanged(newLocale);
        }
    }
}
