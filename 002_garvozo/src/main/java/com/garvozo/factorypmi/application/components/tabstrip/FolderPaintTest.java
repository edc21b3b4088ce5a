/*
 * Opens a window for trying out the folder-tab outline: a bordered panel paints the tab shape, and
 * a grid of sliders beside it sets the shape's rounding radius, top inset and slanted-side width.
 * Each slider event stores its value in the panel's fields, echoes it in a text field and
 * repaints. The next paintComponent then rebuilds the whole path from those current values. The
 * corner construction follows FolderStyleTabRenderer's horizontal drawing, which uses fixed 0.15
 * and 3 where this window uses slider values.
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FolderPaintTest extends JFrame {
    
    private TestPanel testPanel;

    /**
     * Building the frame is enough to show it, because the constructor ends with setVisible(true).
     */
    public static void main(String[] args) {
        
        new FolderPaintTest();
    }
    
    public FolderPaintTest() {
    
        setSize(600, 400);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        testPanel = new TestPanel();
        ControlPanel controlPanel = new ControlPanel();
        
        // FlowLayout keeps the test panel at its preferred 100 by 40 size rather than stretching
        // it, so the shape is drawn at tab scale.
        setLayout(new FlowLayout());
        
        add(testPanel);
        add(controlPanel);
        
        setVisible(true);
    }
    
    /**
     * Listens to its own three sliders and maps each one to one TestPanel setter. The text fields
     * only display values; nothing reads them back.
     */
    private class ControlPanel extends JPanel implements ChangeListener {
     
        /**
         * The initial value 10 matches TestPanel's default roundingRadius, so the field and the
         * drawing agree before any slider moves.
         */
        private JSlider radiusSlider = new JSlider(0, 90, 10);
        private JSlider distanceSlider;
        private JSlider spaceSlider;
        
        private JTextField radiusField;
        private JTextField distanceField;
        private JTextField spaceField;
        
        public ControlPanel() {
            
            radiusSlider.addChangeListener(this);
            
            distanceSlider = new JSlider(0, 15, 5);
            distanceSlider.addChangeListener(this);
            
            // The 0 to 100 range is a whole-number percentage, divided by 100 in stateChanged. The
            // start value 10 gives 0.1, TestPanel's default.
            spaceSlider = new JSlider(0, 100, 10);
            spaceSlider.addChangeListener(this);
            
            radiusField = new JTextField();
            radiusField.setText(String.valueOf(radiusSlider.getValue()));
            
            distanceField = new JTextField(String.valueOf(distanceSlider.getValue()));
            distanceField.setText(String.valueOf(distanceSlider.getValue()));
            
            spaceField = new JTextField(String.valueOf(spaceSlider.getValue()));
            spaceField.setText(String.valueOf(spaceSlider.getValue()));
            
            setLayout(new GridLayout(3, 2));
            
            add(radiusSlider);
            add(radiusField);
            
            add(distanceSlider);
            add(distanceField);
            
            add(spaceSlider);
            add(spaceField);
        }
        
        /**
         * Called repeatedly while a slider is dragged. Only the branch whose source matches runs,
         * but the repaint always runs, so the shape tracks the slider live.
         */
        @Override
        public void stateChanged(ChangeEvent e) {

            Object source = e.getSource();
            
            if(source == radiusSlider) {
            
                testPanel.setRoundingRadius(radiusSlider.getValue());
                radiusField.setText(String.valueOf(radiusSlider.getValue()));
            }
            
            if(source == distanceSlider) {
                
                testPanel.setDistanceFromTop(distanceSlider.getValue());
                distanceField.setText(String.valueOf(distanceSlider.getValue()));
            }
            
            if(source == spaceSlider) {
                
                testPanel.setTriangleSpacePercentage(spaceSlider.getValue()/100f);
                spaceField.setText(String.valueOf(spaceSlider.getValue()));
            }
                
            testPanel.repaint();
        }
    }
    
    /**
     * Holds the three shape parameters and draws the tab outline from them on every paint, caching
     * nothing between paints.
     */
    private class TestPanel extends JPanel {
     
        private float triangleSpacePercentage = 0.1f;
        private int roundingRadius = 10;
        private int distanceFromTop = 5;
        
        public TestPanel() {
            
            setPreferredSize(new Dimension(100, 40));
            setBorder(BorderFactory.createLineBorder(Color.black));
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            
            super.paintComponent(g);
            
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            // This is the horizontal inset of each top corner from the panel's side. At the
            // preferred width of 100 and the default 0.1, triWidth is 10.
            float triWidth = getWidth()*triangleSpacePercentage;
            
            g2.setColor(Color.red);
            // The bottom corners are placed at the full panel height, so the shape's base sits on
            // the panel's bottom edge.
            Point2D.Float p1 = new Point2D.Float(0, getHeight());
            Point2D.Float p4 = new Point2D.Float(getWidth(), getHeight());

            Point2D.Float firstCornerControl = new Point2D.Float(triWidth, distanceFromTop);
            Point2D.Float secondCornerControl = new Point2D.Float(getWidth()-triWidth, distanceFromTop);
            
            double theta = Math.atan(triWidth/getHeight()-distanceFromTop);
            
            // Calculate the corner offsets
            double x = roundingRadius * (Math.cos(theta));
            double y = roundingRadius * (Math.sin(theta));
            // Each curve starts a radius-length step back from its control point along the
            // direction set by theta. It ends a full radius inward along the top edge, giving a
            // rounded corner without a sharp point.
            Point2D.Float firstCornerStart = new Point2D.Float(firstCornerControl.x-(float)x, firstCornerControl.y-(float)y);
            Point2D.Float firstCornerEnd = new Point2D.Float(firstCornerControl.x+roundingRadius, firstCornerControl.y);
            
            Point2D.Float secondCornerStart = new Point2D.Float(secondCornerControl.x-roundingRadius, secondCornerControl.y);
            // Mirrors the first corner: it adds x where the first corner subtracts it, so the
            // right corner bends the same way as the left one.
            Point2D.Float secondCornerEnd = new Point2D.Float(secondCornerControl.x+(float)x, secondCornerControl.y-(float)y);

            GeneralPath path = new GeneralPath();
            path.moveTo(p1.x, p1.y);
            
            path.lineTo(firstCornerStart.x, firstCornerStart.y);
            path.quadTo(firstCornerControl.x, firstCornerControl.y, firstCornerEnd.x, firstCornerEnd.y);
            
            path.lineTo(secondCornerStart.x, secondCornerStart.y);
            path.quadTo(secondCornerControl.x, secondCornerControl.y, secondCornerEnd.x, secondCornerEnd.y);
            
            path.lineTo(p4.x, p4.y);
            
            // Closing the path joins the bottom-right point back to the bottom-left one, which
            // gives the fill its base edge.
            path.closePath();
            
            // The shape is filled first and outlined second, so the red outline stays visible over
            // the white fill.
            g2.setColor(Color.white);
            g2.fill(path);
            
            g2.setColor(Color.red);
            g2.draw(path);
        }

        public float getTriangleSpacePercentage() {
            
            return triangleSpacePercentage;
        }

        /**
         * Takes a fraction, not a percentage; the slider passes 0 to 1.
         */
        public void setTriangleSpacePercentage(float percentage) {
            
            this.triangleSpacePercentage = percentage;
        }
        
        public int getRoundingRadius() {
         
            return roundingRadius;
        }
        
        public void setRoundingRadius(int radius) {
            
            this.roundingRadius = radius;
        }

        public int getDistanceFromTop() {
            return distanceFromTop;
        }

        public void setDistanceFromTop(int distanceFromTop) {
            this.distanceFromTop = distanceFromTop;
        }
    }
}
