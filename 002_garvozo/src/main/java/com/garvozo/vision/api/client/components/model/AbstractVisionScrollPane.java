/*
 * Scroll-pane counterpart of the panel base class, with the same lifecycle, style,
 * dynamic-property and quality contract. Renaming also renames the viewport's view with a "->view"
 * suffix. The cursor code is applied to the viewport and its view rather than to the scroll pane.
 * setQuality fires on each call without comparing values. Startup does not apply the locale, and
 * the quality overlay is painted after the children.
 */
package com.garvozo.vision.api.client.components.model;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * Base Class for Scroll components used in vision client.
 */
public abstract class AbstractVisionScrollPane extends JScrollPane
    implements MutableDynamicPropertyProvider, StyleProvider, VisionComponent, LocaleListener {
    /**
     * The client context; null while the component is not running.
     */
    protected VisionClientContext context;

    /**
     * This is the current mouse pointer style for mouse hovering over the component
     */
    protected int cursorCode = Cursor.DEFAULT_CURSOR;

    protected boolean antialias = false;

    /**
     * Unlike the panel's field, this map is private, so subclasses reach it only through
     * getDynamicProps and setDynamicProps.
     */
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;


    public AbstractVisionScrollPane() {
        super();
        // The only constructor registers the StyleListener. Subclass constructors that bypass it
        // can call initStyleListener themselves.
        initStyleListener();
    }


    /*
     * Lets a parent VisionContainer veto the rename, then names the viewport's view after this component.
     */
    public void setName(String newName) {
        String oldName = getName();
        if (this.getParent() != null && this.getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) getParent();

            try {
                parent.vetoableChange(
                    new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                // A veto returns before the view rename below, so both names stay as they were.
                return;
            }
            super.setName(newName);
        } else {
            super.setName(newName);
        }
        // Runs after either accepted branch. For example, renaming to "Tank" names the current
        // view "Tank->view". A null name or an empty viewport leaves the view's name alone.
        Component view = this.getViewport().getView();
        if (view != null && newName != null) {
            view.setName(newName + "->view");
        }
    }

    public String getToolTipText() {
        return TranslationUtils.translate(this, super.getToolTipText());
    }

    /**
     * empty string is equivalent to setting null
     */
    public void setToolTipText(String s) {
        // Empty text becomes null so Swing drops the tooltip instead of showing a blank one.
        if (TypeUtilities.isNullOrEmpty(s)) {
            super.setToolTipText(null);
        } else {
            super.setToolTipText(s);
        }
    }


    public boolean isAntialias() {
        return true;
    }

    public void setAntialias(boolean antialias) {
        // no-op, antialiasing is always on
    }

    public int getCursorCode() {
        return cursorCode;
    }

    public void setCursorCode(int code) {
        // Out-of-range codes are ignored silently, with no cursor change and no event.
        if (code >= Cursor.DEFAULT_CURSOR && code <= Cursor.MOVE_CURSOR) {
            int old = this.cursorCode;
            this.cursorCode = code;
            // The cursor is set on the viewport and on the view present at this moment. A view
            // added later does not receive it.
            JViewport vp = getViewport();
            if (vp != null) {
                Cursor cursor = Cursor.getPredefinedCursor(code);
                vp.setCursor(cursor);
                Component view = vp.getView();
                if (view != null) {
                    view.setCursor(cursor);
                }
            }
            firePropertyChange("cursorCode", old, code);
        }
    }


    @Override
    public void setVisible(boolean show) {
        boolean oldValue = this.isVisible();
        super.setVisible(show);
        // JComponent.setVisible fires no "visible" event itself; equal old and new values send
        // nothing.
        firePropertyChange("visible", oldValue, show);
    }

    public void localeChanged(Locale newLocale) {
        // translate any borders we may have
        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }

    // implement dynamic property methods
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map) {
        dynamicProps = map;
    }

    public void setPropertyValue(String name, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }

    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }

    public DynamicPropertyDescriptor[] getProperties() {
        // Passes the field itself, which is null until setDynamicProps is called.
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    // implement style property methods

    private StyleListener styleListener = null;

    /**
     * Used to attach StyleListener later if this is a subclass that doesn't call AbstractVisionScrollPane's constructor.
     */
    protected void initStyleListener() {
        // The null check makes repeated calls harmless.
        if (styleListener == null) {
            styleListener = new StyleListener(this);
            addPropertyChangeListener(styleListener);
        }
    }

    private Dataset styles = null;

    public Dataset getStyles() {
        return styles;
    }

    public void setStyles(Dataset styleDS) {
        Dataset oldDS = styles;
        styles = styleDS;
        // Listeners must match the name "styleDataSet", not "styles".
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    // Vision component specific code
    public final void startupComponent(VisionClientContext context) {
        this.context = context;
        try {
            // The context is already set when the hook runs. No localeChanged call follows here,
            // unlike the panel's startup.
            onStartup();
        } catch (Exception ex) {
            Logger.getLogger(getClass()).error("Error startup up \"" + getName() + "\"", ex);
        }
        // Fires even when onStartup failed, since that exception was only logged.
        firePropertyChange("componentRunning", false, true);
    }

    public final void shutdownComponent() {
        try {
            onShutdown();
        } catch (Exception ex) {
            Logger.getLogger(getClass()).error("Error shutting down \"" + getName() + "\"", ex);
        }

        // Fired while the context is still set, so listeners can read it during the event.
        firePropertyChange("componentRunning", true, false);
        context = null;
    }

    /**
     * The component is considered running if is has a context.
     *
     * @return True if component is running.
     */
    protected boolean isComponentRunning() {
        return context != null;
    }

    public VisionClientContext getAppContext() {
        return context;
    }

    protected void onStartup() {}

    protected void onShutdown() {}

    // Quality support
    private QualityCode quality = null;


    public QualityCode getQuality() {
        return quality;
    }

    public void setQuality(QualityCode value) {
        // There is no equality check here: each call stores the value, fires "dataQuality" and
        // repaints. PropertyChangeSupport still suppresses the event when old and new are equal
        // non-null objects.
        QualityCode oldQuality = quality;
        quality = value;
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }

    /**
     * Get a int representation of the quality
     *
     * @return the quality's int representation
     */
    public int getDataQuality() {
        // A null quality is passed to getQualityFor unchanged.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    public void setDataQuality(int value) {
        // Ignored; the data quality is derived from the quality code, do not call
    }

    public void updateQuality(String propName, QualityCode quality) {
        // OverlayUtility decides how a single property's quality feeds this component's overlay.
        OverlayUtility.updateQuality(this, propName, quality);
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // The hint is set before the superclass paint, so the background fill is antialiased. The
        // cast assumes Swing supplies a Graphics2D.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        super.paintComponent(g2);
        paintChildren(g);
    }

    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        // The overlay is drawn after the children, so it sits on top of the viewport and scroll
        // bars.
        OverlayUtility.paintOverlay(this, g);
    }

}
