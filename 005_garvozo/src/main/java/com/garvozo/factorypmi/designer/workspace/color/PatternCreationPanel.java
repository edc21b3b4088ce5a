/*
 * Provides an editable pixel grid for drawing a two-colour repeating pattern, with width and
 * height spinners, clear and fill links and a live preview. The pattern lives in a BitSet indexed
 * row-major as y * width + x, which the grid cells, the spinner listener and the paint builder all
 * read through the same field. Clicking a cell flips its bit, and resizing copies the overlapping
 * region into a new BitSet and rebuilds the grid. Each change rebuilds the PatternPaint that
 * getPaint returns and PatternPreview draws.
 */
package com.garvozo.factorypmi.designer.workspace.color;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.paints.PatternPaint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.BitSet;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PatternCreationPanel extends JPanel {

    /**
     * Preferred size of each grid cell; with the grid's 1px gap a 10x10 pattern is about 8*10 + 9
     * = 89 pixels across.
     */
    private static final Dimension PIXEL_SIZE = new Dimension(8, 8);

    /**
     * Pattern bits in row-major order: bit y * width + x is set when that cell is on. It is
     * replaced wholesale on resize, so grid cells read it through this field rather than keeping
     * their own reference.
     */
    private BitSet bitset;
    private JSpinner widthSpinner, heightSpinner;
    /**
     * Current grid size, kept in step with bitset by the constructor and the resize listener; both
     * spinners allow 1 to 100.
     */
    private int width, height;
    private PatternPanel patternPanel;
    /**
     * Rebuilt from bitset after every edit; this is what getPaint hands out and what the preview
     * fills with.
     */
    private PatternPaint paint;
    private PatternPreview preview;

    private Action clearAction = new BaseAction("fpmi.FillAndStroke.Pattern.Clear") {
        @Override
        public void actionPerformed(ActionEvent e) {
            bitset.clear();
            updatePaint();
            patternPanel.repaint();
        }
    };

    private Action fillAction = new BaseAction("fpmi.FillAndStroke.Pattern.Fill") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Sets bits 0 through width * height - 1, since the end index is exclusive; a 10x10
            // grid turns on bits 0..99 and nothing beyond.
            bitset.set(0, width * height);
            updatePaint();
            patternPanel.repaint();
        }
    };

    public PatternCreationPanel() {
        this(new BitSet(), 10, 10);
    }

    public PatternCreationPanel(PatternPaint copy) {
        this(copy.getPattern(), copy.getWidth(), copy.getHeight());
    }

    public PatternCreationPanel(BitSet bitset, int width, int height) {
        super(new MigLayout("ins 0"));

        // Copies the bits so editing here does not alter the caller's BitSet, such as the pattern
        // of the paint given to the copy constructor.
        this.bitset = (BitSet) bitset.clone();
        this.width = width;
        this.height = height;

        widthSpinner = new JSpinner(new SpinnerNumberModel(width, 1, 100, 1));
        heightSpinner = new JSpinner(new SpinnerNumberModel(height, 1, 100, 1));
        // patternPanel builds its cells from bitset, width and height, so those fields must be
        // assigned before it is created.
        patternPanel = new PatternPanel();
        paint = createPaint();
        preview = new PatternPreview();

        LinkButton clear = new LinkButton(clearAction);
        LinkButton fill = new LinkButton(fillAction);

        add(new HeaderLabel(BundleUtil.get().getString("words.width")), "");
        add(new HeaderLabel(BundleUtil.get().getString("words.height")), "wrap");
        add(widthSpinner, "gapleft 5px");
        add(heightSpinner, "gapleft 5px, wrap");

        add(new HeaderLabel("Pattern"), "wrap");
        // The grid scrolls once it would exceed 300px either way, which at about 9px per cell
        // happens past roughly 33 cells.
        add(new JScrollPane(patternPanel), "w pref:pref:300px, h pref:pref:300px, spanx 2, gapleft 5px, wrap");
        add(clear, "gapleft 5px, split");
        add(fill, "wrap");

        add(new HeaderLabel("Preview"), "wrap");
        add(preview, "gapleft 5px, spanx 2");

        // One listener serves both spinners because it reads both current values on every change.
        ChangeListener spinnerListener = new SpinnerListener();
        widthSpinner.getModel().addChangeListener(spinnerListener);
        heightSpinner.getModel().addChangeListener(spinnerListener);
    }

    /**
     * Adds a button that prints the pattern to standard output as a ':WxH' header, one row per
     * line with X for set and . for clear, then a dash line; this is the same text form
     * PatternEditor's default-pattern loader parses.
     */
    void addToTextButton() {
        JButton b = new JButton("To Text");
        b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.printf(":%dx%d\n", width, height);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int index = (y * width) + x;
                        if (bitset.get(index)) {
                            System.out.print("X");
                        } else {
                            System.out.print(".");
                        }
                    }
                    System.out.println();
                }
                System.out.println(StringUtils.repeat("-", width));
            }
        });
        add(b);
    }

    /**
     * Resizes the pattern while keeping each drawn cell that still fits at the same x,y position.
     */
    private class SpinnerListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            int newWidth = TypeUtilities.toInteger(widthSpinner.getValue());
            int newHeight = TypeUtilities.toInteger(heightSpinner.getValue());
            int oldWidth = width;
            int oldHeight = height;

            // A fresh BitSet is built because the row stride changes with width. Example: going
            // from 3 wide to 4 wide, cell (1,1) moves from old index 1*3+1=4 to new index 1*4+1=5;
            // cells outside the old size start clear and cells outside the new size are dropped.
            BitSet bs = new BitSet();
            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < newWidth; x++) {

                    if (y < oldHeight && x < oldWidth) {
                        int oldIndex = (y * oldWidth) + x;
                        int newIndex = (y * newWidth) + x;
                        bs.set(newIndex, bitset.get(oldIndex));
                    }
                }
            }

            // These fields must be updated before recreate, which reads width and height and gives
            // each new cell an index for the new stride.
            bitset = bs;
            width = newWidth;
            height = newHeight;

            // now, re-create and re-layout
            patternPanel.recreate();
            updatePaint();
        }
    }

    /**
     * White background with black foreground, the same neutral colouring PatternEditor uses for
     * its stock pattern swatches.
     */
    private PatternPaint createPaint() {
        return new PatternPaint(bitset, width, height, Color.WHITE, Color.BLACK);
    }

    private void updatePaint() {
        paint = createPaint();
        preview.repaint();
    }

    public PatternPaint getPaint() {
        return paint;
    }

    /**
     * Grid of PatternPixel cells laid out row by row, wrapping after the last column.
     */
    private class PatternPanel extends JPanel {
        PatternPanel() {
            super(new MigLayout("ins 0, gap 1"));
            recreate();
        }

        /**
         * Discards and rebuilds every cell, since each cell fixed its bit index using the width at
         * the time it was created.
         */
        void recreate() {
            removeAll();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    add(new PatternPixel(x, y), x == (width - 1) ? "wrap" : "");
                }
            }
            // The outer panel is revalidated too so the scroll pane and its neighbours pick up the
            // grid's new preferred size.
            PatternCreationPanel.this.revalidate();
            revalidate();
            repaint();
        }
    }

    /**
     * One clickable cell of the grid, tied to a single bit of the enclosing panel's bitset.
     */
    private class PatternPixel extends JComponent {
        int index;
        Rectangle rect;

        PatternPixel(int x, int y) {
            setPreferredSize(PIXEL_SIZE);

            setOpaque(true);

            // Computed once; it stays correct only until the width changes, which is why resizing
            // rebuilds all cells.
            index = (y * width) + x;

            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Toggles the cell, repaints just this cell, then rebuilds the paint so the
                    // preview follows.
                    bitset.flip(index);
                    PatternPixel.this.repaint();
                    updatePaint();
                }
            });
        }

        @Override
        public Color getBackground() {
            return bitset.get(index) ? Color.DARK_GRAY : Color.WHITE;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            rect = SwingUtilities.calculateInnerArea(this, rect);
            g.setColor(getBackground());
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
    }

    /**
     * Fills its whole area with the current paint so the pattern shows tiled, 120x120 by default.
     */
    private class PatternPreview extends JComponent {

        Rectangle rect;

        PatternPreview() {
            setPreferredSize(new Dimension(120, 120));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            rect = SwingUtilities.calculateInnerArea(this, rect);
            ((Graphics2D) g).setPaint(paint);
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
    }


    /**
     * Standalone launcher: look and feel and resource bundles are set up before the panel is
     * built, because the constructor looks up label text through BundleUtil.
     */
    public static void main(String[] args) {
        IgnitionLookAndFeel.init();
        BundleUtil.get().addCommonBundle("runtime");
        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class, "fpmi_designer");
        JFrame f = new JFrame();
        f.setSize(500, 500);
        f.setContentPane(new PatternCreationPanel());
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }
}
