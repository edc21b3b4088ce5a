package com.garvozo.factorypmi.application.components.chart;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.print.FPMIPrinterJob;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.util.ScientificNumberFormat;
import com.garvozo.vision.api.client.components.model.VisionComponent;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.Zoomable;

/**
 * An extension of the JFreeChart ChartPanel class that implements the
 * VisionComponent interface.
 */
public class PMIChartPanel extends ChartPanel implements VisionComponent, LocaleListener {

	/**
	 * SIG_DIGITS and THRESHOLD are passed straight to the ScientificNumberFormat built for
	 * getScientificNumberFormat; changing them changes how every subclass formats numbers through
	 * that format.
	 */
	private static final int SIG_DIGITS = 5;
	private static final double THRESHOLD = 0.0001;

	/**
	 * A copy of the client context we obtained during startupComponent.
	 */
    protected VisionClientContext context;
    
    /**
     * The code for the cursor that should be over the chart panel.
     */
    protected int cursorCode = Cursor.DEFAULT_CURSOR;

    private JMenuItem zoomInBothMenuItem;
    private JMenuItem zoomInDomainMenuItem;
    private JMenuItem zoomInRangeMenuItem;
    private JMenuItem zoomOutBothMenuItem;
    private JMenuItem zoomOutDomainMenuItem;
    private JMenuItem zoomOutRangeMenuItem;
    private JMenuItem zoomResetBothMenuItem;
    private JMenuItem zoomResetDomainMenuItem;
    private JMenuItem zoomResetRangeMenuItem;

    /**
     * Creates a new panel that displays a chart.  By default the panel
     * will be displayed with default menuing capabilities.
     *
     * @param chart  the chart
     */
    public PMIChartPanel(JFreeChart chart) {
        this(chart, false, true, true, true, true);
    }

    /**
     * Creates a new panel that displays a chart.  By default the panel
     * will be displayed with default menuing capabilities.
     *
     * @param chart             the chart
     * @param minimumDrawWidth  the minimum width for drawing the chart
     *                          (use a default if less than this).
     * @param minimumDrawHeight the minimum height for drawing the chart
     *                          (use a default if less than this).
     */
    public PMIChartPanel(JFreeChart chart, int minimumDrawWidth, int minimumDrawHeight) {
        this(chart, false, true, true, true, true, minimumDrawWidth, minimumDrawHeight);
    }

    /**
     * Creates a new panel that displays a chart.
     *
     * @param chart      the chart
     * @param properties a flag indicating whether or not the chart property
     *                   editor should be available (via the popup menu).
     * @param save       Include a save menu item?
     * @param print      Include a print menu item?
     * @param zoom       Include zoom menu items?
     * @param tooltips   Should tooltips be enabled?
     */
    public PMIChartPanel(JFreeChart chart, boolean properties,
            boolean save, boolean print, boolean zoom, boolean tooltips) {
        // Delegates with a 680x420 preferred size, the given minimum draw size of 100x100, a
        // 9000x9000 maximum draw size and no off-screen buffer.
        this(
            chart,
            680, 420,
            100, 100,
            9000, 9000,
            false,
            properties, save, print, zoom, tooltips
        );

    }

    /**
     * Creates a new panel that displays a chart.
     *
     * @param chart             the chart
     * @param properties        a flag indicating whether or not the chart property
     *                          editor should be available (via the popup menu).
     * @param save              Include a save menu item?
     * @param print             Include a print menu item?
     * @param zoom              Include zoom menu items?
     * @param tooltips          Should tooltips be enabled?
     * @param minimumDrawWidth  the minimum width for drawing the chart
     * (use a default if less than this)
     * @param minimumDrawHeight the minimum height for drawing the chart
     *                          (use a default if less than this)
     */
    public PMIChartPanel(JFreeChart chart, boolean properties,
            boolean save, boolean print, boolean zoom, boolean tooltips,
            int minimumDrawWidth, int minimumDrawHeight) {

        // Same defaults as the six-flag constructor, but with a caller-chosen minimum draw size.
        this(
            chart,
            680, 420,
            minimumDrawWidth, minimumDrawHeight,
            9000, 9000,
            false, 
            properties, save, print, zoom, tooltips
        );

    }

