/*
 * Abstract JComponent base that adds a start/stop lifecycle with an application context, a
 * data-quality overlay, a style dataset, dynamic properties, cursor codes, translated tooltips and
 * parent-vetoable renaming. The constructor attaches a StyleListener, and setters announce changes
 * as "cursorCode", "visible", "styleDataSet", "dataQuality" and "componentRunning" events.
 * startupComponent sets the context and then runs onStartup; shutdownComponent runs onShutdown and
 * then clears the context. Painting turns antialiasing on and paints the component and its
 * children, then draws the quality overlay on top.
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
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * An abstract implementation of VisionComponent
 */
public abstract class AbstractVisionComponent extends JComponent 
        implements MutableDynamicPropertyProvider, StyleProvider, VisionComponent, LocaleListener {
   
    /**
     * The application context.
     */
    protected VisionClientContext context;
    
    /**
     * The cursor used by this component.
     * 
     * @serial
     */
    protected int cursorCode = Cursor.DEFAULT_CURSOR;    
    
   /**
     * Any use of this component should use
     * isAntialias.
     * 
     * @serial
     */    
    protected boolean antialias = true;
    
    protected AbstractVisionComponent() {
        // Instance field initializers run before the constructor body, so the later "styleListener
        // = null" initializer does not overwrite this assignment.
        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);
    }
    
    
   /**
     * Set the tooltip text.
     */
    public void setToolTipText(String text) {
        // Null and empty strings are both turned into null, which makes Swing unregister the
        // tooltip rather than show an empty one.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        } else {
            super.setToolTipText(text);
        }
    }

    public String getToolTipText() {
        // Returns the translation of the stored tooltip text, not the raw string.
        return TranslationUtils.translate(this, super.getToolTipText());
    }    
    
    @Override
    public void setName(String newName) {
        String oldName = getName();
        
        // Inside a VisionContainer, the parent may veto the new name; a veto returns silently and
        // keeps the old name. Components with any other parent, or no parent, are renamed
        // directly.
        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) getParent();
            try {
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                return;
            }
            super.setName(newName);
        }
        else {
            super.setName(newName);
        }
    }
    
    @Override
    public void setVisible(boolean visible) {
        // The old visibility is read before super.setVisible, so the "visible" event carries the
        // real before and after values.
        boolean oldValue = isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }    
    
    
    /**
     * Get the legacy cursor code. It is recommended to use standard Java
     * AWT name which makes use of the named constants of the
     * <code>Cursor</code> class.
     * @return the cursor code
     * @see #getCursor()
     */
    public int getCursorCode() {
        return cursorCode;
    }
    
    /**
     * Set the cursor code.
     * It is recommended to use standard
     * Java `cursor` property which makes use of the named constants of the
     * <code>Cursor</code> class.
     * @param cursorCode the cursor code to be set.
     * @see java.awt.Cursor
     * @see Cursor#getPredefinedCursor(int) 
     * @see #getCursor() 
     */
    public void setCursorCode(int cursorCode) {
        // Codes outside DEFAULT_CURSOR (0) to MOVE_CURSOR (13) are ignored with no event; for
        // example, -1 leaves the cursor unchanged.
        if (cursorCode < Cursor.DEFAULT_CURSOR || cursorCode > Cursor.MOVE_CURSOR) {
            return;
        }
        int old = this.cursorCode;
        this.cursorCode = cursorCode;
        setCursor(Cursor.getPredefinedCursor(cursorCode));
        firePropertyChange("cursorCode", old, cursorCode);
    }
    
    public void localeChanged(Locale newLocale) {
        // Only a TranslatableTitledBorder is refreshed here; this method fires no property change
        // of its own.
        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            TranslatableTitledBorder ttb = (TranslatableTitledBorder)border;
            ttb.localeChanged(newLocale);
        }
    }
    
    
    public boolean isAntialias() {
        // Always true; setAntialias ignores its argument, and paintComponent enables antialiasing
        // unconditionally.
        return true;
    }
    
    /**
     * No-op.
     * @param ignored unused
     */
    public void setAntialias(boolean ignored) {
        // This property does nothing.
    }
    
    
    
    
    //*****************************************************************************************
    // Dynamic Properties
    //*****************************************************************************************    

    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;
    
    /**
     * The map passed to setDynamicProps is kept as the same instance and stays null until it is
     * set.
     */
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }
    
    public void setDynamicProps(final TreeMap<String, DynamicPropertyDescriptor> map) {
        this.dynamicProps = map;
    }
    
    /**
     * Each dynamic-property call passes this component to DynamicPropertyUtil, which does the
     * actual work; getProperties passes the map instead.
     */
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }
    
    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }
    
    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }
    
    public boolean isPropertyDefined(String propName) {
        return DynamicPropertyUtil.isPropertyDefined(this, propName);
    }    
    

    //*****************************************************************************************
    // Styles
    //*****************************************************************************************    
    
    private StyleListener styleListener = null;
    private Dataset styles = null;
    
    public Dataset getStyles() {
        return styles;
    }
    
    public void setStyles(final Dataset styleDS) {
        Dataset oldDS = styles;
        styles = styleDS;
        // The event name is "styleDataSet", not "styles", so listeners must watch that name.
        firePropertyChange("styleDataSet", oldDS, styles);
    }      


    //*****************************************************************************************
    // Launching
    //*****************************************************************************************    

    /**
     * Do not override - override onStartup() instead!
     * Sets the app context, runs onStartup() and fires the componentRunning property change.
     */
    public final void startupComponent(VisionClientContext context) {
        // The context is set before onStartup so subclasses can already use getAppContext there.
        // An exception from onStartup is logged and swallowed, and "componentRunning" still fires
        // as true.
        this.context = context;
        try {
            onStartup();
        } catch (Exception ex) {
            Logger logger = Logger.getLogger(this.getClass());
            logger.error("Error starting up \"" + getName() + "\"", ex);
        }
        firePropertyChange("componentRunning", false, true);
    }
    
    public final void shutdownComponent() {
        try {
            onShutdown();
        } catch (Exception ex) {
            Logger logger = Logger.getLogger(this.getClass());
            logger.error("Error shutting down \"" + getName() + "\"", ex);
        }
        
        // The event fires before the context is cleared, so listeners can still reach it while
        // handling shutdown.
        firePropertyChange("componentRunning", true, false);
        this.context = null;
    }
    
    public VisionClientContext getAppContext() {
        return this.context;
    }
    
    /**
     * Empty hooks for subclasses to override; the final startupComponent and shutdownComponent
     * methods wrap them.
     */
    protected void onStartup() {
    }

    protected void onShutdown() {
    }


    //*****************************************************************************************
    // Quality
    //*****************************************************************************************    

    private QualityCode quality = null;

    @Nullable
    public QualityCode getQuality() {
        // Null until setQuality is called.
        return quality;
    }

    public int getDataQuality() {
        // The int value is always derived from the stored QualityCode; setDataQuality below
        // discards its argument.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    public void setDataQuality(int value) {
    }

    public void setQuality(QualityCode value) {
        QualityCode oldQuality = quality;
        quality = value;
        // The event carries QualityCode values under the name "dataQuality". The repaint follows
        // so the overlay drawn in paintChildren reflects the new quality.
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }

    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        // The overlay is drawn after the children so it appears on top of them.
        OverlayUtility.paintOverlay(this, g);
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        // The hint is set before super paints, so everything drawn by the superclass is
        // antialiased.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        super.paintComponent(g);
    }
}
