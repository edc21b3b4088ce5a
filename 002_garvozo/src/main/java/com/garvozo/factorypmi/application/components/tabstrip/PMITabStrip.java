/*
 * A Vision component that shows a row or column of tabs described by a Dataset and, in
 * swap-to-window mode, swaps to the window named by a newly selected tab. It holds a
 * TabHolderPanel, which listens to this strip's property changes, and an arrow panel for
 * scrolling; the orientation decides which layout managers and which arrow panel are installed.
 * Setters store a value, fire a property change where the holder needs one, and revalidate or
 * repaint. Background and cursor are handed to the holder, and received mouse events are re-sent
 * with this strip as their source.
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * toolTipText and antialias are listed as removed properties, and enabled as renamed to
 * componentEnabled, the property backed by isComponentEnabled and setComponentEnabled below.
 */
@PropertyAmendments(
        removals = {
                @PropRemoved("toolTipText"),     // toolTipText property is no longer valid for PMITabStrip.
                @PropRemoved("antialias")
        },
        renames = {@PropRenamed(oldName = "enabled", newName="componentEnabled")}
)
public class PMITabStrip extends AbstractVisionPanel implements MouseListener, MouseMotionListener, EnabledEx, DesignerInitializable {
    public static final int ORIENTATION_TOP = 0;
    public static final int ORIENTATION_LEFT = 1;
    public static final int ORIENTATION_BOTTOM = 2;
    public static final int ORIENTATION_RIGHT = 3;

    public static final int RENDERER_SIMPLE = 0;
    public static final int RENDERER_FANCY = 1;
    public static final int RENDERER_FOLDER = 2;

    public static final int NAVMODE_DISABLED = 0;
    public static final int NAVMODE_SWAP_TO_WINDOW = 1;

    public static final int SIZEMODE_AUTOMATIC = 0;
    public static final int SIZEMODE_INDIVIDUAL = 1;

    public static final int TEXTALIGN_CENTER = 0;
    public static final int TEXTALIGN_LEFT = 1;
    public static final int TEXTALIGN_RIGHT = 2;

    // Each of these five fields takes its values from the matching constant group above.
    private int orientation;
    private int renderer;
    private int navigationMode;
    private int sizeMode;
    private int textAlignment;
    private int textOffset;
    // Added to each tab's text width by the holder's layout manager to get the tab width.
    private int textPadding;
    // Pixel gap between neighbouring tabs in the holder layout.
    private int interTabSpace;

    private int roundingRadius;
    private float separatorThickness;
    private Color separatorColor;

    // Compared with the NAME column of tabData to find the tab to navigate to.
    private String selectedTab;
    private Dataset tabData;
    private boolean observable = true;

    private TabHolderPanel tabHolder;
    private JPanel arrowPanel;

    // Kept here because setCursor below applies the cursor only to the tab holder.
    protected int cursorCode = Cursor.DEFAULT_CURSOR;

    private LoggerEx log = VisionModule.getLogger("Components.TabStrip");


    public PMITabStrip() {
        orientation = ORIENTATION_TOP;
        renderer = RENDERER_SIMPLE;
        navigationMode = NAVMODE_SWAP_TO_WINDOW;
        sizeMode = SIZEMODE_AUTOMATIC;
        textAlignment = TEXTALIGN_CENTER;

        textOffset = 4;
        textPadding = 75;
        interTabSpace = 1;
        roundingRadius = 5;

        separatorColor = Color.black;
        separatorThickness = 1;
        selectedTab = null;

        antialias = false;

        tabHolder = new TabHolderPanel();
        tabHolder.setLayout(new HorizontalTabHolderLayoutManager());
        // Registering the holder as a listener lets the property changes fired by the setters
        // below reach it.
        addPropertyChangeListener(tabHolder);

        arrowPanel = new LeftRightArrowPanel();

        setLayout(new HorizontalTabStripLayoutManager());
        add(tabHolder);
        add(arrowPanel);
        // Moving the arrow panel to z-order 0 paints it over the holder where they overlap and
        // leaves the holder at index 1, where LeftRightArrowPanel looks for it.
        setComponentZOrder(arrowPanel, 0);

        revalidate();

        setMinimumSize(new Dimension(25, 25));
        setPreferredSize(new Dimension(400, 30));

        // Default data has one column per TabAttribute, in enum order, and three rows.
        TabAttribute[] attributes = TabAttribute.values();

        List<String> columnNames = new ArrayList<String>();
        List<Class<?>> columnTypes = new ArrayList<Class<?>>();

        for (TabAttribute attr : attributes) {
            columnNames.add(attr.toString());
            columnTypes.add(attr.getType());
        }

        // Indexed by column first and row second, as the loop below fills it.
        Object[][] rowData = new Object[attributes.length][3];

        for (int col = 0; col < attributes.length; col++) {
            TabAttribute attr = attributes[col];
            for (int row = 0; row < 3; row++) {
                // NAME and DISPLAY_NAME get "Tab 1" to "Tab 3"; every other column gets its
                // attribute's default.
                if ((attr != TabAttribute.NAME) && (attr != TabAttribute.DISPLAY_NAME)) {
                    rowData[col][row] = attr.getDefault();
                } else {
                    rowData[col][row] = "Tab " + (row + 1);
                }
            }
        }

        // Set before setTabData so its reselect step keeps "Tab 1" selected.
        selectedTab = "Tab 1";
        setTabData(new BasicDataset(columnNames, columnTypes, rowData));

        // Alpha 0 makes the default background fully transparent.
        setBackground(new Color(238, 236, 232, 0));
    }
    