    /**
     * Creates a new instance of the <code>PMIChartPanel</code> class.
     *
     * @param chart             the chart.
     * @param width             the panel width.
     * @param height            the panel height.
     * @param minimumDrawWidth  the minimum width for drawing the chart
     *                          (use a default if less than this).
     * @param minimumDrawHeight the minimum height for drawing the chart
     *                          (use a default if less than this).
     * @param maximumDrawWidth  the maximum width for drawing the chart
     *                          (use a default if greater than this).
     * @param maximumDrawHeight the maximum height for drawing the chart
     *                          (use a default if greater than this).
     * @param useBuffer         a flag that indicates whether to use the off-screen buffer.
     * @param properties        a flag indicating whether or not the chart property
     *                          editor should be available via the popup menu.
     * @param save              a flag indicating whether or not a save option should
     *                          be available via the popup menu.
     * @param print             a flag indicating whether or not the print option
     *                          should be available via the popup menu.
     * @param zoom              a flag indicating whether or not zoom options should
     *                          be added to the popup menu.
     * @param tooltips          a flag indicating whether or not ToolTips are required.
     */
    public PMIChartPanel(JFreeChart chart,
            int width, int height,
            int minimumDrawWidth, int minimumDrawHeight,
            int maximumDrawWidth, int maximumDrawHeight,
            boolean useBuffer, boolean properties, boolean save,
            boolean print, boolean zoom, boolean tooltips) {

        super(chart, width, height,
                minimumDrawWidth, minimumDrawHeight,
                maximumDrawWidth, maximumDrawHeight,
                useBuffer, properties, save, print, zoom, tooltips);

        // The flags are copied into this class's own fields so setShowPopup can rebuild the menu
        // later with the same item set.
        this.properties = properties;
        this.save = save;
        this.print = print;
        this.zoom = zoom;
        // The popup is shown only when at least one menu item exists; with every flag false there
        // is nothing to show.
        this.showPopup = properties || save || print || zoom;

    }

    /**
     * Returns the code for the cursor that should be over the chart panel.
     *
     * @return the code for the cursor that should be over the chart panel
     */
    public int getCursorCode() {
        return cursorCode;
    }

    /**
     * Sets the cursor code for the chart.
     * <p/>
     * All values between 0 and 13 are valid which correspond to
     * the 14 single codes defined in {@link Cursor}.
     *
     * @param cursorCode the cursor code.
     */
    public void setCursorCode(int cursorCode) {
        // Codes outside 0..13 are ignored silently, so the stored code, the cursor and listeners
        // all stay unchanged rather than failing.
        if (cursorCode >= 0 && cursorCode <= 13) {
            int old = this.cursorCode;
            this.cursorCode = cursorCode;
            setCursor(Cursor.getPredefinedCursor(cursorCode));
            firePropertyChange("cursorCode", old, cursorCode);
        }
    }

    /**
     * Returns true if the popup menu will be shown, false otherwise.
     *
     * @return Whether the popup menu will be shown.
     */
    public boolean isShowPopup() {
        return showPopup;
    }

    /**
     * Sets a flag indicating whether or not the popup menu should be
     * displayed in response to mouse events.
     *
     * @param showPopup a flag indicating whether to show the popup menu or not.
     */
    public void setShowPopup(boolean showPopup) {
        this.showPopup = showPopup;
        // Turning the popup on with all four flags false still installs a null menu, so
        // isShowPopup can report true while no menu appears.
        if (showPopup && (properties || save | print | zoom)) {
            // A fresh menu is built on every call, which replaces the zoom item fields that
            // displayPopupMenu enables and disables.
            setPopupMenu(createPopupMenu(properties, save, print, zoom));
        } else {
            setPopupMenu(null);
        }
    }
    
    /**
     * Updates the visible state of the component and fires a property change
     * event.
     *
     * @param visible the new visible state
     */
    @Override
    public void setVisible(boolean visible) {
        // The old state is read before the super call so the event carries the real previous
        // value; firePropertyChange sends nothing when old and new are equal.
        boolean oldValue = isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }

    /**
     * Lets a containing VisionContainer veto the new name before it is applied.
     */
    public void setName(String newName) {
        String oldName = getName();

        // Only a VisionContainer parent is asked to approve the name; with no parent, or any other
        // parent, the name is applied directly.
        if ((getParent() != null) && (getParent() instanceof VisionContainer)) {
            VisionContainer parent = (VisionContainer) getParent();
            try {
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                // A veto leaves the old name in place and raises no error to the caller.
                return;
            }

            super.setName(newName);
        } else {
            super.setName(newName);
        }
    }

    /**
     * Returns the tooltip text registered for the <code>JFreeChart</code>.
     *
     * @return the tooltip text
     */
    @Override
    public String getToolTipText() {
        return translateTerm(super.getToolTipText());
    }

