/*
 * Shows a ring-shaped progress overlay while a TrackableByteArrayInputStream is read. setTotal
 * swaps the window's glass pane for a transparent panel with a wait cursor and a 75-pixel
 * indicator near its top-right corner. setCurrent updates the lit fraction, and closed restores
 * the earlier glass pane. Each callback acts only on the event dispatch thread and does nothing on
 * others. setTotal has to come first, since it creates the indicator and saves the pane that
 * closed puts back.
 */
package com.garvozo.factorypmi.application.model;

import com.garvozo.ignition.client.util.TrackableByteArrayInputStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

class ProgressDisplayTracker implements TrackableByteArrayInputStream.Tracker {

    /**
     * The indicator is SIZE pixels square, placed GAP pixels from the glass pane's top and right
     * edges.
     */
    private static final int SIZE = 75;
    private static final int GAP = 5;

    JPanel progressGlassPane;
    ProgressIndicator indicator;
    Component origGlassPane;
    RootPaneContainer rpc;

    int total;

    ProgressDisplayTracker(RootPaneContainer rpc) {
        this.rpc = rpc;
    }


    private void initGlassPane() {
        // Built once and reused by later reads; the null layout lets the indicator keep the size
        // and location set by hand.
        if (progressGlassPane == null) {
            //make it!
            progressGlassPane = new JPanel(null); //no layout
            progressGlassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            //make our progress indicator and give it to the panel
            indicator = new ProgressIndicator();
            indicator.setSize(SIZE,SIZE);
            progressGlassPane.add(indicator);
            progressGlassPane.setOpaque(false);
        }
    }

    public void setTotal(int value) {
        if (EventQueue.isDispatchThread()) {
            //make sure we're initted

            initGlassPane();

            // Stored as the divisor for setCurrent.
            total = value;
            //store the old glass pane
            origGlassPane = rpc.getRootPane().getGlassPane();

            //show the glass pane
            rpc.getRootPane().setGlassPane(progressGlassPane);
            //lay out the root pane so the glass pane gets its current size
            rpc.getRootPane().doLayout();
            // The layout pass above gives the glass pane its width, so a pane 800 wide puts the
            // indicator at x 720, y 5.
            progressGlassPane.setVisible(true);


            //start us at the right place in the right state
            indicator.setLocation(progressGlassPane.getWidth() - (SIZE+GAP), GAP);
            indicator.setProgress(0f);
        }
    }

    public void setCurrent(int c) {
        // For example, 30 of 120 gives 0.25, so 3 of the 12 segments light. Float division means a
        // total of zero throws nothing: a positive c lights every segment and a c of zero lights
        // none.
        if (EventQueue.isDispatchThread()) {
            //set the indicator
            indicator.setProgress(((float)c)/total);
        }
    }

    public void closed() {
        if (EventQueue.isDispatchThread()) {
            //put back the old glass pane
            rpc.getRootPane().setGlassPane(origGlassPane);
            // Hides the restored pane, and clearing the reference releases it until the next
            // setTotal.
            origGlassPane.setVisible(false);
            origGlassPane = null;
        }
    }

	/**
	 * Draws 12 ring segments around its centre, starting at the top and turning clockwise, and
	 * colours the first progress times 12 of them dark.
	 */
	private class ProgressIndicator extends JComponent {
		Color offColor = new Color(164, 168, 171);
		Color onColor  = new Color(85, 94, 97);
		float progress = 0f;
		Rectangle rect;

		ProgressIndicator() {
			setOpaque(false);
		}

		public void setProgress(float prog) {
			progress = prog;
			// Paints synchronously instead of queuing a repaint, so each value shows while the
			// dispatch thread is still busy with the read.
			paintImmediately(0,0,getWidth(),getHeight());
		}


		/**
		 * Cached segment shape, rebuilt only when the inner area's size differs from lastW and
		 * lastH.
		 */
		Shape basicShape = null;
		int lastW = -1;
		int lastH = -1;
		/**
		 * Makes one segment centred on the origin: the ring between radii of 45% and 32% of the
		 * size, cut to the wedge from 77 to 103 degrees. The wedge points straight up and fills 26
		 * of each segment's 30 degrees, leaving the gaps.
		 */
		private void calcShapes() {
			//outer circle
			Area circ = new Area(new Ellipse2D.Float(-rect.width*.45f, -rect.height*.45f, rect.width*.9f, rect.height*.9f));
			//subtract the inner circle
			circ.subtract(new Area(new Ellipse2D.Float(-rect.width*.32f, -rect.height*.32f, rect.width*.64f, rect.height*.64f)));
			//fit an arc around it....
			Shape arc = new Arc2D.Float(-rect.width*.45f, -rect.height*.45f, rect.width*.9f, rect.height*.9f, 77, 26, Arc2D.PIE);
			//intersect that with the circle
			circ.intersect(new Area(arc));

			basicShape = circ;
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D)graphics;

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            AffineTransform origTx = g.getTransform(); //store the original transform
			// Reuses rect, and the inner area excludes any border, so the ring fits inside it.
			rect = SwingUtilities.calculateInnerArea(this, rect);

			if (basicShape == null ||
				rect.width != lastW || rect.height != lastH) {
				calcShapes();
				lastW = rect.width;
				lastH = rect.height;
			}

			// Moves the origin to the centre so each rotate below turns about it; 12 turns of 30
			// degrees make a full circle.
			g.translate(rect.x + rect.width/2., rect.y + rect.height/2.0);
			double theta = Math.toRadians(30);

			// For example, progress 0.5 gives 6, so segments 0 to 5 take onColor.
			float modProg = progress * 12; //what range we got
			int count;

			// A white copy is drawn first, offset one pixel, as a light edge under the coloured
			// pass.
			g.setColor(Color.WHITE);
			g.translate(1,1);
			count = 0;
			do {
				g.fill(basicShape);
				g.rotate(theta);
			} while (++count < 12);

			g.translate(-1,-1);
			count = 0;
			do {
				if (count < modProg)
					g.setColor(onColor);
				else
					g.setColor(offColor);

				g.fill(basicShape);
				g.rotate(theta);
			} while (++count < 12);

            // Restores the transform left changed by the 24 rotations and the translations.
            g.setTransform(origTx);
		}
	}
}
