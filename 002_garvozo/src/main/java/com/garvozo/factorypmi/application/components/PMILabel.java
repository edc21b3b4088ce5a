/*
 * A Swing label for the Vision client that draws its text and icon, optionally rotated about its
 * center and over a filled background, and reports its property changes so bindings and the style
 * listener can react. Text and tooltips pass through TranslationUtils on every read, and a locale
 * change re-announces the text and refreshes a translatable titled border. Icons are built from
 * resource paths as PathIcon objects, with a separate path for the disabled icon. Dynamic
 * properties, quality and style datasets are stored here, while DynamicPropertyUtil and
 * OverlayUtility do the work on them. startupComponent sets the client context and
 * shutdownComponent clears it.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.client.model.LocaleListener;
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

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.Border;

/**
 * A component that draws a text string, rotated at a desired angle, 
 * if required. The component can display text, icons, or both.
 */

@PropertyAmendments(
    removals = {
        @PropRemoved("antialias"),
        @PropRemoved("opaque")
    },
    renames = {
        @PropRenamed(oldName = "enabled", newName = "componentEnabled"),
        @PropRenamed(oldName = "opaque", newName = "fillBackground")}
)
public class PMILabel extends JLabel implements MutableDynamicPropertyProvider, VisionComponent, StyleProvider, EnabledEx, LocaleListener {

    // Resource path of the main icon; null or empty means the label shows no icon.
    private String path;

    private String disabledPath;

    public PMILabel()  {
        super("Label");
        // Field initializers such as datasetUpdateListener = null run after super("Label") and
        // before this body, so this assignment is kept; every later property event of this label
        // reaches the listener.
        datasetUpdateListener = new StyleListener(this);
        addPropertyChangeListener(datasetUpdateListener);
    }

    @Override
    public void localeChanged(Locale newLocale)
    {
        // Passing null as the old value makes the event fire even though the text is unchanged, so
        // listeners re-read getText and get the translation for the new locale.
        firePropertyChange("text", null, getText());
        Border b = getBorder();
        if( b instanceof TranslatableTitledBorder )
            ((TranslatableTitledBorder)b).localeChanged( newLocale );
    }

    @Override
    public void setName(String newName) {
        String name = getName();
        // Inside a VisionContainer the parent may veto the rename; on a veto the method returns
        // and the old name stays.
        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parentComp = (VisionContainer) getParent();
            try {
                parentComp.vetoableChange(new PropertyChangeEvent(this, "name", name, newName));
            } catch (PropertyVetoException ex) {
                return;
            }
            super.setName(newName);
        } else {
            super.setName(newName);
        }
    }

    @Override
    public String getToolTipText()
    {
        // Translation happens on each read, so the stored tooltip keeps its untranslated form.
        return TranslationUtils.t(this, super.getToolTipText());
    }

    @Override
    public void setToolTipText(String text) {
        // Empty text is stored as null, which removes the tooltip instead of showing an empty one.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        } else {
            super.setToolTipText(text);
        }
    }

    public int getCursorCode() {
        return cursorCode;
    }

    public void setCursorCode(int value) {
        // Only 0 to 13 is accepted, the range of AWT's predefined cursor types; any other value is
        // ignored with no event.
        if (value >= 0 && value <= 13) {
            int oldcode = this.cursorCode;
            this.cursorCode = value;
            this.setCursor(Cursor.getPredefinedCursor(value));
            firePropertyChange("cursorCode", oldcode, value);
        }
    }
    protected int cursorCode = Cursor.DEFAULT_CURSOR;

    private boolean componentEnabled = true;

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        // Only a client property equal to Boolean.TRUE disables the label, so a missing property
        // leaves the designer's componentEnabled flag in charge.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    @Override
    public void setVisible(boolean b) {
        boolean wasVisible = isVisible();
        super.setVisible(b);
        firePropertyChange("visible", wasVisible, b);
    }

    public String getPath() {
        return path;
    }

    protected boolean antialias = false;

    @Override
    protected void paintComponent(Graphics g) {
        // Antialiasing is switched on on every paint, whatever the antialias field holds.
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

        // Rotation pivots on the center: for a 100x50 label, cx=50 and cy=25. The transform stays
        // on g, so the background fill and the text and icon are all rotated.
        if (rotation != 0) {
            int cx = (int) Math.floor(getSize().getWidth() / 2.0d);
            int cy = (int) Math.floor(getSize().getHeight() / 2.0d);
            g2.translate(cx, cy);
            g2.rotate(Math.toRadians(rotation));
            g2.translate(-cx, -cy);
        }

        // The fill comes before super.paintComponent so the text and icon are drawn over it.
        if (fillBackground) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }

    public void setPath(String string) {
        String oldpath = this.path;
        this.path = string;

        // An existing icon is reused by giving it the new path; otherwise a new 24x24 PathIcon is
        // made. The current icon is cast to PathIcon.
        if (this.path == null || this.path.length() == 0) {
            setIcon(null);
        } else {
            PathIcon icon = (PathIcon)getIcon();
            if (icon != null) {
                icon.setPath(path);
            } else {
                icon = new PathIcon(this, path, 24, 24, true, true);
                setIcon(icon);
            }
        }
        //Trigger the code that creates a grayscale icon based on the current icon
        if (disabledPath == null || disabledPath.length() == 0) {
            setDisabledIcon(null);
        }
        // The event carries the path as given, including null or empty.
        firePropertyChange("path", oldpath, string);
    }

    public String getDisabledPath() {
        return disabledPath;
    }

    public void setDisabledPath(String string) {
        this.disabledPath = string;
        if (disabledPath == null || disabledPath.length() == 0) {
            setDisabledIcon(null);
        } else {
            // Unlike setPath this checks the type, because JLabel's getDisabledIcon can return a
            // grayscale icon derived from the main icon rather than a PathIcon.
            Icon dIcon = getDisabledIcon();
            if (dIcon instanceof PathIcon) {
                PathIcon icon = (PathIcon)getDisabledIcon();
                icon.setPath(disabledPath);
            } else {
                PathIcon icon = new PathIcon(this, disabledPath, 24, 24, true, true);
                setDisabledIcon(icon);
            }
        }
    }

    protected boolean fillBackground = false;

    public boolean isFillBackground() {
        return fillBackground;
    }

    public void setFillBackground(boolean fillBackground) {
        boolean oldBool = this.fillBackground;
        this.fillBackground = fillBackground;
        firePropertyChange("fillBackground", oldBool, fillBackground);
        repaint();
    }
    
    @Override
    public boolean isOpaque(){
        // A translucent fill, such as alpha 128, reports not opaque, so Swing still paints the
        // parent behind the label.
        return this.fillBackground && (getBackground().getAlpha() == 255);
    }

    @Override
    public String toString() {
        // Returns the component name, which is null when no name was set.
        return getName();
    }

    // Fires a custom property change event for the background.
    @Override
    public void setBackground(Color bg) {
        Color oldColor = this.getBackground();
        super.setBackground(bg);
        firePropertyChange("background", oldColor, bg);
    }

    // Fires a custom property change event for the foreground.
    @Override
    public void setForeground( Color fg ){
        Color old = getForeground();
        super.setForeground( fg );
        firePropertyChange("foreground", old, fg);
    }

   /** Rotation of the entire component, in degrees.  **/
    protected int rotation = 0;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        // The remainder keeps the value between -359 and 359: 450 becomes 90 and -450 becomes -90;
        // 360 becomes 0, which skips the transform in paintComponent.
        this.rotation = rotation % 360;
        repaint();
    }
    
    public boolean isAntialias(){
        // Always true, and setAntialias ignores its argument, because paintComponent always
        // enables antialiasing.
        return true;
    }
    
    public void setAntialias(boolean b){
        //Do nothing!
    }


