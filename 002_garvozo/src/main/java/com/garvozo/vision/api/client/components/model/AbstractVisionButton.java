/*
 * Swing button base that layers cursor codes, path-based icons, a string mnemonic, translated text
 * and tooltips, a style dataset, dynamic properties, data quality and a start/stop lifecycle on
 * top of JButton. Many setters store a value and then fire a property change under a fixed name
 * ("cursorCode", "path", "text", "styleDataSet", "dataQuality", "componentRunning"), and the
 * StyleListener attached in the constructor is registered to receive these. Effective enablement
 * combines the componentEnabled flag with the "vision-disabled-permissions" client property, and
 * paintComponent reads the same flag to dim the background. getAppContext returns the context only
 * between startupComponent and shutdownComponent.
 */
package com.garvozo.vision.api.client.components.model;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class AbstractVisionButton extends JButton
        implements MutableDynamicPropertyProvider, StyleProvider, VisionComponent, EnabledEx, LocaleListener {

    
    /**
     * The default background color used across buttons, toggle buttons and
     * radio buttons.
     */
    public static final Color DEFAULT_BACKGROUND_COLOR = IgnitionLookAndFeel.Colors.Base100;
    
    /**
     * The default foreground color used across buttons, toggle buttons and
     * radio buttons.
     */
    public static final Color DEFAULT_FOREGROUND_COLOR = IgnitionLookAndFeel.Colors.ButtonForeground;
    
    /**
     * The application context.
     */
    protected VisionClientContext context;
    
    /**
     * Source path for the enabled-state PathIcon; null or empty removes the icon in setPath.
     */
    private String path;
    /**
     * Source path for the disabled-state PathIcon; null or empty leaves the disabled icon to be
     * derived by Swing.
     */
    private String disabledPath;
    /**
     * Holds the exact string given to setMnemonicChar, even when it does not parse to a KeyStroke.
     */
    private String mnemonic = ""; // better to store this so we can serialize easily and remap locales - instead of KS
    
    /**
     * The default margin.
     */
    protected static final Insets DEFAULT_MARGIN = new Insets(0, 0, 0, 0);
    
    /**
     * The cursor used by this button.
     * 
     * @serial
     */
    protected int cursorCode = Cursor.DEFAULT_CURSOR;
    
    /**
     * Is the component enabled.
     * 
     * @serial
     */
    private boolean componentEnabled = true;
    
    
    /**
     * The StyleListener is registered here, before any property is set afterwards, so every later
     * property change on this button reaches it.
     */
    public AbstractVisionButton(String title) {
        super(title);
        setMargin(DEFAULT_MARGIN);
        addPropertyChangeListener(new StyleListener(this));
    }
    
    
    public int getCursorCode() {
        return cursorCode;
    }
    
    public void setCursorCode(int cursorCode) {
        // Only codes in the predefined range DEFAULT_CURSOR (0) to MOVE_CURSOR (13) are accepted;
        // for example, 14 returns here with the cursor unchanged and no event fired.
        if (cursorCode < Cursor.DEFAULT_CURSOR || cursorCode > Cursor.MOVE_CURSOR) {
            return;
        }
        int old = this.cursorCode;
        this.cursorCode = cursorCode;
        setCursor(Cursor.getPredefinedCursor(cursorCode));
        firePropertyChange("cursorCode", old, cursorCode);
    }
    
    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        // The flag is stored first because evaluateEnabled reads it back through
        // isComponentEnabled.
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        // Enabled only when the flag is true and the client property is exactly Boolean.TRUE-free:
        // a missing property or any other value counts as "not disabled". For example, flag true
        // with the property set to TRUE gives setEnabled(false).
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }    
    
    @Override
    public void localeChanged(Locale newLocale) {
        // the fact that super no-op implements this is annoying.  We need to fire this off
        // so bindings tied to locale fire (things like weekday will update + base translation)
        firePropertyChange("text", null, getText());
        
        // this is a workaround -- jbutton does not implement?
        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            TranslatableTitledBorder ttb = (TranslatableTitledBorder)border;
            ttb.localeChanged(newLocale);
        }        
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
    }
    
    @Override
    public void setVisible(boolean visible) {
        // The old visibility is read before super.setVisible changes it, so the "visible" event
        // carries the real before and after values.
        boolean oldValue = isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }
    
    public void setAntialias(boolean ignored) {
        // This property does nothing.
    }
    
    public String getPath() {
        return path;
    }
    
    public void setPath(String string) {
        String oldPath = this.path;
        this.path = string;
        
        // A non-empty path reuses the current icon by changing its path, or creates a 24x24
        // PathIcon if there is none.
        if (path != null && !path.isEmpty()) {
            PathIcon icon = (PathIcon)getIcon();
            if (icon != null) {
                icon.setPath(path);
            } else {
                icon = new PathIcon(this, path, 24, 24);
                setIcon(icon);
            } 
        } else {
            setIcon(null);
        }
        
        // Without a disabled path, clearing the disabled icon makes Swing derive a new one from
        // the current icon the next time it is requested, instead of keeping one built from the
        // previous icon.
        if (disabledPath == null || disabledPath.isEmpty()) {
            setDisabledIcon(null);
        }
        
        firePropertyChange("path", oldPath, path);
    }
    
    public String getDisabledPath() {
        return disabledPath;
    }
    
    /**
     * Unlike setPath, this setter fires no property change event.
     */
    public void setDisabledPath(String string) {
        this.disabledPath = string;
        
        if (disabledPath != null && !disabledPath.isEmpty()) {

            Icon dIcon = getDisabledIcon();
            // getDisabledIcon can return an icon that Swing derived from the normal icon, so the
            // current icon is reused only when it is a PathIcon; otherwise a new 24x24 PathIcon
            // replaces it.
            if (dIcon instanceof PathIcon) {
                PathIcon icon = (PathIcon)getDisabledIcon();
                icon.setPath(disabledPath);
            } else {
                PathIcon icon = new PathIcon(this, disabledPath, 24, 24);
                setDisabledIcon(icon);
            } 
        } else {
            setDisabledIcon(null);
        }
    }
    
    /**
     * Alias for the standard background property; getButtonBG reads the same value back.
     */
    public void setButtonBG(Color c) {
        setBackground(c);
    }
    
    public Color getButtonBG() {
        return getBackground();
    }
    
    /**
     * Always true; setBackground3D ignores its argument, so the value can never change.
     */
    public boolean isBackground3D() {
        return true;
    }
    
    /**
     * No-op.
     * @param ignored unused
     */
    public void setBackground3D(boolean ignored) {
    }
    
    @Override
    public String getText() {
        // Returns the translation of the stored text, not the raw string passed to setText.
        return TranslationUtils.translate(this,super.getText());
    }
    
    @Override
    public void setText(String text) {
        // The old value is taken through getText, so the event pairs the translated old text with
        // the raw new text.
        String old = getText();
        super.setText(text);
        this.firePropertyChange("text",old,text);
    }
    
    
    public String getMnemonicChar() {
        return mnemonic;
    }
    
    public void setMnemonicChar(String mnemonic) {
        // KeyStroke.getKeyStroke parses the string, so for example "A" yields VK_A; a string that
        // does not parse gives null and clears the mnemonic with 0.
        KeyStroke ks = KeyStroke.getKeyStroke(mnemonic);
        if (ks != null) {
            setMnemonic(ks.getKeyCode());
        } else {
            setMnemonic(0); // no mnemonic
        }
        this.mnemonic = mnemonic;
    }
    
    @Override
    public void setName(String newName) {
        String oldName = getName();
        
        // Inside a VisionContainer, the parent may veto the new name; a veto returns silently and
        // leaves the old name. Components with any other parent, or no parent, are renamed
        // directly.
        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) getParent();
            
            try {
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                // not allowed!
                return;
            }
            
            super.setName(newName);
        }
        else {
            super.setName(newName);
        }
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
     * Each dynamic-property call passes this button to DynamicPropertyUtil, which does the actual
     * lookup and assignment.
     */
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }
    
    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }
    
    /**
     * Unlike the other dynamic-property methods, this passes the map itself rather than the
     * button.
     */
    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }
    
    public boolean isPropertyDefined(String propName) {
        return DynamicPropertyUtil.isPropertyDefined(this, propName);
    }    
    

    //*****************************************************************************************
    // Styles
    //*****************************************************************************************    
    
    private Dataset styles = null;
    
    public Dataset getStyles() {
        return styles;
    }
    
    /**
     * The event name is "styleDataSet", not "styles", so listeners must watch that name.
     */
    public void setStyles(final Dataset styleDS) {
        Dataset oldDS = styles;
        styles = styleDS;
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
        // The context is set before onStartup so subclasses can already call getAppContext there.
        // An exception from onStartup is logged and swallowed, and "componentRunning" still fires
        // as true.
        this.context = context;
        try {
            onStartup();
        } catch (Exception ex) {
            Logger logger = Logger.getLogger(this.getClass());
            logger.error("Error startup up \"" + getName() + "\"", ex);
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
        
        // The event fires before the context is cleared, so listeners can still reach the context
        // while handling the shutdown.
        firePropertyChange("componentRunning", true, false);
        this.context = null;
    }
    
    public VisionClientContext getAppContext() {
        return this.context;
    }
    
    /**
     * Empty hooks for subclasses; startupComponent and shutdownComponent are final and call these.
     */
    protected void onStartup() {
    }

    protected void onShutdown() {
    }


    //*****************************************************************************************
    // Quality
    //*****************************************************************************************    

    private QualityCode quality = null;

    public QualityCode getQuality() {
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
        // The overlay is drawn after the children so it sits on top of everything inside the
        // button.
        OverlayUtility.paintOverlay(this, g);
    }

    protected void paintComponent(Graphics g) {
        // There are three cases: with no border painted and the content area filled, the custom
        // translucent background is used. Otherwise a disabled button is painted by the UI with a
        // forced background alpha, and an enabled one is painted normally.
        if (!isBorderPainted() && isContentAreaFilled()) {
            // This will allow background to respect opacity
            paintSimpleBackground(g);
        } else if (!componentEnabled) {
            // The "Synthetica.background.alpha" client property may be unset. It is
            // forced to 0.2 only for this paint and then restored.
            Object oldAlpha = getClientProperty("Synthetica.background.alpha");
            putClientProperty("Synthetica.background.alpha", 0.2F);
            super.paintComponent(g);
            // Putting back a null old value removes the key again, so the client property is left
            // as it was before this paint.
            putClientProperty("Synthetica.background.alpha", oldAlpha);
        }
        else {
            super.paintComponent(g);
        }
    }
    
    
    /**
     * Reached only from paintComponent when no border is painted and the content area is filled.
     * It saves the colour and composite, and restores them before the UI paints the text and icon.
     */
    protected void paintSimpleBackground(Graphics g) {
        Color temp = g.getColor();
        Composite composite = ((Graphics2D) g).getComposite();
        
        // first fill with the base color (this is to make alpha "pixels" start the same)
        g.setColor(IgnitionLookAndFeel.Colors.Base100);
        // The base fill gives translucent backgrounds the same starting pixels, whatever lies
        // behind the button.
        g.fillRect(0, 0, getWidth(), getHeight());

        // Add some offset to the opacity for legiblility, so every button doesnt require a bg to know its there.
        if (componentEnabled) {
            ((Graphics2D) g).setComposite(
                    AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 
                            Math.min(getBackground().getAlpha() / 255F + .2f, 1f)));
        }
        else {
            ((Graphics2D) g).setComposite(
                    AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 
                            0.2f));
        }
        
        // now fill the background
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        ((Graphics2D) g).setComposite(composite);
        g.setColor(temp);
        
        // just need to paint the ui here
        getUI().paint(g, this);
    }

    @Override
    public String getToolTipText() {
        // Returns the translation of the stored tooltip text.
        return TranslationUtils.translate(this, super.getToolTipText());
    }

    @Override
    public void setToolTipText(String text) {
        // Null and empty strings are both turned into null, which makes Swing unregister the
        // tooltip rather than show an empty one.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        } else {
            super.setToolTipText(text);
        }
    }

}
