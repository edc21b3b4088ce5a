/*
 * A Swing progress bar for the Vision component framework. It keeps the value a caller asked for
 * apart from the model's clamped value, and when that value falls outside the range it paints an
 * out-of-range quality overlay. Setters fire property changes, which reach the StyleListener
 * registered in the constructor and any other listeners. startupComponent stores the client
 * context before announcing componentRunning, and shutdownComponent announces the stop before
 * clearing it. Antialiasing is forced on, and opacity follows the background's alpha.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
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
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * The enabled state Swing sees is computed by evaluateEnabled from componentEnabled and a
 * permissions client property, so the stored property is componentEnabled.
 */
@PropertyAmendments(
    renames = @PropRenamed(
        oldName = "enabled",
        newName = "componentEnabled"
    ),
    removals = {
        @PropRemoved("antialias") // antialiasing is always on, so this property is ignored
    }
)
public class PMIProgressBar extends JProgressBar
    implements DesignerInitializable, MutableDynamicPropertyProvider, StyleProvider, VisionComponent, EnabledEx, LocaleListener {

    // setDirection treats 0 as left-to-right and any other number as right-to-left.
    public static final int LEFT_TO_RIGHT = 0;
    public static final int RIGHT_TO_LEFT = 1;

    private static final Color DEFAULT_BACKGROUND_COLOR = IgnitionLookAndFeel.Colors.Base100;

    protected int direction = LEFT_TO_RIGHT;
    // The unclamped value from the last setValue. The default model clamps its own copy, so with
    // range 0..100, setValue(150) leaves this at 150 and the model at 100.
    private int value = 0;
    // An index for Cursor.getPredefinedCursor, kept within 0..13 by setCursorCode.
    protected int cursorCode = Cursor.DEFAULT_CURSOR;
    protected boolean antialias = false;

    public PMIProgressBar() {
        super();

        // Field initializers, including styleListener = null, run before this body, so this
        // assignment is not overwritten.
        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);
    }

    // Goes through the overridden setBackground, so the alpha adjustment is applied to the default
    // colour as well.
    public void initialize() {
        setBackground(DEFAULT_BACKGROUND_COLOR);
    }

    //  Overrides to allow for vetoable change support in the designer
    public void setName(String newName) {
        String oldName = getName();
        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) getParent();

            try {
                // The container rejects the rename by throwing, and the catch returns with the old
                // name kept and nothing rethrown.
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                return;
            }

            super.setName(newName);
        } else {
            // Outside a VisionContainer the rename is applied without any veto check.
            super.setName(newName);
        }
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
        // No event is delivered when old and new are equal.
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
        // A null or non-Boolean.TRUE permissions property counts as allowed, so the component is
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

    public boolean isHorizontal() {
        return getOrientation() == SwingConstants.HORIZONTAL;
    }

    public void setHorizontal(boolean b) {
        if (b) {
            setOrientation(SwingConstants.HORIZONTAL);
        } else {
            setOrientation(SwingConstants.VERTICAL);
        }

        // Revalidate so layout picks up the changed preferred size, and repaint for the new fill
        // axis.
        revalidate();
        repaint();
    }

    public void setIndeterminate(boolean newValue) {
        boolean old = isIndeterminate();
        super.setIndeterminate(newValue);
        firePropertyChange("indeterminate", old, newValue);
    }

    public void setMaximum(int n) {
        int old = getMaximum();
        super.setMaximum(n);
        firePropertyChange("maximum", old, n);
        // This compares the model's clamped value with the stored value and pushes the stored
        // value again so it is clamped to the new range. Example: value 150 with max 100 leaves
        // the model at 100, then setMaximum(200) finds 100 != 150 and the model becomes 150.
        if (super.getValue() != value) {
            setValue(value);
        }
    }

    public void setMinimum(int n) {
        int old = getMinimum();
        super.setMinimum(n);
        firePropertyChange("minimum", old, n);
        // Same re-push as in setMaximum, against the new lower bound.
        if (super.getValue() != value) {
            setValue(value);
        }
    }

    public int getValue() {
        // Returns the requested value, not the model's, so bindings read back exactly what they
        // wrote.
        return value;
    }

    public void setValue(int value) {
        // old comes from the field, so comparisons use unclamped values.
        int old = getValue();
        this.value = value;
        super.setValue(value);
        firePropertyChange("value", old, value);
        // Repaints only when the stored value changed, even if the model was clamped to the same
        // number.
        if (old != value) {
            repaint();
        }
    }

    /**
     * True when the requested value lies outside the model's range; used to paint the out-of-range overlay.
     */
    private boolean outOfBounds() {
        // Reads the bounds from the model and compares them with the stored value. With min 0 and
        // max 100, a value of -5 or 101 is true and 100 is false.
        return value > getModel().getMaximum() || value < getModel().getMinimum();
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;

        // The component orientation decides which end the bar fills from.
        if(direction == LEFT_TO_RIGHT) {
            setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        } else {
            setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        repaint();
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

    /**
     * Opacity follows the background alpha, so this only repaints.
     */
    public void setOpaque(boolean isOpaque) {
        // The argument is discarded, since isOpaque derives its answer from the background.
        repaint();
    }

    /**
     * @return True when background color alpha is 255.
     */
    public boolean isOpaque() {
        // A translucent background such as alpha 128 returns false, so Swing also paints what lies
        // behind the bar.
        return getBackground().getAlpha() == 255;
    }

    /*****************************
     *            SCRIPTING
     *****************************/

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

    /*****************************
     *          QUALITY
     *****************************/

    private QualityCode quality = null;

    public QualityCode getQuality() {
        return quality;
    }

    public int getDataQuality() {
        // Converts the current QualityCode, which may be null, to the integer form exposed as
        // dataQuality.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    // dataQuality is read-only and always derived from quality.
    public void setDataQuality(int value) {
        // no-op
    }

    public void setQuality(QualityCode value) {
        QualityCode oldQuality = quality;
        quality = value;

        // The event is named dataQuality but carries QualityCode values, not the integer that
        // getDataQuality returns. The repaint redraws the overlays for the new quality.
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }

    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    /*****************************
     *           PAINTING
     *****************************/

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        // Drawn after the children so the overlay sits on top of everything.
        OverlayUtility.paintOverlay(this, g);

        // Adds the out-of-range overlay only when quality is null, uncertain or good. Example:
        // value 150 with max 100 and null quality draws it.
        if (outOfBounds() && (getQuality() == null || getQuality().isUncertain() || getQuality().isGood())) {
            OverlayUtility.paintOverlay(this, g, QualityCode.Bad_OutOfRange);
        }
    }

    public void setBackground(Color background) {
        super.setBackground(background);
        // Reapplies the alpha adjustment after each background change, including the one made by
        // initialize.
        IgnitionLookAndFeel.setAdjustedAlpha(this, DEFAULT_BACKGROUND_COLOR);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Set before the UI delegate paints so the bar's shapes are drawn with antialiasing.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.paintComponent(g);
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
        // Only a TranslatableTitledBorder is told about the new locale, and any other border is
        // left unchanged.
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }
}