    /**
     * Returns the tooltip text registered for the <code>JFreeChart</code>.
     *
     * @param e the mouse event
     * @return the tooltip text
     */
    @Override
    public String getToolTipText(MouseEvent e) {

        String result = super.getToolTipText(e);

        // If no tooltip is registered for a specific data point, display the component tooltip
        if ((result == null) && (super.getToolTipText() != null)) {
            result = super.getToolTipText();
        }

        return translateTerm(result);

    }

    /**
     * Always reports true, whatever the antialias field holds.
     */
    public boolean isAntialias() {
        return true;
    }

    /**
     * The argument is stored in the antialias field and applied as the chart's text antialias.
     * getChart() must not be null here.
     */
    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
        JFreeChart chart = getChart();
        chart.setTextAntiAlias(antialias);
        repaint();
    }

    /**
     * Shows the save dialog of the chart inside a popup context.
     *
     * @throws IOException if there is an I/O error.
     */
    @Override
    public void doSaveAs() throws IOException {

        // The save dialog runs between startPopup and endPopup, and the finally block closes the
        // popup context even when saving throws.
        WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();
        try {
            context.startPopup();
            super.doSaveAs();
        } finally {
            context.endPopup();
        }

    }

    /**
     * Creates a print job for the chart.
     */
    public void print() {
        createChartPrintJob();
    }

    /**
     * Creates a print job for the chart, with optional user intervention.
     */
    public void createChartPrintJob() {

        WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();
        try {
            context.startPopup();

            // The print dialog and the print itself both share one attribute set, so options
            // picked in the dialog reach job.print. Cancelling the dialog skips printing.
            PrinterJob job = FPMIPrinterJob.getPrinterJob();
            PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

            job.setPrintable(this);
            boolean go = job.printDialog(attributes);
            if (go) {
                try {
                    job.print(attributes);
                } catch (PrinterException e) {
                    // A print failure is shown to the user and not rethrown; the popup context is
                    // still closed by the outer finally.
                    ErrorUtil.showError(TranslationUtils.t(this, "Error Printing"), e);
                }
            }
        } finally {
            context.endPopup();
        }

    }

    /**
     * translate uses TranslationUtils._t for menu resource keys; translateTerm uses
     * TranslationUtils.t for free text such as tooltips.
     */
    protected String translate(String key) {
        return TranslationUtils._t(this, key);
    }

    protected String translateTerm(String key) {
        return TranslationUtils.t(this, key);
    }

    protected JPopupMenu createPopupMenu(boolean properties,
            boolean save, boolean print, boolean zoom) {

        JMenuItem item;
        // separator records that a group was just added, so a separator goes only between groups,
        // never first or last.
        boolean separator = false;
        JPopupMenu result = new JPopupMenu(translate("fpmi.Components.Chart.Menu.Chart"));

        if (properties) {
            item = new JMenuItem(translate("fpmi.Components.Chart.Menu.Properties"));
            item.setActionCommand("PROPERTIES");
            item.addActionListener(this);
            result.add(item);
            separator = true;
        }

        if (save) {
            if (separator) {
                result.addSeparator();
                separator = false;
            }
            item = new JMenuItem(translate("fpmi.Components.Chart.Menu.SaveAs"));
            item.setActionCommand("SAVE");
            item.addActionListener(this);
            result.add(item);
            separator = true;
        }

        if (print) {
            if (separator) {
                result.addSeparator();
                separator = false;
            }
            item = new JMenuItem(translate("fpmi.Components.Chart.Menu.Print"));
            item.setActionCommand("PRINT");
            item.addActionListener(this);
            result.add(item);
            separator = true;
        }

        if (zoom) {
            if (separator) {
                result.addSeparator();
                separator = false;
            }
            // The zoom items are kept in fields so displayPopupMenu can enable each one by axis
            // before the menu shows.
            JMenu zoomInMenu = new JMenu(translate("fpmi.Components.Chart.Menu.ZoomIn"));
            this.zoomInBothMenuItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.Axes.All"));
            this.zoomInBothMenuItem.setActionCommand("ZOOM_IN_BOTH");
            this.zoomInBothMenuItem.addActionListener(this);
            zoomInMenu.add(this.zoomInBothMenuItem);
            zoomInMenu.addSeparator();
            this.zoomInDomainMenuItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.Axes.Domain"));
            this.zoomInDomainMenuItem.setActionCommand("ZOOM_IN_DOMAIN");
            this.zoomInDomainMenuItem.addActionListener(this);
            zoomInMenu.add(this.zoomInDomainMenuItem);
            this.zoomInRangeMenuItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.Axes.Range"));
            this.zoomInRangeMenuItem.setActionCommand("ZOOM_IN_RANGE");
            this.zoomInRangeMenuItem.addActionListener(this);
            zoomInMenu.add(this.zoomInRangeMenuItem);
            result.add(zoomInMenu);

            JMenu zoomOutMenu = new JMenu(translate("fpmi.Components.Chart.Menu.ZoomOut"));
            this.zoomOutBothMenuItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.Axes.All"));
            this.zoomOutBothMenuItem.setActionCommand("ZOOM_OUT_BOTH");
            this.zoomOutBothMenuItem.addActionListener(this);
            zoomOutMenu.add(this.zoomOutBothMenuItem);
            zoomOutMenu.addSeparator();
            this.zoomOutDomainMenuItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.Axes.Domain"));
            // The zoom-out domain and range items use the action commands ZOOM_DOMAIN_BOTH and
            // ZOOM_RANGE_BOTH rather than a ZOOM_OUT_ prefix; whatever handles the action commands
            // must match these exact strings.
            this.zoomOutDomainMenuItem.setActionCommand("ZOOM_DOMAIN_BOTH");
            this.zoomOutDomainMenuItem.addActionListener(this);
            zoomOutMenu.add(this.zoomOutDomainMenuItem);
            this.zoomOutRangeMenuItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.Axes.Range"));
            this.zoomOutRangeMenuItem.setActionCommand("ZOOM_RANGE_BOTH");
            this.zoomOutRangeMenuItem.addActionListener(this);
            zoomOutMenu.add(this.zoomOutRangeMenuItem);
            result.add(zoomOutMenu);

            JMenu autoRangeMenu = new JMenu(translate("fpmi.Components.Chart.Menu.AutoRange"));
            this.zoomResetBothMenuItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.Axes.All"));
            this.zoomResetBothMenuItem.setActionCommand("ZOOM_RESET_BOTH");
            this.zoomResetBothMenuItem.addActionListener(this);
            autoRangeMenu.add(this.zoomResetBothMenuItem);
            autoRangeMenu.addSeparator();
            this.zoomResetDomainMenuItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.Axes.Domain"));
            this.zoomResetDomainMenuItem.setActionCommand("ZOOM_RESET_DOMAIN");
            this.zoomResetDomainMenuItem.addActionListener(this);
            autoRangeMenu.add(this.zoomResetDomainMenuItem);
            this.zoomResetRangeMenuItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.Axes.Range"));
            this.zoomResetRangeMenuItem.setActionCommand("ZOOM_RESET_RANGE");
            this.zoomResetRangeMenuItem.addActionListener(this);
            autoRangeMenu.add(this.zoomResetRangeMenuItem);
            // The auto-range submenu is always set off by its own separator, unlike the zoom-in
            // and zoom-out submenus.
            result.addSeparator();
            result.add(autoRangeMenu);
        }

        return result;

    }

    private QualityCode quality = null;

    /**
     * Gets the quality of this component's current values.
     *
     * @return The quality of this component's current values.
     */
    public QualityCode getQuality() {
        return quality;
    }

    /**
     * For data binding.
     */
    public int getDataQuality() {
        // Maps the current QualityCode, which may be null before any quality is set, to the legacy
        // integer quality for bindings.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    /**
     * Left empty on purpose so the bound property has a setter; the integer form is read-only in
     * effect and quality changes go through setQuality.
     */
    public void setDataQuality(int value) {
    }

    /**
     * Sets the quality of this component's current values.
     *
     * @param value The new quality of this components values.
     */
    public void setQuality(QualityCode value) {
        QualityCode oldQuality = this.quality;
        this.quality = value;

        // The event is named dataQuality but carries QualityCode values, not the integers
        // getDataQuality returns.
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }

    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    /**
     * This method invokes <code>paint(g)</code> on each child.  It is
     * overridden in this class to paint the quality overlay.  If overriding this
     * method it is recommended to use Graphics.create() to prevent graphics
     * states from leaking.
     *
     * @param g the graphics context
     */
    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        // The quality overlay is painted after the children so that it draws on top of the chart.
        OverlayUtility.paintOverlay(this, g);
    }

    /**
     * Similar to {@link VisionComponent#startupComponent(VisionClientContext)},
     * but invoked automatically by this class when the component is started up.
     * This allows subclasses to get a reference to a
     * VisionClientContext without having to override startupComponent and
     * remember to call super.startupComponent.
     */
    protected void onStartup() {

    }

    /**
     * Similar to {@link VisionComponent#shutdownComponent()},
     * but invoked automatically by this class when the component is shut down.
     * This allows subclasses to perform cleanup and shutdown
     * logic without having to override shutdownComponent and
     * remember to call super.shutdownComponent.
     */
    protected void onShutdown() {

    }

    /**
     * final so subclasses hook in through onStartup; the context is stored first so onStartup can
     * already use it.
     */
    public final void startupComponent(VisionClientContext context) {
        this.context = context;

        try {
            onStartup();
        } catch (Exception ex) {
            Logger.getLogger(getClass()).error("Error starting up \"" + getName() + "\"", ex);
        }

        firePropertyChange("componentRunning", false, true);

    }

    public final void shutdownComponent() {
        try {
            // onShutdown runs while the context is still set; it is cleared only after listeners
            // hear that the component stopped.
            onShutdown();
        } catch (Exception ex) {
            Logger.getLogger(getClass()).error("Error shutting down \"" + getName() + "\"", ex);
        }

        firePropertyChange("componentRunning", true, false);
        context = null;
    }

    /**
     * Gets the context object associated with the containing Vision client.
     *
     * @return The component's context.
     */
    public VisionClientContext getAppContext() {
        return this.context;
    }

    /**
     * Enables the zoom items that fit the plot and displays the popup menu.
     *
     * @param x x coordinate
     * @param y y coordinate
     */
    protected void displayPopupMenu(int x, int y) {

        if (getPopupMenu() != null) {
            Plot plot = getChart().getPlot();
            boolean isDomainZoomable = false;
            boolean isRangeZoomable = false;
            // Plots that are not Zoomable leave both flags false, so every zoom item is disabled.
            if (plot instanceof Zoomable) {
                Zoomable z = (Zoomable) plot;
                isDomainZoomable = z.isDomainZoomable();
                isRangeZoomable = z.isRangeZoomable();
            }
            // Null checks are needed because the items exist only once a menu with zoom was built.
            if (zoomInDomainMenuItem != null) {
                zoomInDomainMenuItem.setEnabled(isDomainZoomable);
            }
            if (zoomOutDomainMenuItem != null) {
                zoomOutDomainMenuItem.setEnabled(isDomainZoomable);
            }
            if (zoomResetDomainMenuItem != null) {
                zoomResetDomainMenuItem.setEnabled(isDomainZoomable);
            }
            if (zoomInRangeMenuItem != null) {
                zoomInRangeMenuItem.setEnabled(isRangeZoomable);
            }
            if (zoomOutRangeMenuItem != null) {
                zoomOutRangeMenuItem.setEnabled(isRangeZoomable);
            }
            if (zoomResetRangeMenuItem != null) {
                zoomResetRangeMenuItem.setEnabled(isRangeZoomable);
            }

            // The "All" items need both axes zoomable; a plot that zooms only its domain gets just
            // the domain items enabled.
            if (zoomInBothMenuItem != null) {
                zoomInBothMenuItem.setEnabled(isDomainZoomable && isRangeZoomable);
            }
            if (zoomOutBothMenuItem != null) {
                zoomOutBothMenuItem.setEnabled(isDomainZoomable && isRangeZoomable);
            }
            if (zoomResetBothMenuItem != null) {
                zoomResetBothMenuItem.setEnabled(isDomainZoomable && isRangeZoomable);
            }

            getPopupMenu().show(this, x, y);
        }

    }

    public void localeChanged(Locale newLocale) {

        Border border = getBorder();
        // Only a translatable titled border is refreshed; any other border keeps its text on a
        // locale change.
        if (border instanceof TranslatableTitledBorder) {
            TranslatableTitledBorder translatableBorder = (TranslatableTitledBorder) border;
            translatableBorder.localeChanged(newLocale);
        }

    }

    protected NumberFormat getScientificNumberFormat() {
        return scientificNumberFormat;
    }

    protected boolean antialias = false;
    private NumberFormat scientificNumberFormat
            = new ScientificNumberFormat(SIG_DIGITS, THRESHOLD);
    protected boolean properties;
    protected boolean save;
    protected boolean print;
    protected boolean zoom;
    protected boolean showPopup;

}
