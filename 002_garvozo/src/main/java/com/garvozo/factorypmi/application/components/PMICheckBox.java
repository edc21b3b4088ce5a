/*
 * A Swing check box extended into a bindable component that reports selection, visibility, text,
 * fill and quality changes as named property change events, all of which the StyleListener
 * registered in the constructor also receives. Text and tooltip are translated on every read, a
 * parent VisionContainer may veto name changes, and the enabled state combines the
 * componentEnabled flag with a client property. Dynamic property access is delegated to
 * DynamicPropertyUtil over the dynamicProps map. Painting puts an optional background fill under
 * the standard check box and an overlay above its children. startupComponent and shutdownComponent
 * bracket the span in which a context is held.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.Dataset;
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
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Declares that the antialias property is gone and that enabled and opaque were renamed to
 * componentEnabled and fillBackground, matching the accessors below.
 */
@PropertyAmendments(
        removals = {
                @PropRemoved(value = "antialias")
        },
        renames = {
                @PropRenamed(oldName = "enabled", newName = "componentEnabled"),
                @PropRenamed(oldName = "opaque", newName = "fillBackground")
        }
)
public class PMICheckBox extends JCheckBox
        implements DesignerInitializable, MutableDynamicPropertyProvider, StyleProvider, VisionComponent, EnabledEx, LocaleListener {

    // Used as the initial background in initialize and as the reference color each time
    // setBackground or setBorderPainted reruns the alpha adjustment.
    private static final Color DEFAULT_BACKGROUND_COLOR = IgnitionLookAndFeel.Colors.Base100;

    // Holds a java.awt.Cursor predefined type; 0 is the default cursor.
    protected int cursorCode = 0;

    // While false, paintComponent draws no background rectangle and only the look and feel paints.
    protected boolean fillBackground = false;

    public PMICheckBox() {
        super("Check Box");

        // Field initializers, including styleListener = null further down, run before this body,
        // so this assignment is not overwritten.
        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);

        // Report item state changes as "selected" property changes
        super.addItemListener(e -> {
            // A check box item event is either SELECTED or DESELECTED, so any other change is
            // treated as a deselection; the fixed old and new values always differ, so the event
            // is never suppressed.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                this.firePropertyChange("selected", false, true);
            } else {
                this.firePropertyChange("selected", true, false);
            }
        });

        // Insets of 4 pixels top and bottom and 5 pixels left and right; setBorderPainted(true)
        // also triggers the alpha adjustment in the override below.
        setBorder(new EmptyBorder(4, 5, 4, 5));
        setBorderPainted(true);
    }

    @Override
    public void initialize() {
        // Only designer initialization sets the default background; the constructor leaves the
        // inherited one.
        setBackground(DEFAULT_BACKGROUND_COLOR);
    }

    public int getCursorCode() {
        return cursorCode;
    }

    public void setCursorCode(int cursorCode) {
        // 0 to 13 is the range of Cursor predefined types, for example 12 gives the hand cursor;
        // any other value is ignored, leaving field and cursor unchanged and firing no event.
        if (cursorCode >= 0 && cursorCode <= 13) {
            int old = this.cursorCode;
            this.cursorCode = cursorCode;
            setCursor(Cursor.getPredefinedCursor(cursorCode));
            firePropertyChange("cursorCode", old, cursorCode);
        }
    }

    //
    // Overrides
    //
    private boolean componentEnabled = true;
    // Stays null until setDynamicProps is called, and getProperties passes it on as it is.
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    public void evaluateEnabled() {
        // Enabled only when componentEnabled is true and the "vision-disabled-permissions" client
        // property is not Boolean.TRUE; an absent property counts as allowed, so componentEnabled
        // true with the property TRUE gives a disabled box.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    @Override
    public void setVisible(boolean visible) {
        // Read before the super call so the event carries the real prior state; an unchanged value
        // fires nothing because equal old and new values are suppressed.
        boolean oldValue = isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }

    public boolean isFillBackground() {
        return fillBackground;
    }

    public void setFillBackground(boolean fillBackground) {
        boolean old = this.fillBackground;
        this.fillBackground = fillBackground;
        // Repaint is needed because paintComponent reads fillBackground directly.
        firePropertyChange("fillBackground", old, fillBackground);
        this.repaint();
    }

    @Override
    public void setName(String newName) {
        String oldName = this.getName();
        // With a VisionContainer parent, a PropertyVetoException from it returns early and keeps
        // the old name; with any other parent or none, the name is applied unchecked.
        if (this.getParent() != null && (this.getParent() instanceof VisionContainer)) {
            VisionContainer parent = (VisionContainer) this.getParent();
            try {
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                return;
            }
            super.setName(newName);
        } else {
            super.setName(newName);
        }
    }

    @Override
    public String getText() {
        // Every read goes through translation, so callers see translated text while setText stores
        // the value it is given.
        return TranslationUtils.t(this, super.getText());
    }

    @Override
    public void setText(String text) {
        // The old value comes from the translating getter, while the new value is the argument as
        // passed.
        String old = getText();
        super.setText(text);
        firePropertyChange("text", old, text);
    }

    @Override
    public boolean isFocusPainted() {
        // Always false, so no focus rectangle is drawn whatever the focusPainted setting.
        return false;
    }

    @Override
    public String getToolTipText() {
        return TranslationUtils.t(this, super.getToolTipText());
    }

    // Fixed at true and paired with a setter that discards its argument; paintComponent turns
    // antialiasing on regardless.
    @SuppressWarnings("unused")
    public boolean isAntialias() {
        return true;
    }

    public void setAntialias(boolean unused) {
        // Ignore value
    }

    @Override
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    @Override
    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map) {
        dynamicProps = map;
    }

    @Override
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }

    @Override
    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }

    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    private QualityCode quality = null;

    @SuppressWarnings("unused")
    public QualityCode getQuality() {
        return quality;
    }

    public int getDataQuality() {
        // Converts the stored QualityCode through DataQuality to its integer value; setDataQuality
        // stores nothing, so this value changes only through setQuality.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    @SuppressWarnings("unused")
    public void setDataQuality(int value) {
        // Do nothing - this is just for the bean
    }

    public void setQuality(QualityCode value) {
        QualityCode oldQuality = quality;
        quality = value;
        // The event is named dataQuality but carries the QualityCode objects, not the integers
        // getDataQuality returns.
        this.firePropertyChange("dataQuality", oldQuality, value);
        this.repaint();
    }

    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    @Override
    protected void paintChildren(Graphics g) {
        // Overlay is painted after the children so it sits on top of them.
        super.paintChildren(g);
        OverlayUtility.paintOverlay(this, g);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Set on the shared graphics before the fill and the super call, so both are drawn with
        // antialiasing.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The fill comes first so the look and feel draws the box and text over it.
        if (fillBackground) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }

    //
    // Styles
    //
    private StyleListener styleListener = null;
    private Dataset styles = null;

    @Override
    public Dataset getStyles(){
        return styles;
    }

    /**
     * Sets the styles dataset and fires a "styleDataSet" property change event.
     * @param newDataSet The new Dataset
     */
    @Override
    public void setStyles(Dataset newDataSet){
        Dataset oldDS = styles;
        styles = newDataSet;
        this.firePropertyChange("styleDataSet",oldDS,styles);
    }

    //
    // Misc
    //

    @Override
    public void setBackground(Color backgroundColor) {
        super.setBackground(backgroundColor);
        // Runs after the super call so the alpha adjustment sees the newly set color.
        IgnitionLookAndFeel.setAdjustedAlpha(this, new Color[]{DEFAULT_BACKGROUND_COLOR});
    }

    @Override
    public void setBorderPainted(boolean borderPainted) {
        super.setBorderPainted(borderPainted);
        IgnitionLookAndFeel.setAdjustedAlpha(this, new Color[]{DEFAULT_BACKGROUND_COLOR});
    }


    //
    // VisionComponent
    //
    protected VisionClientContext context;

    // Final so subclasses keep this order; the context is held from here until shutdownComponent,
    // and the two componentRunning events mark that span.
    public final void startupComponent(VisionClientContext context) {
        this.context = context;
        this.firePropertyChange("componentRunning", false, true);
    }

    public final void shutdownComponent() {
        // The event fires before the context is cleared, so listeners can still reach it through
        // getAppContext.
        this.firePropertyChange("componentRunning", true, false);
        context = null;
    }

    @Override
    public VisionClientContext getAppContext() {
        return context;
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // Only a TranslatableTitledBorder is told about the new locale; text and tooltip need no
        // action because they are translated on every read.
        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }
}
