/*
 * Swing panel base class that carries the vision-client plumbing for its subclasses.
 * startupComponent and shutdownComponent set and clear the context, call the onStartup/onShutdown
 * hooks and fire "componentRunning". Style Dataset changes and other property events reach a
 * StyleListener registered on the panel itself. Dynamic properties are delegated to
 * DynamicPropertyUtil. A quality code drives an overlay painted before or after the children, as
 * paintOverlayOverChildren chooses.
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

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * Base Class for Panel components used in vision client.
 */
public abstract class AbstractVisionPanel extends JPanel
    implements MutableDynamicPropertyProvider, StyleProvider, VisionComponent, LocaleListener {
    /**
     * The client context; null while the component is not running.
     */
    protected VisionClientContext context;

    /**
     * This is the current mouse pointer style for mouse hovering over the component
     */
    protected int cursorCode = Cursor.DEFAULT_CURSOR;

    protected boolean antialias = true;

    /**
     * Descriptor map keyed by property name. It stays null until setDynamicProps is called, and
     * getProperties hands it to DynamicPropertyUtil as is.
     */
    protected TreeMap<String, DynamicPropertyDescriptor> dynamicProps;


    public AbstractVisionPanel() {
        super();
        // Every constructor registers the StyleListener so property events reach it from the
        // start. The null check inside initStyleListener keeps a second call from adding a
        // duplicate listener.
        initStyleListener();
    }

    public AbstractVisionPanel(LayoutManager layout) {
        super(layout);
        initStyleListener();
    }

    public AbstractVisionPanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
        initStyleListener();
    }

    public AbstractVisionPanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
        initStyleListener();
    }

    protected String translate(String label) {
        return TranslationUtils._t(this, label);
    }

    public void setToolTipText(String s) {
        // Empty text is stored as null, which makes Swing drop the tooltip rather than show an
        // empty one.
        if (TypeUtilities.isNullOrEmpty(s)) {
            super.setToolTipText(null);
        } else {
            super.setToolTipText(s);
        }
    }

    public String getToolTipText() {
        // Translation happens on each read, so a locale change shows new text without the tooltip
        // being set again.
        return TranslationUtils.translate(this, super.getToolTipText());
    }

    /**
     * Lets a parent VisionContainer veto the rename.
     */
    public void setName(String newName) {
        String oldName = this.getName();
        if (this.getParent() != null && this.getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) this.getParent();

            try {
                parent.vetoableChange(
                    new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                // A veto leaves the old name in place and fires nothing.
                return;
            }
            super.setName(newName);
        } else {
            super.setName(newName);
        }
    }

    @Override
    public void setVisible(boolean show) {
        boolean oldValue = this.isVisible();
        super.setVisible(show);
        // Component.setVisible fires no property event of its own, so one is fired here.
        // firePropertyChange sends nothing when the old and new values are equal.
        firePropertyChange("visible", oldValue, show);
    }

    public boolean isAntialias() {
        // Reports true whatever setAntialias received, matching paintComponent, which turns
        // antialiasing on for each paint.
        return true;
    }

    public void setAntialias(boolean antialias) {
        // no-op, antialiasing is always on
    }


    public int getCursorCode() {
        return cursorCode;
    }

    public void setCursorCode(int code) {
        // Codes outside DEFAULT_CURSOR..MOVE_CURSOR are ignored silently, so getPredefinedCursor
        // never gets a value it would reject. For example, code 14 leaves the cursor unchanged and
        // fires no event.
        if (code >= Cursor.DEFAULT_CURSOR && code <= Cursor.MOVE_CURSOR) {
            int old = this.cursorCode;
            this.cursorCode = code;
            this.setCursor(Cursor.getPredefinedCursor(code));
            firePropertyChange("cursorCode", old, code);
        }
    }

    public void localeChanged(Locale newLocale) {
        // translate any borders we may have
        Border border = this.getBorder();
        // instanceof also covers a null border.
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
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    // implement style property methods

    private StyleListener styleListener = null;

    /**
     * Used to attach StyleListener later if this is a subclass that doesn't call AbstractVisionPanel's constructor.
     */
    protected void initStyleListener() {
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
        // The event name "styleDataSet" differs from the getter name; listeners must match this
        // string.
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    // Vision component specific code
    public final void startupComponent(VisionClientContext context) {
        // The context is set before onStartup, so the hook can already use getAppContext and
        // isComponentRunning.
        this.context = context;
        try {
            onStartup();

            // The locale is applied after onStartup so borders created there are translated too.
            // It is skipped if onStartup throws, because both share the try.
            Locale currentLocale = context.getLocalizationManager().getCurrentLocale();
            this.localeChanged(currentLocale);

        } catch (Exception ex) {
            // Failures are logged and not rethrown, so the running event below still fires.
            Logger.getLogger(getClass()).error("Error starting up \"" + getName() + "\"", ex);
        }
        firePropertyChange("componentRunning", false, true);
    }

    public final void shutdownComponent() {
        try {
            onShutdown();
        } catch (Exception ex) {
            Logger.getLogger(getClass()).error("Error shutting down \"" + getName() + "\"", ex);
        }

        // The event fires before the context is cleared, so listeners can still reach it while
        // handling the event.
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

    /**
     * Get a int representation of the quality
     *
     * @return the quality's int representation
     */
    public int getDataQuality() {
        // Derived from the current QualityCode on each call; a null quality is passed to
        // getQualityFor unchanged.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    /**
     * Ignored; the data quality is derived from the quality code. Do not call
     *
     * @param value value to set.
     */
    public void setDataQuality(int value) {
    }

    public void setQuality(QualityCode value) {
        // With no quality stored yet, any value is accepted. After that, only a value that isNot
        // the current one updates the field, fires the event and repaints. The event is named
        // "dataQuality" but carries QualityCode objects, not the int.
        if (quality == null || quality.isNot(value)) {
            QualityCode oldQuality = quality;
            quality = value;
            firePropertyChange("dataQuality", oldQuality, value);
            // Repaint so the overlay reflects the new quality.
            repaint();
        }
    }

    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    /**
     * Whether the quality overlay is painted after the children rather than before them.
     */
    protected boolean paintOverlayOverChildren() {
        // Subclasses return false to have the overlay drawn beneath their children.
        return true;
    }

    /**
     * Paints the children along with the quality overlay.
     */
    protected void paintChildren(Graphics g) {
        // paintOverlayOverChildren is called twice per paint. It must return the same value both
        // times, or the overlay is drawn twice or not at all.
        if (!paintOverlayOverChildren()) {
            OverlayUtility.paintOverlay(this, g);
        }

        super.paintChildren(g);

        if (paintOverlayOverChildren()) {
            OverlayUtility.paintOverlay(this, g);
        }
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // The hint is set before the superclass fills the background, so that fill is antialiased
        // too. The cast assumes Swing hands over a Graphics2D.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        super.paintComponent(g);
    }

}
