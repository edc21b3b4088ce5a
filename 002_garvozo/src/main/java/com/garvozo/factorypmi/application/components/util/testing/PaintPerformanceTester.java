/*
 * Measures painting speed. A panel is filled with rows × cols components from an Instantiator.
 * After the first paint, each paint of the panel runs the normal paint iter times and calls
 * Toolkit.sync after each pass. It then prints the total time and the average milliseconds per
 * component per pass. The Redraw button triggers a new timed run.
 */
package com.garvozo.factorypmi.application.components.util.testing;

import com.garvozo.factorypmi.application.components.PMIRectangle;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PaintPerformanceTester extends JFrame {

    public static void main(String[] args) {
        // Example run: 13 × 7 = 91 filled gradient rectangles, painted 250 times per redraw.
        new PaintPerformanceTester(new Instantiator() {
            @Override
            public JComponent create() {
                PMIRectangle rect = new PMIRectangle();
                rect.setDrawFill(true);
                rect.setGradientType(1);
                return rect;
            }
        }, 13, 7, 250);
    }

    public PaintPerformanceTester(Instantiator instantiator, final int rows, final int cols, final int iterations) {
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        final int iter = iterations;

        // GridLayout takes rows then columns, so this grid has cols rows of rows cells; the
        // component count is rows × cols either way.
        final JPanel p = new JPanel(new GridLayout(cols, rows, 5, 5)) {

            boolean first = true;

            public void paint(Graphics g) {
                // The first paint, when the window is shown, is untimed and runs once.
                if (first) {
                    super.paint(g);
                    first = false;
                } else {
                    long start = System.currentTimeMillis();

                    for (int i = 0; i < iter; i++) {
                        super.paint(g);
                        // Pushes queued drawing out on each pass, so the timed loop includes it.
                        Toolkit.getDefaultToolkit().sync();
                    }

                    long time = System.currentTimeMillis() - start;

                    System.out.printf("Painted %d comps %d times: %dms\n", rows * cols, iter, time);
                    // Example: 91 components × 250 passes = 22750 paints; 4550 ms total prints
                    // 0.20 each.
                    System.out.printf("  (%.2f ea.)\n", (double) time / (rows * cols * iter));
                }
            }
        };

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                p.add(instantiator.create());
            }
        }

        JButton redraw = new JButton("Redraw x" + iter);
        redraw.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The repaint leads to a timed paint, since the first paint has already happened.
                p.repaint();
            }
        });

        getContentPane().add(p, BorderLayout.CENTER);
        getContentPane().add(redraw, BorderLayout.SOUTH);

        setSize(800, 600);
        setVisible(true);
    }


    /**
     * Called once per grid cell, so each call must return a new component.
     */
    public interface Instantiator {

        public JComponent create();
    }
}