    @Override
    public void initialize() {
        // Replaces the constructor's look for designer placement; the background takes the
        // look-and-feel base colour but keeps alpha 0.
        roundingRadius = 0;
        antialias = true;

        separatorColor = IgnitionLookAndFeel.Colors.Base900;

        Color defaultBgColor = IgnitionLookAndFeel.Colors.Base100;
        setBackground(new Color(defaultBgColor.getRed(), defaultBgColor.getGreen(), defaultBgColor.getBlue(), 0));
    }

    /**
     * This tells the UI that **we** are going to be painting the background of the component.
     *
     * @return false indicating that we will take responsibility for the background.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * Fills the component with its background color, which may be translucent,
     * since isOpaque returns false.
     *
     * @param g Graphics instance provided by Java.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        super.paintComponent(g);
    }

    /**
     * The cursor code represents the cursor this bean is currently set to.
     * This method retrieves and returns the cursor code.
     *
     * @return the code of the cursor that this bean is configured for.
     */
    @Override
    public int getCursorCode() {
        return cursorCode;
    }

    /**
     * This runs the following upon startup:
     * <ul>
     * <li>sets the cursor code for this component</li>
     * <li>fires a propertyChange event on the "locale" property</li>
     * </ul>
     */
    @Override
    protected void onStartup() {
        // The component may have been created while starting up, so these
        // events are fired again once it has started.
        final Locale locale = this.getLocale();

        // The Thread is used only as a Runnable: invokeLater runs it on the event dispatch thread,
        // and no separate thread is started.
        Runnable runner = new Thread(() -> {
            // Reapplying the same code updates the visual cursor and fires cursorCode for
            // listeners.
            setCursorCode(cursorCode); // Reset cursor code from persisted value
            firePropertyChange("locale", null, locale);
        });
        EventQueue.invokeLater(runner);
    }

    /**
     * Changes the cursor code and the visual cursor of this component, then fires a
     * property change for the new cursor code. Codes outside 0-13 are ignored.
     *
     * @param cursorCode the new cursor code that this component should be set to.
     */
    @Override
    public void setCursorCode(int cursorCode) {
        // 0 to 13 is the range of Cursor's predefined types; outside it getPredefinedCursor throws
        // IllegalArgumentException.
        if (cursorCode < 0 || cursorCode > 13)
            return;

        int old = this.cursorCode;
        this.cursorCode = cursorCode;
        setCursor(Cursor.getPredefinedCursor(cursorCode));
        firePropertyChange("cursorCode", old, cursorCode);
    }