// **********************================================******************************
// ************************  DYNAMIC PROPERTY HANDLING ******************************
// **********************================================*****************************

    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

    @Override
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    @Override
    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> props) {
        this.dynamicProps = props;
    }

    @Override
    public void setPropertyValue(String property, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, property, value);
    }

    @Override
    public Object getPropertyValue(String property) {
        return DynamicPropertyUtil.getPropertyValue(this, property);
    }

    @Override
    public DynamicPropertyDescriptor[] getProperties() {
        // Builds the descriptor array from the dynamicProps map, which is null until
        // setDynamicProps is called.
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    @Override
    public boolean isPropertyDefined(String property) {
        return DynamicPropertyUtil.isPropertyDefined(this, property);
    }

    private QualityCode quality = null;

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @Override
    public int getDataQuality() {
    	// Data quality is derived from the stored QualityCode on each call, so it always follows
    	// setQuality.
    	return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    @Override
    public void setDataQuality(int dataQuality) {
        // Intentionally does nothing; the data quality is derived from the quality code.
    }

    @Override
    public void setQuality(QualityCode quality) {
        QualityCode oldQuality = this.quality;
        this.quality = quality;
        // The "dataQuality" event carries QualityCode objects, not ints; repaint lets the overlay
        // reflect the new quality.
        firePropertyChange("dataQuality", oldQuality, quality);
        repaint();
    }

    @Override
    public void updateQuality(String propertyName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propertyName, quality);
    }

    @Override
    protected void paintChildren( Graphics g ){
        super.paintChildren( g );
       // The overlay is painted after the children so it appears on top of everything else in the
       // label.
       OverlayUtility.paintOverlay(this, g);
    }

    private StyleListener datasetUpdateListener = null;

    private Dataset styles = null;

    @Override
    public Dataset getStyles() {
        return styles;
    }

    @Override
    public void setStyles(Dataset dataSet) {
        Dataset oldDS = this.styles;
        this.styles = dataSet;
        // The "styleDataSet" event reaches the StyleListener registered in the constructor, which
        // reacts to the new dataset.
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    protected VisionClientContext context;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void startupComponent(VisionClientContext clientCtx) {
        // The context is set before the event, so listeners reacting to componentRunning turning
        // true can already read getAppContext.
        context = clientCtx;
        firePropertyChange("componentRunning", false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void shutdownComponent() {
        // The event fires before the context is cleared, so listeners can still use it while
        // shutting down.
        firePropertyChange("componentRunning", true, false);
        context = null;
    }

    /**
     * @return The vision client context this component was started with, or null if it is not running.
     */
    @Override
    public VisionClientContext getAppContext() {
        return context;
    }
    
    @Override
    public String getText(){
        // Every read is translated; localeChanged relies on this when it re-fires "text".
        return TranslationUtils.t(this, super.getText());
    }
}
