/*
 * A Swing password field adapted to a component framework that publishes its contents as a bound
 * "text" property and exposes cursor, enabled, visibility, name, echo character, quality and style
 * settings as properties that fire change events. Document edits queue a runnable on the event
 * queue, which reads the whole password and fires "text" with the previously fired value as the
 * old one. Enabled state combines a stored flag with a client property. startupComponent and
 * shutdownComponent bracket the time a client context is held, and dynamic property calls are
 * passed to a helper.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.VisionComponent;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The amendments list opaque and antialias as removed and enabled as renamed to componentEnabled,
 * which is the flag evaluateEnabled combines.
 */
@SuppressWarnings("deprecation")
@PropertyAmendments(
    removals = {@PropRemoved(value = "opaque"), @PropRemoved(value = "antialias")},
    renames = @PropRenamed(oldName = "enabled", newName = "componentEnabled")
)
public class PMIPasswordField extends JPasswordField
    implements
    MutableDynamicPropertyProvider,
    StyleProvider,
    VisionComponent,
    TouchscreenMouseListener.TouchscreenEnabledComponent,
    EnabledEx,
    LocaleListener {

    // Read and written only through the touchscreen getter and setter; the setter stores any int
    // without checks.
    protected int touchscreenMode = 1;

    protected boolean antialias = false;

    // Last value fired as "text"; it starts null, so the first edit fires with a null old value,
    // and only PCLater.run on the event queue touches it.
    private String oldText = null;

    /**
     * Creates a new password field.
     */
    public PMIPasswordField() {

        // Style listener to respond to property change events.
        styleListener = new StyleListener(this);
        // Registered in the constructor so property changes fired later, such as styleDataSet,
        // reach the style listener.
        addPropertyChangeListener(styleListener);

        // Override the default preferred height
        setPreferredSize(new Dimension(64, 22));

        addFocusListener(new SelectAllOnFocusListener());

        // Events are deferred so the runnable sees the settled document: replacing "ab" with "cd"
        // queues two runnables, the first fires ab to cd, and the second finds old and new equal,
        // so firePropertyChange sends nothing.
        getDocument().addDocumentListener(
            new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    EventQueue.invokeLater(new PCLater());
                }

                public void removeUpdate(DocumentEvent e) {
                    EventQueue.invokeLater(new PCLater());
                }

                // Attribute changes leave the characters unchanged, so no text event is queued.
                public void changedUpdate(DocumentEvent e) {
                }
            }
        );

        // The listener is given this component, which implements the touchscreen interface through
        // the getters below.
        addMouseListener(new TouchscreenMouseListener(this));
    }

    public void setText(String t) {
        // Equal text skips super.setText, so writing back the current value neither rebuilds the
        // document nor queues another text event.
        if (!TypeUtilities.equals(t, new String(getPassword())))
            super.setText(t);
    }

    public void setToolTipText(String text) {
        // Null and empty both clear the tooltip, so an empty string never shows as a blank
        // tooltip.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        }
        else {
            super.setToolTipText(text);
        }
    }

    public boolean isOpaque() {
        // Opaque only for a fully opaque background: alpha 255 gives true, while any lower alpha
        // or a null background gives false, so Swing paints what lies behind.
        return getBackground() != null && getBackground().getAlpha() == 255;
    }

    public void localeChanged(Locale newLocale) {
        // Only a TranslatableTitledBorder receives the new locale; any other border is left
        // unchanged.
        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }

    private class PCLater implements Runnable {
        public PCLater() {
        }

        public void run() {
            // Read when the runnable executes, not when the edit occurred, so several queued runs
            // all see the latest contents.
            String newText = new String(getPassword());
            firePropertyChange(
                "text",
                oldText,
                newText
            );
            // Updated after firing so the next run reports this value as its old one.
            oldText = newText;
        }
    }

    //========================================================
    // Property: cursorCode
    //========================================================

    /**
     * This specifies which cursor should be used when the mouse is over this PMI
     * component. The cursor is specified using the Java cursor constants defined in in java.awt.Cursor.
     */
    protected int cursorCode = Cursor.TEXT_CURSOR;

    /**
     * Gets the cursorCode bound property.
     *
     * @return the cursorCode bound property.
     */
    public int getCursorCode() {
        return cursorCode;
    }

    /**
     * Sets the cursorCode bound property.
     *
     * @param newCursorCode the new cursorCode value.
     */
    public void setCursorCode(int newCursorCode) {
        // Cursor.getPredefinedCursor accepts only 0 to 13; any other code is ignored with no
        // cursor change and no event.
        if (newCursorCode >= 0 && newCursorCode <= 13) {
            int old = cursorCode;
            cursorCode = newCursorCode;
            setCursor(Cursor.getPredefinedCursor(newCursorCode));
            firePropertyChange("cursorCode", old, newCursorCode);
        }
    }


    /* ======= EnabledEx implementation and overrides ======= */
    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Storing the flag alone does not change Swing's enabled state; evaluateEnabled applies
        // it.
        evaluateEnabled();
    }


    public void evaluateEnabled() {
        // Example: componentEnabled true with the client property set to Boolean.TRUE disables the
        // field; with the property null or FALSE it is enabled.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }


    public void setVisible(boolean visible) {
        // The old state is read before super.setVisible; the boolean firePropertyChange sends
        // nothing when the state is unchanged.
        boolean oldValue = isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }

    /**
     * Lets a parent VisionContainer veto the rename before the name is applied.
     *
     * @param newName the new name to set.
     */
    public void setName(String newName) {
        final String oldName = getName();
        // Without a VisionContainer parent the name is applied with no veto check.
        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer)getParent();
            try {
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                return; // change canceled; don't set the name
            }

            super.setName(newName);
        }
        else {
            super.setName(newName);
        }
    }


    /* ======== Touchscreen props ======== */


    public String getTouchscreenPropertyName() {
        // Touchscreen edits target the same "text" property that document edits fire.
        return "text";
    }

    public boolean isTouchscreenEditAllowed() {
        // Requires both editable and enabled, so a disabled field or a read-only enabled one
        // refuses touchscreen editing.
        return isEditable() && isEnabled();
    }

    public int getTouchscreenMode() {
        return touchscreenMode;
    }

    public void setTouchscreenMode(int touchscreenMode) {
        this.touchscreenMode = touchscreenMode;
    }

    public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
        return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Auto;
    }


    public String getEchoCharacter() {
        return String.valueOf(getEchoChar());
    }

    public void setEchoCharacter(String echoCharacter) {
        // An empty string is ignored; only the first character is used, so "*#" sets '*'.
        if (echoCharacter.length() > 0) {
            setEchoChar(echoCharacter.charAt(0));
        }
    }


    public boolean isAntialias() {
        // Reports true because paintComponent always turns antialiasing on; the setter discards
        // its argument.
        return true;
    }

    public void setAntialias(boolean antialias) {
    }


    /* ======= MutableDynamicPropertyProvider implementation ======= */
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;


    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        // Null until setDynamicProps is called.
        return dynamicProps;
    }

    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> dynamicProps) {
        this.dynamicProps = dynamicProps;
    }

    public void setPropertyValue(String propertyName, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, propertyName, value);
    }

    public Object getPropertyValue(String propertyName) {
        return DynamicPropertyUtil.getPropertyValue(this, propertyName);
    }

    public DynamicPropertyDescriptor[] getProperties() {
        // Passes the map itself, which may still be null.
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    public boolean isPropertyDefined(String propertyName) {
        return DynamicPropertyUtil.isPropertyDefined(this, propertyName);
    }


    /* ======== Quality support ======= */
    private QualityCode quality = null;

    public QualityCode getQuality() {
        return quality;
    }

    @SuppressWarnings("deprecation")
    public int getDataQuality() {
        // Derived from the QualityCode set through setQuality; setDataQuality discards its
        // argument.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    public void setDataQuality(int dq) {
    }

    public void setQuality(QualityCode newQuality) {
        QualityCode oldQuality = quality;
        quality = newQuality;
        // Fired as "dataQuality" with QualityCode values, then repainted so the overlay reflects
        // the new quality.
        firePropertyChange("dataQuality", oldQuality, newQuality);
        repaint();
    }

    public void updateQuality(String property, QualityCode newQuality) {
        OverlayUtility.updateQuality(this, property, newQuality);
    }

    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        // Painted after the children so the quality overlay lies on top of everything else.
        OverlayUtility.paintOverlay(this, g);
    }

    protected void paintComponent(Graphics graphics) {
        Graphics2D g2d = (Graphics2D)graphics;
        // The hint is set before the superclass paints, so the text and echo characters are drawn
        // antialiased.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.paintComponent(graphics);
    }

    /* ======= StyleProvider implementation, for BasicStyles ======= */

    private StyleListener styleListener = null;

    // The style dataset.
    private Dataset styles = null;

    /**
     * Gets the style dataset.
     *
     * @return The style dataset.
     */
    public Dataset getStyles() {
        return styles;
    }

    /**
     * Sets the style dataset.
     *
     * @param stylePairs The style dataset.
     */
    public void setStyles(Dataset stylePairs) {
        Dataset oldDataset = styles;
        styles = stylePairs;
        // The event name "styleDataSet" differs from the styles accessor name, and listeners must
        // use that name.
        firePropertyChange("styleDataSet", oldDataset, styles);
    }

    /*====================================*
     * VisionComponent implementation
     *====================================*/

    protected VisionClientContext context;

    public final void startupComponent(VisionClientContext context) {
        // The context is stored before the event, so listeners reacting to componentRunning can
        // read getAppContext.
        this.context = context;
        firePropertyChange("componentRunning", false, true);
    }

    public final void shutdownComponent() {
        // Fired before the context is cleared, so listeners can still use it while shutting down.
        firePropertyChange("componentRunning", true, false);
        context = null;
    }

    public VisionClientContext getAppContext() {
        // Null before startupComponent and after shutdownComponent.
        return context;
    }

}
