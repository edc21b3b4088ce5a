/*
 * Wraps a JFreeChart XY chart in a Swing panel and lets the user switch between four mouse modes:
 * zoom, pan, mark and x-trace. Subclasses supply the chart through createChartImpl and its plots
 * through getPlots. Every rebuild goes through createChart, which is why most appearance setters
 * end by calling it. The "xAnchor" property of each plot is forwarded into the read-only
 * selectedXValue bean property through selectedXValueListener, and the listener is moved to the
 * new plots on every rebuild. Mouse handlers and setMode share the mode and panStartPoint fields,
 * and the chart anchor set by mark and x-trace is re-applied after each paint.
 */
package com.garvozo.factorypmi.application.components.chart;

import com.google.common.base.Objects;
import com.garvozo.factorypmi.application.binding.LoadingMonitor;
import com.garvozo.factorypmi.application.components.chart.runtime.AutoAnnotateXYPlot;
import com.garvozo.factorypmi.application.script.builtin.FPMIFileUtilities;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.PaintingUtils;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.plaf.FontUIResource;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.Range;

public abstract class PMILineChartPanel extends PMIChartPanel implements LoadingMonitor {
    /**
     * Shared placeholder pie chart, built once per class load. The constructor shows it until the
     * first createChart, and titleFont copies its default title font.
     */
    private static final JFreeChart EMPTY_CHART = createEmptyChart("Chart", new Color(238, 236, 232), Color.white);

    /**
     * setMode accepts only these four values and silently ignores any other number.
     */
    protected static final int MODE_ZOOM = 0;
    protected static final int MODE_PAN = 1;
    protected static final int MODE_MARK = 3;
    protected static final int MODE_XTRACE = 4;

    protected Color plotBackground = Color.white;
    protected Color gridlineColor = Color.LIGHT_GRAY;
    protected Stroke gridlineStroke = new BasicStroke(0.5f, BasicStroke.CAP_BUTT,
                                                      BasicStroke.JOIN_BEVEL, 0.0f,
                                                      new float[]{2.0f,2.0f}, 0.0f);
    /**
     * Kept in step with gridlineStroke: the default stroke above uses width 0.5 and dashes {2,2},
     * matching this string and gridlineWidth.
     */
    protected String gridlineDashPattern = "2,2";
    protected float gridlineWidth = 0.5F;
    
    protected String title = "";
    protected Font titleFont = EMPTY_CHART.getTitle().getFont();

    protected boolean legend = true;
    protected boolean tooltips = true;
    /**
     * Exposed through the LoadingMonitor getter and setter, and reported to listeners as the
     * "propertiesLoading" bean property.
     */
    protected int propertiesLoading = 0;

    /**
     * Output-only property; it is never null, because _setSelectedXValue turns null into an empty
     * string.
     */
    protected String selectedXValue = "";
    
    /**
     * When true, a pan drag moves the axes on every drag event. When false, the axes move once on
     * release, using the whole drag.
     */
    boolean realtimePan = true;
    /**
     * When true, paintComponent re-applies the mark or x-trace anchor after painting, so the
     * marked position survives repaints.
     */
    boolean stickyAnchor = true;
    protected boolean antialias = false;
    /**
     * In x-trace mode, lets plain mouse movement (no button held) move the trace anchor.
     */
    boolean xTraceTrackMouse = false;

