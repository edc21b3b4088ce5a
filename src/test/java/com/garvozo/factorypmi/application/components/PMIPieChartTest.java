/*
 * Checks a pie chart fed from a dataset. Read by column, each row becomes a section sized by its
 * value; read by row, the column names become the sections and take the first row's values. It
 * also checks that a click on a legend entry leaves the selected section alone, and that Save As
 * in the right-click menu writes a PNG at the chart's size. Most tests work through the plot, the
 * chart's own mouse listener and its popup menu rather than a window. The exception is the save
 * dialog, which must really show and is found among the open windows.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PMIPieChartTest {

    @BeforeAll
    static void client() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }


    @Test
    void eachRowIsASectionSizedByItsValue() {
        PMIPieChart chart = new PMIPieChart();
        chart.initialize();
        chart.setData(DatasetBuilder.newBuilder().colNames("Fruit", "Count").colTypes(String.class, Integer.class)
                .addRow("Apples", 75).addRow("Pears", 25).build());

        PiePlot plot = (PiePlot) chart.getChart().getPlot();
        PieDataset ds = plot.getDataset();
        assertEquals(2, ds.getItemCount());
        assertEquals(75, ds.getValue("Apples").intValue());

        // Pixels painted in each section's exact color are counted over a 300 by 300 drawing.
        // Labels and outlines cover part of each section, so the apples share need only lie
        // between 0.7 and 0.8 rather than equal 75 / (75 + 25) = 0.75.
        Color apples = (Color) plot.getSectionPaint("Apples");
        Color pears = (Color) plot.getSectionPaint("Pears");
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        chart.getChart().draw(g, new Rectangle2D.Double(0, 0, 300, 300));
        g.dispose();
        int a = 0;
        int p = 0;
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                int rgb = img.getRGB(x, y);
                a += rgb == apples.getRGB() ? 1 : 0;
                p += rgb == pears.getRGB() ? 1 : 0;
            }
        }
        double share = (double) a / (a + p);
        assertTrue(share > 0.7 && share < 0.8, "apples take three quarters of the pie: " + share);
    }

    @Test
    void byRowTheColumnsAreTheSectionsOfTheFirstRow() {
        PMIPieChart chart = new PMIPieChart();
        // Extract order 1 reads the data by row; the other tests leave it unset and get one
        // section per row.
        chart.setExtractOrder(1);
        chart.setData(DatasetBuilder.newBuilder().colNames("Apples", "Pears").colTypes(Integer.class, Integer.class)
                .addRow(3, 1).addRow(100, 100).build());
        PieDataset ds = ((PiePlot) chart.getChart().getPlot()).getDataset();
        // Pears is the second column, so its key index is 1, and it takes its value 1 from row 0.
        // The second row of 100s is not used.
        assertEquals("Pears", ds.getKey(1));
        assertEquals(1, ds.getValue("Pears").intValue());
        assertTrue(Double.isNaN(ds.getValue("Plums").doubleValue()), "an unknown section has no value");
    }

    @Test
    void clickingTheLegendKeepsTheSelectedSection() {
        PMIPieChart chart = new PMIPieChart();
        chart.setSelectionEnabled(true);
        chart.setData(DatasetBuilder.newBuilder().colNames("Fruit", "Count")
                .colTypes(String.class, Integer.class).addRow("Apples", 75).addRow("Pears", 25).build());
        PieDataset ds = ((PiePlot) chart.getChart().getPlot()).getDataset();
        // The chart's registered click listener is taken as the first ChartMouseListener and
        // called directly with hand-built chart events, so no real mouse or window is involved.
        ChartMouseListener clicks =
                (ChartMouseListener) chart.getListeners(ChartMouseListener.class)[0];
        MouseEvent click = new MouseEvent(chart, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false);

        // A click on section 1, Pears, selects it, and the selection reads as key and value joined
        // by a semicolon.
        clicks.chartMouseClicked(new ChartMouseEvent(chart.getChart(), click,
                new PieSectionEntity(new Rectangle(10, 10), ds, 0, 1, "Pears", "", "")));
        assertEquals("Pears;25", chart.getSelectedData());
        // A legend entry carries no section, so clicking it must neither clear nor change the
        // selection.
        clicks.chartMouseClicked(new ChartMouseEvent(chart.getChart(), click,
                new LegendItemEntity(new Rectangle(10, 10))));
        assertEquals("Pears;25", chart.getSelectedData());
    }

    @Test
    void saveAsFromTheRightClickMenuWritesThePngWhereTheUserChose(@TempDir Path dir) throws Exception {
        PMIPieChart chart = new PMIPieChart();
        chart.initialize();
        chart.setSize(300, 200);
        JMenuItem saveAs = DesignerHarness.find(chart.getPopupMenu(), JMenuItem.class,
                i -> "SAVE".equals(i.getActionCommand()));
        // The click runs from another thread through invokeAndWait because Save As opens a file
        // chooser that blocks until it is closed. Clicking from the test thread would stall the
        // test before it could reach the chooser.
        CompletableFuture<Void> clicked = CompletableFuture.runAsync(() -> {
            try {
                EventQueue.invokeAndWait(saveAs::doClick);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JFileChooser[] chooser = new JFileChooser[1];
        // Polls the showing windows until one contains a JFileChooser, keeping it in the
        // one-element array so the lambda can hand it out.
        ClientHarness.await(() -> (chooser[0] = Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .map(w -> DesignerHarness.find(w, JFileChooser.class)).filter(Objects::nonNull).findFirst().orElse(null)) != null);
        File chosen = dir.resolve("pie.png").toFile();
        // The chooser is changed on the event thread. Approving the selection closes the dialog,
        // which lets the pending click return.
        EventQueue.invokeLater(() -> {
            chooser[0].setSelectedFile(chosen);
            chooser[0].approveSelection();
        });
        // Waits up to ten seconds for the click to finish, so the file is written before it is
        // read. A failure inside the click surfaces here.
        clicked.get(10, TimeUnit.SECONDS);

        BufferedImage saved = ImageIO.read(chosen);
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }
}