    /**
     * Notify a component when the locale it's now mirroring has changed. Useful
     * for Containers to notify their children whenever the Locale on the
     * container changes.
     * <p>
     * Subclasses must call super to ensure the changes are propagated
     * throughout the tree of given component.
     *
     * @param newLocale the new locale this component is displaying
     */
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        // A null old value makes the event fire even though the data is unchanged, so listeners
        // such as the holder are told again.
        firePropertyChange("tabData", null, getTabData());
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // tabHolder is still null while the superclass constructor runs, so calls made then reach
        // only super.
        if (tabHolder != null)
            tabHolder.setBackground(bg);
    }

    @Override
    public Color getBackground() {
        // Once the holder exists, its background is reported, matching what setBackground gave it.
        if (tabHolder != null)
            return tabHolder.getBackground();

        return super.getBackground();
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        int oldOrientation = this.orientation;
        this.orientation = orientation;

        firePropertyChange("orientation", oldOrientation, orientation);

        // Values other than the four orientation constants skip the switch and keep the current
        // layout; a new arrow panel starts at offset 0, so scrolling resets.
        switch (orientation) {
            case ORIENTATION_TOP:
            case ORIENTATION_BOTTOM:
                setLayout(new HorizontalTabStripLayoutManager());
                remove(arrowPanel);
                arrowPanel = new LeftRightArrowPanel();
                add(arrowPanel);
                tabHolder.setLayout(new HorizontalTabHolderLayoutManager());
                break;
            case ORIENTATION_LEFT:
            case ORIENTATION_RIGHT:
                setLayout(new VerticalTabStripLayoutManager());
                remove(arrowPanel);
                arrowPanel = new UpDownArrowPanel();
                add(arrowPanel);
                tabHolder.setLayout(new VerticalTabHolderLayoutManager());
                break;
        }

        // Re-raises the new arrow panel, restoring the child order LeftRightArrowPanel depends on.
        setComponentZOrder(arrowPanel, 0);

        revalidate();

        // Clearing and then restoring the selection forces two selectedTab changes and re-runs the
        // navigation check for the restored tab.
        String previousTab = selectedTab;

        setSelectedTab("");
        setSelectedTab(previousTab);

        tabHolder.validate();
        revalidate();
        tabHolder.repaint();
        repaint();
    }

    public int getRenderer() {
        return renderer;
    }

    public void setRenderer(int renderer) {
        int oldRenderer = getRenderer();
        this.renderer = renderer;
        firePropertyChange("renderer", oldRenderer, renderer);

        revalidate();
        tabHolder.revalidate();
        tabHolder.repaint();
        validate();
        repaint();
    }

    public int getNavigationMode() {
        return navigationMode;
    }

    public void setNavigationMode(int navigationMode) {
        // Stored only; setSelectedTab reads it on the next selection.
        this.navigationMode = navigationMode;
    }

    public int getSizeMode() {
        return sizeMode;
    }

    public void setSizeMode(int sizeMode) {
        // Stored only; getTabWidth reads it the next time the holder is laid out.
        this.sizeMode = sizeMode;
    }

    public int getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(int textAlignment) {
        int oldTextAlignment = getTextAlignment();
        this.textAlignment = textAlignment;
        firePropertyChange("textAlignment", oldTextAlignment, textAlignment);
    }

    public int getTextOffset() {
        return textOffset;
    }

    public void setTextOffset(int textOffset) {
        int oldTextOffset = getTextOffset();
        this.textOffset = textOffset;
        firePropertyChange("textOffset", oldTextOffset, textOffset);
    }

    public int getTextPadding() {
        return textPadding;
    }

    public void setTextPadding(int textPadding) {
        this.textPadding = textPadding;
        // Tab widths depend on textPadding, so the holder is revalidated to recompute them.
        tabHolder.revalidate();
        validate();
        repaint();
    }

    public int getInterTabSpace() {
        return interTabSpace;
    }

    public void setInterTabSpace(int interTabSpace) {
        this.interTabSpace = interTabSpace;
        tabHolder.revalidate();
        validate();
        repaint();
    }

    public int getRoundingRadius() {
        return roundingRadius;
    }

    public void setRoundingRadius(int roundingRadius) {
        // Negative radii are clamped to 0.
        if (roundingRadius < 0)
            roundingRadius = 0;

        this.roundingRadius = roundingRadius;
        repaint();
    }

    public String getSelectedTab() {
        return selectedTab;
    }

    private VisionClientContext getVisionContext() {
        // Nearest ancestor implementing ComponentLifecycle; null when the strip is not inside one,
        // which stops navigation in setSelectedTab.
        ComponentLifecycle cl = (ComponentLifecycle) SwingUtilities.getAncestorOfClass(ComponentLifecycle.class, this);
        if (cl != null) {
            return cl.getAppContext();
        } else {
            return null;
        }
    }

    // Returns the ENABLED value of the first row whose NAME equals selectedTab, true when there is
    // no ENABLED column, and false when the name, the data or a matching row is missing.
    private boolean tabExistsAndIsEnabled(String selectedTab) {
        final Dataset tabData = getTabData();
        boolean cantExist = selectedTab == null || tabData == null || tabData.getColumnNames() == null;
        if (cantExist)
            return false;

        try {
            // An ArrayIndexOutOfBoundsException from these lookups is handled as a missing column
            // by the catch blocks below.
            int colIndex = tabData.getColumnIndex(TabAttribute.NAME.toString());
            for (int row = 0; row < tabData.getRowCount(); row++) {
                Object obj = tabData.getValueAt(row, colIndex);
                boolean foundName = TypeUtilities.equals(selectedTab, obj);
                if (foundName) {
                    try {
                        return (Boolean) tabData.getValueAt(row, tabData.getColumnIndex(TabAttribute.ENABLED.toString()));
                    } catch (ArrayIndexOutOfBoundsException noEnabledCol) {
                        // There isn't an enabled column, so treat the tab as enabled
                        return true;
                    }
                }
            }
            return false; // couldn't find it
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }

    }

    public void setSelectedTab(String selectedTab) {
        String oldSelectedTab = getSelectedTab();
        // null is stored as "", while the navigation check and the event below use the argument as
        // given.
        this.selectedTab = StringUtils.defaultString(selectedTab, "");

        VisionClientContext context = getVisionContext();

        // Navigation needs all of these: a non-blank name, an app context, the strip enabled,
        // swap-to-window mode, run time rather than design time, and an enabled row with that
        // name.
        if (StringUtils.isNotBlank(selectedTab) &&
                context != null &&
                isEnabled() &&
                getNavigationMode() == NAVMODE_SWAP_TO_WINDOW &&
                !Beans.isDesignTime() &&
                tabExistsAndIsEnabled(selectedTab)
                ) {

            try {
                context.getNavUtil().swapTo(selectedTab);
            } catch (Exception ex) {
                log.warnf("Unable to swap to \"%s\"", selectedTab, ex);
            }
        }

        firePropertyChange("selectedTab", oldSelectedTab, selectedTab);
        revalidate();
        repaint();
    }

    public float getSeparatorThickness() {
        return separatorThickness;
    }

    public void setSeparatorThickness(float separatorThickness) {
        this.separatorThickness = separatorThickness;
        tabHolder.repaint();
        repaint();
    }

    public Color getSeparatorColor() {
        return separatorColor;
    }

    public void setSeparatorColor(Color separatorColor) {
        this.separatorColor = separatorColor;
        tabHolder.repaint();
        repaint();
    }

    public Dataset getTabData() {
        return tabData;
    }

    public void setTabData(Dataset tabData) {
        // null is ignored and the current data is kept.
        if (tabData == null)
            return;

        Dataset oldTabData = getTabData();
        // Stored wrapped in a new BasicDataset, while the event below carries the argument itself.
        this.tabData = new BasicDataset(tabData);

        firePropertyChange("tabData", oldTabData, tabData);

        // Re-selecting checks navigation against the new rows.
        String previousTab = selectedTab;
        setSelectedTab("");
        setSelectedTab(previousTab);

        tabHolder.validate();
        revalidate();
        tabHolder.repaint();
        repaint();
    }

    @Override
    public void setCursor(Cursor cursor) {
        // Only the holder's cursor changes; the strip's own cursor is left as it was.
        tabHolder.setCursor(cursor);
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
        // Enabled only when componentEnabled is true and the client property
        // vision-disabled-permissions is not Boolean.TRUE.
        boolean enabled = isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        setEnabled(enabled);

        // The contained tab holder follows the same enabled state.
        tabHolder.setEnabled(enabled);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Each listener method re-sends the event through this strip's own processing, with the
        // strip as its source.
        processMouseEvent(cloneAndModifyMouseEvent(e));
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        processMouseEvent(cloneAndModifyMouseEvent(e));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        processMouseEvent(cloneAndModifyMouseEvent(e));
    }

    @Override
    public void mousePressed(MouseEvent e) {
        processMouseEvent(cloneAndModifyMouseEvent(e));
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        processMouseEvent(cloneAndModifyMouseEvent(e));
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        processMouseMotionEvent(cloneAndModifyMouseEvent(e));
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        processMouseMotionEvent(cloneAndModifyMouseEvent(e));
    }

    /**
     * Copies the given mouse event with this tab strip as its source.
     *
     * @param e the MouseEvent that we need to process.
     * @return a cloned MouseEvent, properly adjusted for the PMITabStrip itself.
     */
    private MouseEvent cloneAndModifyMouseEvent(MouseEvent e) {
        // X and Y are copied without conversion, so they stay relative to the component that first
        // received the event.
        return new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(),
                e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
    }

	/**
	 * @return true if this property should be observable, false otherwise.
	 */
	public boolean isObservable() {
		return observable;
	}

    public void setObservable(boolean observable) {
        this.observable = observable;
    }
}
