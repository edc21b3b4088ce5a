/*
 * A Swing radio button for the Vision component framework. Its text and tooltip are translated
 * each time they are read. Item events are re-fired as "selected" property changes, and an
 * optional background fill is painted under the label. Setters fire property changes that reach
 * the StyleListener registered in the constructor. Antialiasing is forced on, and the focus ring
 * is never painted. startupComponent stores the client context before announcing componentRunning,
 * and shutdownComponent announces the stop before clearing it.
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

import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * fillBackground takes the place of the opaque property and is what paintComponent consults before
 * filling.
 */
@PropertyAmendments(
    renames = {
        @PropRenamed(
            oldName = "enabled",
            newName = "componentEnabled"
        ),
        @PropRenamed(
            oldName = "opaque",
            newName = "fillBackground"
        )
    },
    removals = {
        @PropRemoved("antialias") // antialiasing is always on, so this property is ignored
    }
)
public class PMIRadioButton extends JRadioButton
    implements DesignerInitializable, MutableDynamicPropertyProvider, StyleProvider, VisionComponent, EnabledEx, LocaleListener {

    private static final Color DEFAULT_BACKGROUND_COLOR = IgnitionLookAndFeel.Colors.Base100;

    // An index for Cursor.getPredefinedCursor, kept within 0..13 by setCursorCode.
    protected int cursorCode = Cursor.DEFAULT_CURSOR;
    protected boolean fillBackground = false;

    public PMIRadioButton() {
        // The stored text is raw, and getText passes it through translation on every read.
        super("Radio Button"); // default text

        // Field initializers, including styleListener = null, run before this body, so this
        // assignment is not overwritten.
        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);
        // Turns item events into a "selected" property change: SELECTED fires false to true, and
        // any other change fires true to false.
        super.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                firePropertyChange("selected", false, true);
            } else {
                firePropertyChange("selected", true, false);
            }
        });

        // Padding of 4 px top and bottom and 5 px left and right. setBorderPainted goes through
        // the override below, so it also reapplies the alpha adjustment.
        setBorder(new EmptyBorder(4, 5, 4, 5));
        setBorderPainted(true);
    }

    public void initialize() {
        // Goes through the overridden setBackground so the alpha adjustment is applied.
        setBackground(DEFAULT_BACKGROUND_COLOR);
    }

    public int getCursorCode() {
        return cursorCode;
    }

    public void setCursorCode(int cursorCode) {
        // Values outside the predefined cursor constants are ignored silently, with no event,
        // because getPredefinedCursor would throw on them.
        if (cursorCode < 0 || cursorCode > 13) {
            return;
        }
        int old = this.cursorCode;
        this.cursorCode = cursorCode;
        setCursor(Cursor.getPredefinedCursor(cursorCode));
        firePropertyChange("cursorCode", old, cursorCode);
    }

    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        // A null or non-Boolean.TRUE permissions property counts as allowed, so the button is
        // disabled only when componentEnabled is false or the property is exactly TRUE.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    /**
     * Fires a "visible" property change so listeners see visibility changes.
     */
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        // Fired after the change so listeners read the new state. Nothing is delivered if
        // visibility did not change.
        firePropertyChange("visible", oldValue ,visible);
    }

    // Overrides to allow for vetoable change support in the designer
    public void setName(String newName) {
        String oldName = getName();
        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) getParent();

            try {
                // The container rejects the rename by throwing, and the catch returns with the old
                // name kept.
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                return;
            }

            super.setName(newName);
        } else {
            super.setName(newName);
        }
    }

    public String getText() {
        // Translates the stored text each time it is read, so a locale change shows up on the next
        // paint without the text being reset.
        return TranslationUtils.t(this, super.getText());
    }

    public boolean isFillBackground() {
        return fillBackground;
    }
    public void setFillBackground(boolean b) {
        boolean old = this.fillBackground;
        fillBackground = b;
        // This only updates the flag and fires the event, and paintComponent reads the flag on the
        // next paint.
        firePropertyChange("fillBackground", old, fillBackground);
    }

    public void setText(String text) {
        // old comes from the overridden getText, so it is the translated form of the previous
        // text.
        String old = getText();
        super.setText(text);
        firePropertyChange("text", old, text);
    }

    public String getToolTipText() {
        // The tooltip is translated on every request, in the same way as getText.
        return TranslationUtils.t(this, super.getToolTipText());
    }

    /**
     * Antialiasing is forced to true, so the setter is a no-op.
     */
    public boolean isAntialias() {
        return true;
    }
    public void setAntialias(boolean b) {
        // no-op
    }

    // ------------ Scripting ------------

    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> props) {
        // Keeps the caller's map by reference, and getProperties reads from it.
        this.dynamicProps = props;
    }

    public void setPropertyValue(String name, Object value) throws ClassCastException {
        // Named property access goes through DynamicPropertyUtil with this component, while
        // getProperties passes only the map.
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }

    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }

    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    // ------------ Quality ------------
    private QualityCode quality = null;

    public QualityCode getQuality() {
        return quality;
    }

    public int getDataQuality() {
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    // dataQuality is read-only and always derived from quality.
    public void setDataQuality(int value) {
        // no-op
    }

    public void setQuality(QualityCode value) {
        QualityCode oldQuality = quality;
        quality = value;
        // The event is named dataQuality but carries QualityCode values. The repaint redraws the
        // quality overlay.
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }

    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    // ------------ Painting ------------

    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        // Drawn after the children so the quality overlay sits on top.
        OverlayUtility.paintOverlay(this, g);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Fills the whole bounds before super paints, so the text and icon land on top of the
        // background.
        if(fillBackground) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        super.paintComponent(g);
    }

    /**
     * Re-applies the theme's alpha adjustment after the background changes.
     * setBorderPainted does the same.
     */
    public void setBackground(Color backgroundColor) {
        super.setBackground(backgroundColor);
        IgnitionLookAndFeel.setAdjustedAlpha(this, DEFAULT_BACKGROUND_COLOR);
    }

    public void setBorderPainted(boolean b) {
        super.setBorderPainted(b);
        IgnitionLookAndFeel.setAdjustedAlpha(this, DEFAULT_BACKGROUND_COLOR);
    }

    public boolean isFocusPainted() {
        // Always false, so the focus ring is never drawn whatever setFocusPainted was given.
        return false;
    }

    // ------------ Styles ------------
    private StyleListener styleListener = null;
    private Dataset styles = null;
    protected VisionClientContext context;

    public Dataset getStyles() {
        return styles;
    }
    public void setStyles(Dataset ds) {
        Dataset oldDS = styles;
        styles = ds;
        // Fired under the name styleDataSet rather than styles.
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    @Override
    public final void startupComponent(VisionClientContext context) {
        // The context is stored before the event so componentRunning listeners can call
        // getAppContext.
        this.context = context;
        firePropertyChange("componentRunning", false, true);
    }

    @Override
    public final void shutdownComponent() {
        // Fired before the context is cleared so listeners reacting to the stop can still reach
        // it.
        firePropertyChange("componentRunning", true, false);
        this.context = null;
    }

    @Override
    public VisionClientContext getAppContext() {
        return context;
    }

    @Override
    public void localeChanged(Locale newLocale) {
        Border border = getBorder();
        // Only a TranslatableTitledBorder is told about the new locale. The default EmptyBorder is
        // not one, so it is left as it is.
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }
}
