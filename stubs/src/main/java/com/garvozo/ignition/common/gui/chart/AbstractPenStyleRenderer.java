// Stand-in for the host platform: a small preview strip that draws a sample series with the renderer a pen would get; also a table cell renderer for pen values.
package com.garvozo.ignition.common.gui.chart;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

public abstract class AbstractPenStyleRenderer extends JComponent implements TableCellRenderer {
    protected XYPlot plot;
    private Object penValue;

    /** A preview over a zig-zag sample series of the given number of points. */
    public AbstractPenStyleRenderer(int numDatapoints) {
        XYSeries series = new XYSeries("Sample");
        for (int i = 0; i < numDatapoints; i++) {
            series.add(i, (i % 2 == 0 ? 1.0 : 3.0) + i * 0.1);
        }
        NumberAxis x = new NumberAxis();
        NumberAxis y = new NumberAxis();
        x.setVisible(false);
        y.setVisible(false);
        y.setAutoRangeIncludesZero(false);
        plot = new XYPlot(new XYSeriesCollection(series), x, y, null);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);
        plot.setOutlinePaint(null);
        plot.setInsets(new RectangleInsets(2, 2, 2, 2));
        setOpaque(false);
    }

    /** The renderer that draws the given pen. */
    protected abstract XYItemRenderer createRenderer(Object penValue);

    public void setPenObject(Object penValue) {
        this.penValue = penValue;
        plot.setRenderer(penValue == null ? null : createRenderer(penValue));
    }

    public Object getPenObject() {
        return penValue;
    }

    /** Repaints; repaint() itself is a no-op so that use as a cell renderer stays cheap. */
    public void superRepaint() {
        super.repaint();
    }

    @Override
    public void repaint() {
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (plot.getRenderer() == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        plot.draw(g2, new Rectangle2D.Double(0, 0, getWidth(), getHeight()), null, null, null);
        g2.dispose();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        setPenObject(value);
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }
}
