/*
 * Supporting pieces for a live chart: a click monitor holding a 500-slot rolling dataset, that
 * dataset as a ring buffer exposed to JFreeChart as one series, and a popup laying a chart under a
 * drag bar with a corner grip. The drag bar and grip share one handler that records the press in
 * screen coordinates, then moves or resizes the popup while dragging.
 */
package com.garvozo.factorypmi.application.components.chart.livechart;

import com.garvozo.factorypmi.application.components.chart.PMILineChartPanel;
import com.garvozo.factorypmi.application.components.chart.runtime.AutoAnnotateXYPlot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;

public class LiveChartHelper {
    public static LiveChartMonitor initLiveChart(JComponent comp) {
        return new LiveChartMonitor(comp);
    }

    public static class LiveChartMonitor extends MouseAdapter {
        JComponent comp;
        CyclicBufferDataset dataset;
        boolean showing = false;

        public LiveChartMonitor(JComponent comp) {
            comp.addMouseListener(this);
            this.comp = comp;
            dataset = new CyclicBufferDataset(500);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
            }
        }
    }

    /**
     * Fixed-size ring buffer of time/value points: next is the slot for the next write, first is
     * the oldest kept point, and items are read in order starting from first.
     */
    private static class CyclicBufferDataset extends AbstractXYDataset {
        int maxLength;
        int first, next;
        DataPoint values[];

        public CyclicBufferDataset(int size) {
            values = new DataPoint[size];
            maxLength = size;
            next = 0;
            first = 0;
        }

        public void addPoint(long time, double value, boolean notify) {
            values[next] = new DataPoint(time, value);
            next = (next + 1) % maxLength;
            // When the write index catches up with first, the oldest point is dropped by advancing
            // first, so the buffer keeps at most size minus one points; e.g. with size 500 the
            // 500th add wraps next to 0, first moves to 1, and getItemCount gives 499.
            if (next == first) {
                first = (first + 1) % maxLength;
            }
            if (notify) {
                fireDatasetChanged();
            }
        }

        @Override
        public int getSeriesCount() {
            return 1;
        }

        @Override
        public Comparable getSeriesKey(int series) {
            return "Value";
        }

        @Override
        public int getItemCount(int series) {
            // Count is the distance from first to next around the ring, e.g. maxLength 500, first
            // 490, next 5 gives 10 + 5 = 15.
            int size;
            if (next >= first) {
                size = next - first;
            } else {
                size = (maxLength - first) + next;
            }
            return size;
        }

        @Override
        public Number getX(int series, int item) {
            // Item indexes are relative to the oldest point and wrap modulo maxLength; indexes are
            // not checked against the count.
            return values[(first + item) % maxLength].time;
        }

        @Override
        public Number getY(int series, int item) {
            return values[(first + item) % maxLength].value;
        }

        private class DataPoint {
            long time;
            double value;

            public DataPoint(long time, double value) {
                this.time = time;
                this.value = value;
            }
        }
    }

    private static class Chart extends PMILineChartPanel {

        XYDataset dataset;

        AutoAnnotateXYPlot plot[];

        /**
         * Builds the single-element plot array that getPlots hands back; it returns no chart.
         */
        @Override
        protected JFreeChart createChartImpl() {
            plot = new AutoAnnotateXYPlot[1];
            plot[0] = new AutoAnnotateXYPlot(0, 1);
            return null;
        }

        @Override
        protected AutoAnnotateXYPlot[] getPlots() {
            return plot;
        }
    }

    public static class LiveChartWindow extends JPopupMenu {
        ResizerMover mover, resizer;
        Chart chart;

        /**
         * The grip is added before the mover and chart, so as the lowest-index child Swing paints
         * it on top where it overlaps the chart's corner.
         */
        public LiveChartWindow(Chart chart) {
            setPreferredSize(new Dimension(300, 200));
            setLayout(new Layout());
            resizer = new ResizerMover(false);
            mover = new ResizerMover(true);
            this.chart = chart;
            add(resizer);
            add(mover);
            add(chart);
            setBackground(Color.WHITE);
        }

        private class Layout implements LayoutManager {
            @Override
            public void addLayoutComponent(String name, Component comp) {
            }

            @Override
            public void removeLayoutComponent(Component comp) {
            }

            @Override
            public Dimension preferredLayoutSize(Container parent) {
                return new Dimension(300, 200);
            }

            @Override
            public Dimension minimumLayoutSize(Container parent) {
                return new Dimension(30, 30);
            }

            @Override
            public void layoutContainer(Container parent) {
                // Places a 10-pixel drag bar across the top, the chart in the rest of the height
                // below it, and a 10-by-10 grip in the bottom-right corner over the chart; the
                // children's preferred sizes are not used.
                int width = parent.getWidth();
                int height = parent.getHeight();
                mover.setBounds(0, 0, width, 10);
                resizer.setBounds(width - 10, height - 10, 10, 10);
                chart.setBounds(0, 10, width, height - 10);
            }
        }

        private class ResizerMover extends JComponent implements MouseListener, MouseMotionListener {
            Point startPoint;
            Dimension startSize;
            Point startLocation;
            boolean move;

            public ResizerMover(boolean move) {
                this.move = move;
                setPreferredSize(new Dimension(10, 10));
                setBackground(Color.RED);
                setBorder(new LineBorder(Color.BLACK));
                setOpaque(true);
                addMouseListener(this);
                addMouseMotionListener(this);
            }

            public void mouseClicked(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            /**
             * Positions are taken in screen coordinates because the popup itself moves during a
             * drag, which would shift any coordinates relative to this component; size and
             * on-screen location are saved as the base for the deltas.
             */
            public void mousePressed(MouseEvent e) {
                startPoint = new Point(e.getPoint());
                SwingUtilities.convertPointToScreen(startPoint, this);
                startSize = LiveChartWindow.this.getSize();
                startLocation = LiveChartWindow.this.getLocationOnScreen();
            }

            public void mouseReleased(MouseEvent e) {
                // Clearing the start point stops a later drag from acting without a fresh press.
                startPoint = null;
            }

            public void mouseDragged(MouseEvent e) {
                if (startPoint != null) {
                    Point next = new Point(e.getPoint());
                    SwingUtilities.convertPointToScreen(next, this);
                    int dX = next.x - startPoint.x;
                    int dY = next.y - startPoint.y;
                    // The mover shifts the popup by the total offset since the press, while the
                    // grip grows or shrinks it by the same offset, clamped to at least 30 each
                    // way; e.g. 300 by 200 dragged by -290, -20 becomes 30 by 180.
                    if (move) {
                        Point newLoc = new Point(startLocation.x + dX, startLocation.y + dY);
                        LiveChartWindow.this.setLocation(newLoc);
                    } else {
                        Dimension newDim = new Dimension(Math.max(startSize.width + dX, 30),
                                Math.max(startSize.height + dY, 30));
                        LiveChartWindow.this.setPopupSize(newDim);
                    }
                }
            }

            public void mouseMoved(MouseEvent e) {
            }
        }
    }

}