    /**
     * Attached to every plot's "xAnchor" property in createChart and detached before each rebuild.
     * Any change to a plot's anchor becomes a "selectedXValue" property change on this panel.
     */
    protected PropertyChangeListener selectedXValueListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            _setSelectedXValue(TypeUtilities.toString(evt.getNewValue()));
        }
    };

    /**
     * Current interaction mode; it is changed only through setMode, which also reconfigures
     * zooming, the cursor and plot annotation.
     */
    protected int mode = MODE_ZOOM;

    /**
     * Builds a legend-enabled pie chart with no dataset, used only as a blank placeholder. It sets
     * the outer chart paint and the plot paint separately.
     */
    protected static JFreeChart createEmptyChart(String title, Color bg, Color plot) {
        JFreeChart chart = ChartFactory.createPieChart(title, null, true, true, false);
        chart.setBackgroundPaint(bg);
        chart.getPlot().setBackgroundPaint(plot);
        return chart;
    }

    /**
     * Starts with the shared placeholder chart, then gives it a fresh title built from this
     * panel's title, font and foreground.
     */
    public PMILineChartPanel() {
        super(EMPTY_CHART);
        getChart().setTitle(createTitle());
    }

    /**
     * May return null or an empty array; every loop over it here checks for null.
     */
    protected abstract AutoAnnotateXYPlot[] getPlots();

    /**
     * Rebuild order matters. The listener is detached from the old plots first, so they stop
     * feeding selectedXValue. The chart is then replaced and the mode re-applied, because the new
     * plots and panel flags need the current zoom and annotation settings. Finally the listener is
     * attached to the plots now returned.
     */
    public final void createChart() {
        AutoAnnotateXYPlot[] plots = getPlots();
        for(int p=0; plots != null && p < plots.length; p++) {
            plots[p].removePropertyChangeListener("xAnchor", selectedXValueListener);
        }

        JFreeChart chart = null;
        // If the subclass returns null, a placeholder chart is shown instead, built from the
        // current title and colours.
        chart = createChartImpl();
        if (chart != null) {
            // The title is always replaced here, so any title set inside createChartImpl is
            // overwritten.
            chart.setTitle(createTitle());
            chart.setBackgroundPaint(getBackground());
            setChart(chart);
        }
        else {
            chart = createEmptyChart(getTitle(), getBackground(), getPlotBackground());
            chart.setTitle(createTitle());
            setChart(chart);
        }

        // Re-applying the current mode sets the annotation mode on the freshly built plots. It
        // also resets selectedXValue to empty in zoom and pan modes.
        setMode(mode);

        // Fetched again because getPlots now reflects the chart just installed.
        plots = getPlots();
        for(int p=0; plots != null && p < plots.length; p++) {
            plots[p].addPropertyChangeListener("xAnchor", selectedXValueListener);
        }
    }

    /**
     * Returns the fully configured chart, or null to fall back to the placeholder chart.
     */
    protected abstract JFreeChart createChartImpl();

    /**
     * Printing always produces exactly one page; any pageIndex other than 0 reports NO_SUCH_PAGE.
     */
    public int print(Graphics g, PageFormat pf, int pageIndex) {
        if (pageIndex != 0) {
            return Printable.NO_SUCH_PAGE;
        }

        Graphics2D g2 = (Graphics2D) g;

        double x = pf.getImageableX();
        double y = pf.getImageableY();
        double w = pf.getImageableWidth();
        double h = pf.getImageableHeight();

        // The chart is scaled to fill the printable area and drawn with the current anchor, so a
        // mark or trace line also appears on paper.
        getChart().draw(g2, new Rectangle2D.Double(x, y, w, h), getAnchor(), null);

        return Printable.PAGE_EXISTS;
    }

    public void doSaveAs() throws IOException {
        saveAsImage();
    }

    /**
     * Exports at the panel's on-screen size minus only the left and top insets. For example, a
     * 400x300 panel with 2-pixel insets gives a 398x298 image.
     */
    public String saveAsImage() throws IOException {
        Dimension size = getSize();
        Insets insets = getInsets();
        int width = size.width - insets.left;
        int height = size.height - insets.top;

        return saveAsImage(width, height);
    }
    
    /**
     * Returns whatever FPMIFileUtilities.saveToFile returns.
     */
    public String saveAsImage(final int width, final int height) throws IOException {
        // Let the user pick a file and write the chart into it as a PNG
        return FPMIFileUtilities.saveToFile(this, "chart", "png", "PNG Files", new ClientFileUtilities.BinaryFileWritingTask() {            
            // The PNG is rendered inside the task, so rendering happens when the task runs rather
            // than before saveToFile is called.
            public void writeToFile(FileOutputStream out) throws IOException {
                out.write(getPNGBytes(width, height));
            }
        });
    }
    
    /**
     * Renders the chart off-screen at exactly width by height pixels and returns the PNG-encoded
     * bytes. The BufferedImage constructor throws IllegalArgumentException if either size is zero
     * or negative.
     */
    public byte[] getPNGBytes(int width, int height) throws IOException {
        
        // ARGB keeps per-pixel alpha, so a chart whose background paint is transparent stays
        // transparent in the PNG.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB );

        // get the image graphics context
        Graphics2D g2 = image.createGraphics(); 

        // distort stuff to fit, perverting the aspect ratio if required
        getChart().draw(g2, new Rectangle2D.Double(0, 0, width, height), getAnchor(), null);
        g2.dispose();
        
        byte[] bytes = ChartUtilities.encodeAsPNG(image);
        return bytes;
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        // Antialiasing is switched on for all chart painting through this graphics context.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        try {
            // The anchor is captured before the superclass paints, so it can be put back
            // afterwards when stickyAnchor applies.
            Point2D anchor = getAnchor();
            super.paintComponent(g);
            // Restoring applies only in mark and x-trace modes, where the anchor is the user's
            // marked position; a null anchor is left alone.
            if (stickyAnchor && (mode == MODE_MARK || mode == MODE_XTRACE) && anchor != null) {
                setAnchor(anchor);
            }
        }
        catch(Exception e) {
            // Any painting failure is caught, so the panel shows an error card instead of
            // propagating the exception to Swing.
            e.printStackTrace();

            //First, make it red
            Rectangle area = SwingUtilities.calculateInnerArea(this, null);
            g.setColor(Color.red);
            // A red fill covered by a white fill inset by 5 pixels on each side leaves a 5-pixel
            // red frame.
            g.fillRect(area.x, area.y, area.width, area.height);

            //Then, make small inner white area
            g.setColor(Color.white);
            g.fillRect(area.x + 5, area.y + 5, area.width - 10, area.height - 10);

            g.setColor(Color.black);
            Font f = g.getFont();
            g.setFont(f.deriveFont(Font.BOLD, 16));
            // Text positions are fixed offsets from the component origin. They do not depend on
            // the inner area, so text can be clipped on very small panels.
            g.drawString("Error Drawing Chart", 15, 30);
            g.setFont(f);
            if (e.getMessage() != null) {
                g.drawString(e.getMessage(), 20, 45);
            }
            g.drawString(e.getClass().getName(), 20, 65);
            if (e.getStackTrace().length > 0) {
                StackTraceElement elem = e.getStackTrace()[0];
                g.drawString("at " + elem.toString(), 45, 80);
            }
        }
    }

    /**
     * Kept so that setMode can tick the matching radio item when the mode changes outside the
     * menu; each stays null until the popup menu is built.
     */
    private JRadioButtonMenuItem zoomItem;
    private  JRadioButtonMenuItem panItem;
    private JRadioButtonMenuItem markItem;
    private JRadioButtonMenuItem xtraceItem;
    /**
     * The properties flag is not used here; the superclass is always asked for a menu without the
     * properties item.
     */
    protected JPopupMenu createPopupMenu(boolean properties, boolean save, boolean print, boolean zoom) {
        JMenu modeMenu = new JMenu(translate("fpmi.Components.Chart.Menu.Mode"));
        zoomItem = new JRadioButtonMenuItem(translate("fpmi.Components.Chart.Menu.Mode.Zoom"), mode == MODE_ZOOM);
        panItem  = new JRadioButtonMenuItem(translate("fpmi.Components.Chart.Menu.Mode.Pan"),  mode == MODE_PAN);
        markItem = new JRadioButtonMenuItem(translate("fpmi.Components.Chart.Menu.Mode.Mark"), mode == MODE_MARK);
        xtraceItem = new JRadioButtonMenuItem(translate("fpmi.Components.Chart.Menu.Mode.XTrace"), mode == MODE_XTRACE);
        // All four mode items share one ButtonGroup, so selecting one deselects the others. Each
        // item starts ticked if it matches the current mode.
        ButtonGroup bg = new ButtonGroup();
        bg.add(zoomItem);
        bg.add(panItem);


        // Listeners act only on SELECTED events. setMode's own call to setSelected(true) on an
        // item that is already selected fires no new event, so there is no recursion.
        zoomItem.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    setMode(MODE_ZOOM);
                }
            }
        });
        panItem.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    setMode(MODE_PAN);
                }
            }
        });
        markItem.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    setMode(MODE_MARK);
                }
            }
        });
        xtraceItem.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    setMode(MODE_XTRACE);
                }
            }
        });

        modeMenu.add(zoomItem);
        modeMenu.add(panItem);
        // The last two mode items are added to the group after their listeners are attached; the
        // group is complete before the menu can be shown.
        bg.add(markItem);
        bg.add(xtraceItem);
        modeMenu.add(markItem);
        modeMenu.add(xtraceItem);

        // Resets the axes by rebuilding the whole chart through resetAxes.
        JMenuItem resetItem = new JMenuItem(translate("fpmi.Components.Chart.Menu.ResetAxes"));
        resetItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                resetAxes();
            }
        });

        // Each choice goes through setPlotBackground, which rebuilds the chart.
        JMenu backgroundMenu = new JMenu(translate("fpmi.Components.Chart.Menu.BackgroundColor"));
        JMenuItem bgWhite = new JMenuItem(translate("fpmi.Components.Chart.Colors.White"));
        JMenuItem bgBlack = new JMenuItem(translate("fpmi.Components.Chart.Colors.Black"));
        bgWhite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setPlotBackground(Color.WHITE);
            }
        });
        bgBlack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setPlotBackground(Color.BLACK);
            }
        });

        backgroundMenu.add(bgBlack);
        backgroundMenu.add(bgWhite);

        // Mode menu goes first, background menu second, and reset is appended after the
        // superclass's standard items.
        JPopupMenu stdMenu = super.createPopupMenu(false, save, print, zoom);
        stdMenu.insert(modeMenu, 0);
        stdMenu.insert(backgroundMenu, 1);
        stdMenu.add(resetItem);

        return stdMenu;
    }

    /**
     * Used both by the menu item and by the restoreAutoBounds override below.
     */
    protected void resetAxes() {
        // rebuilding the chart restores the original axis ranges
        createChart();
    }

    public Color getPlotBackground() {
        return plotBackground;
    }

    /**
     * Stores the colour and rebuilds the chart. The placeholder chart in createChart uses this
     * colour directly for its plot.
     */
    public void setPlotBackground(Color color) {
        plotBackground = color;
        createChart();
    }

    /**
     * Returns the stored title passed through translateTerm, so the chart and the fallback chart
     * show the translated form.
     */
    public String getTitle() {
        return translateTerm(title);
    }

    public void setTitle(String string) {
        title = string;
        getChart().setTitle(createTitle());
    }

    public boolean isLegend() {
        return legend;
    }

    public boolean isTooltips() {
        return tooltips;
    }

    public void setLegend(boolean b) {
        legend = b;
        createChart();
    }

    /**
     * Unlike setLegend, this only stores the flag and does not rebuild the chart.
     */
    public void setTooltips(boolean b) {
        tooltips = b;
    }

    /**
     * Reports opaque only when the background colour is fully opaque (alpha 255). A translucent or
     * null background makes Swing paint whatever lies behind the panel.
     */
    public boolean isOpaque() {
        return super.isOpaque() && getBackground() != null && getBackground().getAlpha() >= 255;
    }

    public int getPropertiesLoading() {
        return propertiesLoading;
    }

    /**
     * Component.firePropertyChange for ints notifies listeners only when the value actually
     * changes.
     */
    public void setPropertiesLoading(int loading) {
        int old = propertiesLoading;
        propertiesLoading = loading;
        firePropertyChange("propertiesLoading", old, propertiesLoading);
    }

    /**
     * The chart's outer paint is kept equal to the panel background. The null check covers calls
     * made while the superclass is still being constructed.
     */
    public void setBackground(Color bg) {
        super.setBackground(bg);

        JFreeChart chart = getChart();
        if (chart != null) {
            chart.setBackgroundPaint(bg);
        }
    }

    /**
     * FontUIResource fonts come from look-and-feel defaults, so only fonts set explicitly by the
     * caller replace the chart title font.
     */
    public void setFont(Font font) {
        super.setFont(font);

        if(!(font instanceof FontUIResource)) {
            setTitleFont(font);
        }
    }

    /**
     * Rebuilds only the title object rather than the whole chart. It tolerates a missing chart
     * during construction.
     */
    public void setTitleFont(Font font) {
        titleFont = font;
        if (getChart() != null) {
            getChart().setTitle(createTitle());
        }
    }

    public Font getTitleFont() {
        return titleFont;
    }

    /**
     * The title text colour comes from the foreground, so the title is recreated whenever the
     * foreground changes.
     */
    public void setForeground(Color fg) {
        super.setForeground(fg);

        JFreeChart chart = getChart();
        if(chart != null) {
            chart.setTitle(createTitle());
        }
    }

    /**
     * Combines the translated title, titleFont and the current foreground; position, alignment and
     * padding are left at JFreeChart's defaults.
     */
    protected TextTitle createTitle() {
        return new TextTitle(getTitle(), getTitleFont(), getForeground(),
                             Title.DEFAULT_POSITION, Title.DEFAULT_HORIZONTAL_ALIGNMENT,
                             Title.DEFAULT_VERTICAL_ALIGNMENT, Title.DEFAULT_PADDING);
    }

    /**
     * Unknown values fail the outer check and leave the mode and all settings unchanged. The
     * switch then configures mouse zooming, the cursor, the plots' annotation mode and the menu
     * tick.
     */
    public void setMode(int newMode) {
        if (newMode == MODE_ZOOM || newMode == MODE_PAN || newMode == MODE_MARK || newMode == MODE_XTRACE) {
            mode = newMode;

            switch(newMode) {
                case MODE_ZOOM:
                    setMouseZoomable(true, false);
                    setDomainZoomable(true);
                    setRangeZoomable(true);
                    setCursor(Cursor.getDefaultCursor());
                    setAutoAnnotationMode(1);
                    // Zoom and pan have no marked position, so selectedXValue is cleared. Mark and
                    // x-trace leave it as it is.
                    _setSelectedXValue("");
                    if(zoomItem != null) {
                        zoomItem.setSelected(true);
                    }
                    break;
                case MODE_PAN:
                    setMouseZoomable(false);
                    setDomainZoomable(false);
                    setRangeZoomable(false);
                    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    setAutoAnnotationMode(1);
                    _setSelectedXValue("");
                    if(panItem != null) panItem.setSelected(true);
                    break;
                case MODE_MARK:
                case MODE_XTRACE:
                    setMouseZoomable(false);
                    setDomainZoomable(false);
                    setRangeZoomable(false);
                    setCursor(Cursor.getDefaultCursor());
                    // Annotation mode 0 is used for mark, 2 for x-trace, and 1 for both zoom and
                    // pan.
                    setAutoAnnotationMode(newMode == MODE_MARK? 0: 2);
                    if (newMode == MODE_MARK && markItem != null) {
                        markItem.setSelected(true);
                    } else if (newMode == MODE_XTRACE && xtraceItem != null){
                        xtraceItem.setSelected(true);
                    }
                    break;
                default:
                    throw new RuntimeException("Unknown chart mode " + newMode);
            }
        }
    }

    /**
     * Applies one annotation mode to every plot returned by getPlots. Null entries in the array
     * fail the instanceof test and are skipped.
     */
    protected void setAutoAnnotationMode(int mode) {
        AutoAnnotateXYPlot[] plots = getPlots();

        if (plots != null) {
            for (int i = 0; i < plots.length; i++) {
                Plot plot = plots[i];

                if (plot instanceof AutoAnnotateXYPlot) {
                    ((AutoAnnotateXYPlot) plot).setAnnotationMode(mode);
                }
            }
        }
    }

    /**
     * Screen point where the current pan drag started; null means no pan is in progress.
     */
    protected Point2D panStartPoint;
    protected Line2D panLine;
    protected final Stroke panLineStroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * In pan mode a non-popup press only records the start point and is not passed to the
     * superclass, so no zoom rectangle begins.
     */
    public void mousePressed(MouseEvent event) {
        if (mode == MODE_PAN && !event.isPopupTrigger()) {
            try {
                Rectangle2D dataArea = getScreenDataArea();
                Point2D point = event.getPoint();
                
                // Presses outside the plot's data area do not start a pan.
                if (dataArea.contains(point)) {
                    panStartPoint = point;
                }
            }
            catch(Exception e) {
                Logger.getLogger(getClass()).error("Error handling PAN mousePressed.", e);
            }
        }
        else {
            super.mousePressed(event);
        }
        
        // In x-trace mode a press also moves the trace to the press point, in addition to the
        // handling above.
        if (mode == MODE_XTRACE) {
            redrawAtEventPoint(event);
        }
    }

    /**
     * Converts the pointer from component pixels to unscaled chart coordinates. For example, x 105
     * with a left inset of 5 and a scale of 2 gives 50; the result is truncated to an int.
     */
    public void mouseMoved(MouseEvent event) {
    	if (mode == MODE_XTRACE && xTraceTrackMouse) {
    		Insets insets = getInsets();
            int x = (int) ((event.getX() - insets.left) / getScaleX());
            int y = (int) ((event.getY() - insets.top) / getScaleY());

            setAnchor(new Point2D.Double(x, y));
            getChart().setNotify(true);
    	}
    	super.mouseMoved(event);
    }

    /**
     * Ends a pan. With realtimePan the axes already moved during the drag. Otherwise the whole
     * drag is applied now as one shift of every axis.
     */
    public void mouseReleased(MouseEvent event) {
        if (mode == MODE_PAN && !event.isPopupTrigger()) {
            if (mode == MODE_PAN && panStartPoint != null) {
                // Clearing the start point ends the pan, so later drags do nothing until the next
                // press inside the data area.
                if (realtimePan) {
                    // the axes were already moved while dragging
                    panStartPoint = null;
                }
                else {
                    //get screen data area
                    Rectangle2D scaledDataArea = getScreenDataArea();

                    //ensure that panStartPoint is in scaledDataArea
                    panStartPoint = getPointInRectangle(panStartPoint.getX(), panStartPoint.getY(), scaledDataArea);
                    //get the end bound of the pan path
                    Point2D panEndPoint = getPointInRectangle(event.getX(), event.getY(), scaledDataArea);

                    //update the x-axis
                    Plot plot = getChart().getPlot();
                    if (plot instanceof XYPlot) {
                        XYPlot xyPlot = (XYPlot)plot;
                        ValueAxis xAxis = xyPlot.getDomainAxis();
                        if (xAxis != null) {
                            double translatedStartPoint = xAxis.java2DToValue((float) panStartPoint.getX(), scaledDataArea, xyPlot.getDomainAxisEdge());
                            double translatedEndPoint = xAxis.java2DToValue((float) panEndPoint.getX(), scaledDataArea, xyPlot.getDomainAxisEdge());
                            // The shift is start value minus end value, so the data follows the
                            // pointer. For example, dragging from value 10 to value 15 gives dX =
                            // -5, and an axis showing 0..100 becomes -5..95.
                            double dX = translatedStartPoint - translatedEndPoint;

                            //Compute new domain bounds
                            double oldMin = xAxis.getLowerBound();
                            double newMin = oldMin + dX;
                            double oldMax = xAxis.getUpperBound();
                            double newMax = oldMax + dX;

                            //if the new bounds are valid
                            if(newMin >= xyPlot.getDataRange(xAxis).getLowerBound() &&
                                newMax <= xyPlot.getDataRange(xAxis).getUpperBound()) {
                                // The shift is applied only if the whole new window stays inside
                                // the data range; otherwise this axis keeps its bounds.
                                xAxis.setLowerBound(newMin);
                                xAxis.setUpperBound(newMax);
                            }
                        }
                    }

                    //Update axes
                    if(plot instanceof XYPlot) {
                        XYPlot xyPlot = (XYPlot)plot;
                        for (int axisIndex = 0; axisIndex < xyPlot.getRangeAxisCount(); axisIndex++) {
                            ValueAxis yAxis = xyPlot.getRangeAxis(axisIndex);
                            if (yAxis != null) {
                                double translatedStartPoint = yAxis.java2DToValue((float) panStartPoint.getY(), scaledDataArea, xyPlot.getRangeAxisEdge(axisIndex));
                                double translatedEndPoint = yAxis.java2DToValue((float) panEndPoint.getY(), scaledDataArea, xyPlot.getRangeAxisEdge(axisIndex));
                                // The same start-minus-end rule applies to each range axis, using
                                // that axis's own edge and mapping, so axes with different scales
                                // shift by different amounts.
                                double dY = translatedStartPoint - translatedEndPoint;


                                //Compute bounds
                                double oldMin = yAxis.getLowerBound();
                                double newMin = oldMin + dY;
                                double oldMax = yAxis.getUpperBound();
                                double newMax = oldMax + dY;

                                //If bounds OK
                                if(newMin >= xyPlot.getDataRange(yAxis).getLowerBound() &&
                                   newMax <= xyPlot.getDataRange(yAxis).getUpperBound()) {

                                    //Update bounds
                                    yAxis.setLowerBound(newMin);
                                    yAxis.setUpperBound(newMax);
                                }
                            }
                        }
                    }

                    // The pan ends here even if some axes were left unmoved because their new
                    // window fell outside the data range.
                    panStartPoint = null;
                }
            }            
        }
        else {
            super.mouseReleased(event);
        }
    }

    public void mouseDragged(MouseEvent event) {
        // Zoom mode and popup triggers go to the superclass's default drag handling, such as
        // drawing a zoom rectangle.
        if (!(mode == MODE_PAN ||
              mode == MODE_MARK ||
              mode == MODE_XTRACE) ||
            event.isPopupTrigger()) {
            super.mouseDragged(event);
        }
        else if (mode == MODE_PAN && panStartPoint != null) {
            // The hand cursor stays after the drag ends; it is reset on the next setMode call.
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Without realtimePan nothing moves while dragging; mouseReleased applies the whole
            // drag.
            if (realtimePan) {
                //get screen data area
                Rectangle2D scaledDataArea = getScreenDataArea();

                //ensure that panStartPoint is in scaledDataArea
                panStartPoint = getPointInRectangle(panStartPoint.getX(), panStartPoint.getY(), scaledDataArea);
                //get the end bound of the pan path
                Point2D panEndPoint = getPointInRectangle(event.getX(), event.getY(), scaledDataArea);

                //update the x-axis
                Plot plot = getChart().getPlot();
                if (plot instanceof XYPlot) {
                    XYPlot xyPlot = (XYPlot)plot;
                    ValueAxis xAxis = xyPlot.getDomainAxis();
                    if (xAxis != null) {
                        double translatedStartPoint = xAxis.java2DToValue((float) panStartPoint.getX(), scaledDataArea, xyPlot.getDomainAxisEdge());
                        double translatedEndPoint = xAxis.java2DToValue((float) panEndPoint.getX(), scaledDataArea, xyPlot.getDomainAxisEdge());
                        double dX = translatedStartPoint - translatedEndPoint;

                        //Compute bounds
                        double oldMin = xAxis.getLowerBound();
                        double newMin = oldMin + dX;
                        double oldMax = xAxis.getUpperBound();
                        double newMax = oldMax + dX;

                        //If bounds OK
                        Range range = xyPlot.getDataRange(xAxis);
                        // Subclasses can turn off respectDomainRangeOnPan to let the domain axis
                        // pan past the data. Otherwise a null data range blocks the move.
                        if (!respectDomainRangeOnPan() || (range != null && newMin >= range.getLowerBound() && newMax <= range.getUpperBound())) {
                            //Update bounds
                            xAxis.setLowerBound(newMin);
                            xAxis.setUpperBound(newMax);
                        }
                    }
                }

                //Update axes
                if(plot instanceof XYPlot) {
                    XYPlot xyPlot = (XYPlot)plot;
                    for (int axisIndex = 0; axisIndex < xyPlot.getRangeAxisCount(); axisIndex++) {
                        ValueAxis yAxis = xyPlot.getRangeAxis(axisIndex);
                        if (yAxis != null) {
                            double translatedStartPoint = yAxis.java2DToValue((float) panStartPoint.getY(), scaledDataArea, xyPlot.getRangeAxisEdge(axisIndex));
                            double translatedEndPoint = yAxis.java2DToValue((float) panEndPoint.getY(), scaledDataArea, xyPlot.getRangeAxisEdge(axisIndex));
                            double dY = translatedStartPoint - translatedEndPoint;

                            //Compute bounds
                            double oldMin = yAxis.getLowerBound();
                            double newMin = oldMin + dY;
                            double oldMax = yAxis.getUpperBound();
                            double newMax = oldMax + dY;

                            //If bounds OK
                            Range range = xyPlot.getDataRange(yAxis);
                            // Range axes are always limited to their data range and are checked
                            // one by one, so some axes may move while others stay put.
                            if (range != null && newMin >= range.getLowerBound() && newMax <= range.getUpperBound()) {
                                //Update bounds
                                yAxis.setLowerBound(newMin);
                                yAxis.setUpperBound(newMax);
                            }
                        }
                    }
                }

                // Moving the start to the current point makes each drag event apply only the
                // movement since the previous event.
                panStartPoint = panEndPoint;
            }
        }
        else if (mode == MODE_MARK || mode == MODE_XTRACE) {
            redrawAtEventPoint(event);
        }
    }

    /**
     * Moves the chart anchor to the event point, converted the same way as in mouseMoved. It then
     * re-enables chart notification, which fires a chart change event so the chart redraws at the
     * new anchor.
     */
    protected void redrawAtEventPoint(MouseEvent event) {
        Insets insets = getInsets();
        int x = (int) ((event.getX() - insets.left) / getScaleX());
        int y = (int) ((event.getY() - insets.top) / getScaleY());

        setAnchor(new Point2D.Double(x, y));
        getChart().setNotify(true);
    }

    /**
     * Default keeps domain panning inside the data range; subclasses override it to return false
     * to allow panning beyond the data.
     */
    protected boolean respectDomainRangeOnPan() {
        return true;
    }

    /**
     * The anchor is stored in chart coordinates for the old size, so it is cleared on an actual
     * resize. Setting the same bounds again is ignored and keeps the anchor.
     */
    public void setBounds(Rectangle bounds) {
        if(!Objects.equal(bounds, getBounds())) {
            setAnchor(null);
            super.setBounds(bounds);
        }
    }

    /**
     * "ZOOM_RESET_BOTH" calls the superclass's auto-bounds restore directly, which skips the chart
     * rebuild that this class's restoreAutoBounds performs.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals("ZOOM_RESET_BOTH")) {
            super.restoreAutoBounds();
        }
        else {
            super.actionPerformed(event);
        }
    }

    /**
     * Resetting auto bounds here rebuilds the chart through resetAxes rather than only rescaling
     * the axes.
     */
    public void restoreAutoBounds() {
        resetAxes();
    }

    /**
     * Clamps each coordinate into the rectangle. For example, (-10, 50) in a 0..200 by 0..100 area
     * becomes (0, 50); points already inside are unchanged.
     */
    public static Point2D getPointInRectangle(double x, double y, Rectangle2D area) {
        x = Math.max(area.getMinX(), Math.min(x, area.getMaxX()));
        y = Math.max(area.getMinY(), Math.min(y, area.getMaxY()));
        return new Point2D.Double(x, y);
    }

    public boolean getXTraceTrackMouse() {
    	return xTraceTrackMouse;
    }
    
    public void setXTraceTrackMouse(boolean value) {
    	xTraceTrackMouse = value;
    }
    
    public Color getGridlineColor() {
        return gridlineColor;
    }
    /**
     * Stores the colour and rebuilds the chart.
     */
    public void setGridlineColor(Color gridlineColor) {
        this.gridlineColor = gridlineColor;
        createChart();
    }

    public String getGridlineDashPattern() {
        return gridlineDashPattern;
    }
    /**
     * The pattern string, the stroke and the chart rebuild all change only after the string
     * parses.
     */
    public void setGridlineDashPattern(String gridlineDashPattern) {
        try {
            float[] dashes = PaintingUtils.parseDashPattern(gridlineDashPattern);
            this.gridlineDashPattern = gridlineDashPattern;
            gridlineStroke = new BasicStroke(gridlineWidth, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL, 0.0f,
                        dashes, 0.0f);            
            createChart();
        }
        catch (NumberFormatException ex) {
            // A pattern that fails to parse shows an error dialog and leaves the previous pattern
            // and stroke in place.
            ErrorUtil.showError(ex.getMessage());
        }
    }

    public float getGridlineWidth() {
        return gridlineWidth;
    }

    /**
     * Rebuilds the stroke from the stored pattern string, which setGridlineDashPattern above
     * stores only after parsing it, and then rebuilds the chart.
     */
    public void setGridlineWidth(float gridlineWidth) {
        this.gridlineWidth = gridlineWidth;

        gridlineStroke = new BasicStroke(gridlineWidth, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_BEVEL, 0.0f,
                    PaintingUtils.parseDashPattern(gridlineDashPattern), 0.0f);

        createChart();
    }

    /**
     * Returns the stroke derived from gridlineWidth and gridlineDashPattern.
     */
    public Stroke getGridlineStroke() {
        return gridlineStroke;
    }

    public String getSelectedXValue() {
        return selectedXValue;
    }

    /**
     * Public setter that does nothing; selectedXValue changes only through the plots' "xAnchor"
     * events and setMode.
     */
    public void setSelectedXValue(String domainAnchor) {
        // Nothing to do
    }

    /**
     * Updates the value and fires "selectedXValue"; Component.firePropertyChange notifies
     * listeners only when the old and new strings differ.
     */
    protected void _setSelectedXValue(String domainAnchor) {
        if (domainAnchor == null)
            domainAnchor = "";
        
        String old = selectedXValue;
        selectedXValue = domainAnchor;
        firePropertyChange("selectedXValue", old, domainAnchor);
    }
}
