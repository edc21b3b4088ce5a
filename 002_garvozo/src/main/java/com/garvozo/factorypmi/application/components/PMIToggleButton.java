package com.garvozo.factorypmi.application.components;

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
import com.garvozo.vision.api.client.components.model.AbstractVisionButton;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.VisionComponent;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * This is a fancy toggle button with many desired features included.
 */
@PropertyAmendments(removals = {
        @PropRemoved(value = "background3D"),
        @PropRemoved(value = "antialias")},
        renames = {@PropRenamed(oldName = "enabled", newName = "componentEnabled")})
public class PMIToggleButton extends JToggleButton implements MutableDynamicPropertyProvider, StyleProvider,
        VisionComponent, EnabledEx, LocaleListener, DesignerInitializable {
    /**
     * Specifies path to the icon for the embedded icon.
     */
    protected String path;

    /**
     * Specifies path to the icon for the selected icon.
     */
    protected String selectedPath;

    protected int cursorCode = 0;

    /**
     * Creates a toggle button labelled "Toggle Button".
     *
     */
    public PMIToggleButton() {
        super("Toggle Button");

        // To handle style updates.
        StyleListener styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);

        setOpaque(false);

        // Swing fires no "selected" property change on its own, so item events are turned into one
        // for bindings. The old and new values are inferred from the state change rather than
        // stored.
        super.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                firePropertyChange("selected", false, true);
            } else {
                firePropertyChange("selected", true, false);
            }
        });
    }

    @Override
    public void initialize() {
        setBackground(AbstractVisionButton.DEFAULT_BACKGROUND_COLOR);
    }

    /**
     * Returns the code for the cursor to be used when the mouse touches this bean.
     */
    public int getCursorCode() {
        return cursorCode;
    }

    /**
     * Sets the code for the cursor to be used when the mouse touches this bean.
     */
    public void setCursorCode(int cursorCode) {
        // Only codes 0 to 13, the range Cursor.getPredefinedCursor accepts, are applied; any other
        // code is dropped silently with no property change.
        if ((cursorCode >= 0) && (cursorCode <= 13)) {
            int old = this.cursorCode;
            this.cursorCode = cursorCode;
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
        // The button is enabled only when the component property allows it and the permission
        // client property is not set to true; a null or false client property counts as permitted.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    /*
     * Antialiasing is always on.
     */
    public boolean isAntialias() {
        return true;
    }

    /*
     * Ignored; antialiasing is always on.
     */
    public void setAntialias(boolean ignored) {
    }

    /**
     * Sets the visibility and fires a "visible" property change.
     */
    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        this.firePropertyChange("visible", oldValue, visible);
    }

    /**
     * Sets the selected state of the button.
     *
     * @param selected the new state of the button
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    /**
     * Override the change of the name so that it does not cause duplicates.  We get passed this
     * from sub classes that do their own name change, and then should not relay the change
     * if there would be duplication.
     *
     * @param newName The new name of the component.
     */
    @Override
    public void setName(String newName) {
        // Store the old name
        String oldName = getName();

        // If we are in a container, let that container verify that the name is unique, and veto if necessary.
        if (this.getParent() != null && (this.getParent() instanceof VisionContainer)) {
            VisionContainer parent = (VisionContainer) this.getParent();

            // This will throw an exception and stop if there's duplication
            try {
                // The container signals a duplicate name by throwing PropertyVetoException; the
                // name then stays unchanged without any error reaching the caller.
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));

                // If we got here without an exception, then go ahead and invoke super
                super.setName(newName);
            } catch (PropertyVetoException vetoed) {
                // Don't change the name, cause it's duplicate, just break out
                return;
            }
        } else {
            super.setName(newName);
        }
    }

    /**
     * Returns the path of the icon to display within the client.
     *
     * @return the path from which to load an icon into the button.
     */
    public String getPath() {
        return path;
    }


    /**
     * Returns the selected icon path of the button.
     * This icon if available, is displayed if the button is in the
     * selected state.
     *
     * @return the selected icon path value
     */
    public String getSelectedPath() {
        return selectedPath;
    }


    /**
     * Sets the path of the icon to display within the client.
     *
     * @param newPath the path from which to load an icon into the button.
     */
    public void setPath(String newPath) {
        // Store the old value
        String old = path;

        // Set the local value
        path = newPath;

        // An existing PathIcon is re-pointed rather than replaced, so the button keeps the same
        // icon object. The disabled icon is cleared because Swing derives it from the icon only
        // when none is set.
        if (path != null && !path.isEmpty()) {
            Icon dIcon = getIcon();
            if (dIcon instanceof PathIcon) {
                // Re-use it
                PathIcon icon = (PathIcon) getIcon();

                // Point the existing icon at the new path.
                icon.setPath(path);

                // Clear the disabled icon so it is re-created from the new icon.
                this.setDisabledIcon(null);
            } else {
                // Create a new one and put it in there.
                PathIcon icon = new PathIcon(this, path, 24, 24);

                // Set it to the button as the new icon.
                this.setIcon(icon);
            }
        } else if (path == null || path.isEmpty()) {
            // Remove the icon
            this.setIcon(null);
        }

        // A "path" change is fired, but setSelectedPath fires none for the selected path.
        firePropertyChange("path", old, path);
    }


    /**
     * Sets the selected icon path to display within the client.
     *
     * @param newSelectedPath the path from which to load an icon into the button.
     */
    public void setSelectedPath(String newSelectedPath) {
        selectedPath = newSelectedPath;

        // The same reuse rule as setPath applies, with the disabled selected icon cleared so it is
        // rebuilt from the new selected icon.
        if (selectedPath != null && !selectedPath.isEmpty()) {
            Icon dIcon = getSelectedIcon();
            if (dIcon instanceof PathIcon) {
                // Re-use it
                PathIcon icon = (PathIcon) getSelectedIcon();

                // Point the existing icon at the new path.
                icon.setPath(selectedPath);

                // Clear the disabled selected icon so it is re-created from the new icon.
                setDisabledSelectedIcon(null);
            } else {
                // Create a new one and put it in there.
                PathIcon icon = new PathIcon(this, selectedPath, 24, 24);

                // Set it to the button as the new selected icon.
                this.setSelectedIcon(icon);
            }
        } else if (selectedPath == null || selectedPath.isEmpty()) {
            // Remove the icon
            setSelectedIcon(null);
        }
    }

    /**
     * Sets the background color of the button
     *
     * @param c a color object
     */
    public void setButtonBG(Color c) {
        setBackground(c);
    }

    /**
     * Gets the background color of the button
     */
    public Color getButtonBG() {
        return getBackground();
    }

    /*
     * The 3 dimensional background effect is not supported; always false.
     */
    public boolean isBackground3D() {
        return false;
    }

    /**
     * Ignored; the 3 dimensional background effect is not supported.
     */
    public void setBackground3D(boolean background3D) {
    }

    /**
     * Returns the component's text in a translated format.
     *
     * @return the text
     */
    @Override
    public String getText() {
        String baseText = super.getText();
        // The stored text stays untranslated; every read translates it for the current locale.
        return TranslationUtils.t(this, baseText);
    }

    /**
     * Sets the buttons text.
     *
     * @param text the text of the button
     */
    @Override
    public void setText(String text) {
        // The old value passed to the change event is the translated text, while the new value is
        // the raw text.
        String old = getText();
        super.setText(text);
        firePropertyChange("text", old, text);
    }

    /**
     * Returns the tool tip's text in a translated format.
     *
     * @return the tool tip text
     */
    @Override
    public String getToolTipText() {
        String baseText = super.getToolTipText();
        return TranslationUtils.t(this, baseText);

    }

    /**
     * Sets the component's tool tip text.
     * Will use a null value setting to remove the toolTip.
     *
     * @param text the tool tip text of the component
     */
    @Override
    public void setToolTipText(String text) {
        // An empty string is stored as null, which removes the tool tip entirely instead of
        // showing an empty one.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        } else {
            super.setToolTipText(text);
        }
    }

    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

    @Override
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return this.dynamicProps;
    }

    @Override
    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map) {
        this.dynamicProps = map;
    }

    @Override
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }

    @Override
    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }

    @Override
    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    @Override
    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    /**
     * The data quality of the component
     */
    private QualityCode quality = null;

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @Override
    public int getDataQuality() {
        // A null quality is passed straight to DataQuality.getQualityFor.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    /**
     * Ignored; the data quality is derived from the quality code.
     *
     * @param valueRestriction ignored
     */
    @Override
    public void setDataQuality(int valueRestriction) {
    }

    @Override
    public void setQuality(QualityCode value) {
        QualityCode oldQuality = this.quality;
        this.quality = value;
        // The event name is "dataQuality" but it carries QualityCode values, not the int that
        // getDataQuality returns.
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }

    @Override
    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        OverlayUtility.paintOverlay(this, g);
    }

    ///////////////////////////////////
    // Custom paint logic
    // Without a border but with a filled content area, a simple rectangular background is painted.
    //////////////////////////////////////

    @Override
    protected void paintComponent(Graphics g) {
        // Let the UI delegate paint unless the simple background applies.
        if (isBorderPainted() || !isContentAreaFilled()) {
            if (!componentEnabled) {
                //repaint disabled background
                Object oldAlpha = getClientProperty("Synthetica.background.alpha");
                putClientProperty("Synthetica.background.alpha", 0.2f);
                super.paintComponent(g);
                putClientProperty("Synthetica.background.alpha", oldAlpha);
            } else {
                super.paintComponent(g);
            }
        }
        // Paint our simple background
        else {
            paintSimpleBackground(g);
        }
    }

    /**
     * Paints a very basic non Synthetica rectangular background
     *
     * @param g Graphics surface to paint on
     */
    protected void paintSimpleBackground(Graphics g) {
        Color temp = g.getColor();
        Composite composite = ((Graphics2D) g).getComposite();
        // The default color is laid down first so a translucent background color blends over it
        // rather than over the parent.
        g.setColor(AbstractVisionButton.DEFAULT_BACKGROUND_COLOR);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (componentEnabled) {
            ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.min(getBackground().getAlpha() / 255f + 2f, 1f)));
        } else {
            ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.2f));
        }
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        // Restore the original composite.
        ((Graphics2D) g).setComposite(composite);

        // Color and composite are restored before the UI paints text and icon, so those are not
        // tinted by the background pass.
        g.setColor(temp);
        getUI().paint(g, this);
    }

    /**
     * The dataset of styles associated with this component
     */
    private Dataset styles = null;

    /**
     * The associated context with this component
     */
    protected VisionClientContext context;


    @Override
    public Dataset getStyles() {
        return styles;
    }

    @Override
    public void setStyles(Dataset styleDS) {
        Dataset oldDS = styles;
        this.styles = styleDS;
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    @Override
    public final void startupComponent(VisionClientContext context) {
        this.context = context;
        firePropertyChange("componentRunning", false, true);
    }

    @Override
    public final void shutdownComponent() {
        firePropertyChange("componentRunning", true, false);
        context = null;
    }

    @Override
    public VisionClientContext getAppContext() {
        return context;
    }

    /**
     * Update the border's locale when the user changes languages.
     * @param newLocale the new locale
     */
    @Override
    public void localeChanged(Locale newLocale) {
        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }

    @Override
    public void setBackground(Color backgroundColor) {
        super.setBackground(backgroundColor);
        // The alpha is readjusted after every background change and after every border-painted
        // change, since both affect how the background is drawn.
        IgnitionLookAndFeel.setAdjustedAlpha(this, new Color[]{AbstractVisionButton.DEFAULT_BACKGROUND_COLOR});
    }

    @Override
    public void setBorderPainted(boolean borderPainted) {
        super.setBorderPainted(borderPainted);
        IgnitionLookAndFeel.setAdjustedAlpha(this, new Color[]{AbstractVisionButton.DEFAULT_BACKGROUND_COLOR});
    }
}
