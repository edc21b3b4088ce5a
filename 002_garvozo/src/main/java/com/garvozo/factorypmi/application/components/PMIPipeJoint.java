/*
 * Paints a pipe fitting with up to four outlets, one per side, inside the largest square that fits
 * the component. The square is split into a grid five pipe-widths across. The four side flags
 * decide how many outlets drawBuffer counts and which set of shapes it builds: a cross, a tee, a
 * straight run or an elbow. Each case fills an Area body with a gradient built from centreline
 * paths, then strokes an outline path in the outline colour. The colour and side setters call
 * repaintAndInvalidateBuffer so the next drawBuffer call sees the new state.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.ShapeGradientPaint;
import com.garvozo.vision.api.client.components.model.AbstractVisionBufferedComponent;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A pipe joint drawn to look three dimensional.
 */
@PropertyAmendments(
		removals = @PropRemoved("antialias"),
		renames = {}
)
public class PMIPipeJoint extends AbstractVisionBufferedComponent {
    // The fill gradient uses mainColor and secondaryColor through ShapeGradientPaint, and
    // outlineColor strokes the edges. The defaults are non-null and the setters ignore null, so
    // these fields are never null.
    protected Color mainColor = Color.lightGray;
    protected Color secondaryColor = Color.darkGray;
    protected Color outlineColor = Color.black;

    // Which sides have an outlet. All four start true, so a new joint draws as a cross. drawBuffer
    // reads them through the outlet count and the branch tests only.
    protected boolean top = true;
    protected boolean right = true;
    protected boolean bottom = true;
    protected boolean left = true;
    protected boolean antialias = true;

    // At the 50x50 preferred size, drawBuffer gets pipeWidth 10, so the pipe is 9 pixels wide
    // between its edge lines.
    public PMIPipeJoint() {
        /* attempt to give a reasonable default size, try to look good at this size */
        setPreferredSize(new Dimension(50, 50));
        // drawBuffer paints only the pipe body and edges, so the inner corners and any margin left
        // by centring stay unpainted.
        setOpaque(false);
        
        putClientProperty("FPMILayout.disableFontScale", true);
    }

    // Builds every candidate shape in a local square of side 5*pipeWidth, then picks and combines
    // some of them by outlet count. Fill comes first, then the outline on top.
    @Override
    protected void drawBuffer(Graphics2D g2, int width, int height) {

        /* find our maximum square */
        int pipeWidth = (width < height) ? width : height;
        // Integer division drops any remainder. For a 53x43 component, the smaller side 43 gives
        // pipeWidth 8 and a 40-pixel square. The 3 spare pixels are split by the translate below.
        pipeWidth /= 5;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        /* translate out image to get area centered in component */
        int size = pipeWidth * 5;
        // For 53x43 this shifts by (6, 1). Every later coordinate is relative to the square's
        // top-left corner.
        g2.translate((width - size) / 2, (height - size) / 2);

        int outletCount = 0;
        // number of connected outlets; a single outlet draws nothing but the empty outline
        int rw = 2 * pipeWidth;
        // The grid in local units is as follows. rw is the two-cell run from the border to the
        // pipe, half is its midpoint, and pw is the pipe width less one pixel, so the edge lines
        // at rw and rw+pw both fall inside the middle cell. For pipeWidth 10 this gives rw 20,
        // half 10 and pw 9, and the far border sits at rw+pw+rw = 49.
        int half = rw / 2;
        int pw = (pipeWidth - 1);

        // declare our drawing surfaces
        GeneralPath outlineShape = new GeneralPath();
        // Stays null when fewer than two outlets are set, which skips the fill step near the end.
        Area fillShape = null;
        GeneralPath gradientShape = new GeneralPath();

        // The tests run from most outlets to fewest, so each later test matches an exact count.
        // Three true flags reach the second test and exactly two reach the third. Zero or one flag
        // leaves outletCount at 0.
        if (top && right && bottom && left) {
            outletCount = 4;
        } else if (top && right && bottom || top && right && left || top && bottom && left || right && bottom && left) {
            outletCount = 3;
        } else if (top && right || top && bottom || top && left || right && bottom || right && left || bottom && left) {
            outletCount = 2;
        }

        // convenient edge lines
        Shape[] topLines = {
                new Line2D.Double(rw, half, rw, 0),
                new Line2D.Double(rw + pw, 0, rw + pw, half)
        };
        // Like topLines above, each side holds two short edge segments running between the border
        // and half, ordered so one end meets a corner arc. For pipeWidth 10 the top pair lie on
        // x=20 and x=29, between y=0 and y=10.
        Shape[] rightLines = {
                new Line2D.Double(rw + pw + half, rw, rw + pw + rw, rw),
                new Line2D.Double(rw + pw + rw, rw + pw, rw + pw + half, rw + pw)
        };
        Shape[] bottomLines = {
                new Line2D.Double(rw + pw, rw + pw + half, rw + pw, rw + pw + rw),
                new Line2D.Double(rw, rw + pw + rw, rw, rw + pw + half)
        };
        Shape[] leftLines = {
                new Line2D.Double(half, rw + pw, 0, rw + pw),
                new Line2D.Double(0, rw, half, rw)
        };


        // corner arcs for the outline
        Shape nw = new Arc2D.Double(0, 0, rw, rw, 270, 90, Arc2D.OPEN);
        // Quarter circles of radius half, one on each inner corner of the cross. For pipeWidth 10,
        // nw above is centred on (10,10) and sweeps 270 to 360 degrees, from (10,20) to (20,10),
        // rounding the corner where the left arm's top edge meets the top arm's left edge.
        Shape ne = new Arc2D.Double(rw + pw, 0, rw, rw, 180, 90, Arc2D.OPEN);
        Shape se = new Arc2D.Double(rw + pw, rw + pw, rw, rw, 90, 90, Arc2D.OPEN);
        Shape sw = new Arc2D.Double(0, rw + pw, rw, rw, 0, 90, Arc2D.OPEN);


        // vBox and hBox are the full-length middle column and row. uBox, bBox, lBox and rBox are
        // halves of them split at hh, the centre of the square (25 for pipeWidth 10).
        Shape vBox = new Rectangle2D.Double(rw, 0, pw, (rw + pipeWidth + rw));
        Shape hBox = new Rectangle2D.Double(0, rw, (rw + pipeWidth + rw), pw);
        int hh = ((rw + pipeWidth + rw) / 2);
        Shape uBox = new Rectangle2D.Double(rw, 0, pw, hh);
        Shape bBox = new Rectangle2D.Double(rw, hh, pw, hh);
        Shape rBox = new Rectangle2D.Double(hh, rw, hh, pw);
        Shape lBox = new Rectangle2D.Double(0, rw, hh, pw);

        // Squares that fill each inner corner between two arms. Subtracting the matching pie below
        // leaves a concave fillet that lines up with the outline arc.
        Shape nwBox = new Rectangle2D.Double(half, half, half, half);
        Shape neBox = new Rectangle2D.Double(rw + pw, half, half, half);
        Shape seBox = new Rectangle2D.Double(rw + pw, rw + pw, half, half);
        Shape swBox = new Rectangle2D.Double(half, rw + pw, half, half);

        // The same quarter circles as the outline arcs, closed as pies. They are used only to cut
        // the fillets out of the fill.
        Shape nwPie = new Arc2D.Double(0, 0, rw, rw, 270, 90, Arc2D.PIE);
        Shape nePie = new Arc2D.Double(rw + pw, 0, rw, rw, 180, 90, Arc2D.PIE);
        Shape sePie = new Arc2D.Double(rw + pw, rw + pw, rw, rw, 90, 90, Arc2D.PIE);
        Shape swPie = new Arc2D.Double(0, rw + pw, rw, rw, 0, 90, Arc2D.PIE);

        // Centrelines at rw + pipeWidth/2 (25 for pipeWidth 10). They feed gradientShape only,
        // which goes to ShapeGradientPaint and is never stroked here.
        Shape vLine = new Line2D.Double(rw + pipeWidth / 2, 0, rw + pipeWidth / 2, (rw + pipeWidth + rw));
        Shape hLine = new Line2D.Double(0, rw + pipeWidth / 2, (rw + pipeWidth + rw), rw + pipeWidth / 2);

        // Half-length centrelines split at hh, for tees and crosses where an arm ends at the
        // centre.
        Shape uLine = new Line2D.Double(rw + pipeWidth / 2, 0, rw + pipeWidth / 2, hh);
        Shape bLine = new Line2D.Double(rw + pipeWidth / 2, hh, rw + pipeWidth / 2, (rw + pipeWidth + rw));

        Shape lLine = new Line2D.Double(0, rw + pipeWidth / 2, hh, rw + pipeWidth / 2);
        Shape rLine = new Line2D.Double(hh, rw + pipeWidth / 2, (rw + pipeWidth + rw), rw + pipeWidth / 2);

        // The outline runs around the square: each corner arc is followed by the two edge segments
        // of the next side clockwise, giving twelve open pieces that meet end to end. The fill is
        // both full bars plus the four corner squares, minus all four pies.
        if (outletCount == 4) {
            outlineShape.append(nw, false);
            outlineShape.append(topLines[0], false);
            outlineShape.append(topLines[1], false);

            outlineShape.append(ne, false);
            outlineShape.append(rightLines[0], false);
            outlineShape.append(rightLines[1], false);

            outlineShape.append(se, false);
            outlineShape.append(bottomLines[0], false);
            outlineShape.append(bottomLines[1], false);

            outlineShape.append(sw, false);
            outlineShape.append(leftLines[0], false);
            outlineShape.append(leftLines[1], false);

            fillShape = new Area(vBox);
            fillShape.add(new Area(hBox));
            fillShape.add(new Area(nwBox));
            fillShape.add(new Area(neBox));
            fillShape.add(new Area(swBox));
            fillShape.add(new Area(seBox));

            fillShape.subtract(new Area(nePie));
            fillShape.subtract(new Area(nwPie));
            fillShape.subtract(new Area(sePie));
            fillShape.subtract(new Area(swPie));

            // The two vertical halves meet hLine at the centre, so the gradient path covers both
            // axes.
            gradientShape.append(uLine, false);
            gradientShape.append(bLine, false);
            gradientShape.append(hLine, false);

        } else if (outletCount == 3) {
            // top
            Shape topCut = new Line2D.Double(0, rw, rw + pw + rw, rw);
            // right
            Shape rightCut = new Line2D.Double(rw + pw, 0, rw + pw, rw + pw + rw);
            // bottom
            Shape bottomCut = new Line2D.Double(rw + pw + rw, rw + pw, 0, rw + pw);
            // left
            Shape leftCut = new Line2D.Double(rw, rw + pw + rw, rw, 0);

            // Exactly one flag is false here, so the first false side picks the branch, and the
            // final else means left is the missing side. The missing side gets one full-length cut
            // along the pipe edge instead of its stubs and corner arcs. For example, topCut runs
            // from (0,20) to (49,20) for pipeWidth 10.
            if (!top) {
                // we're missing top
                outlineShape.append(topCut, false);
                outlineShape.append(rightLines[1], false);
                outlineShape.append(se, false);
                outlineShape.append(bottomLines[0], false);
                outlineShape.append(bottomLines[1], false);
                outlineShape.append(sw, false);
                outlineShape.append(leftLines[0], false);
                outlineShape.append(leftLines[1], false);

                // The fill is the through bar hBox plus the bottom half bar and the two corner
                // squares beside the bottom arm, minus their pies. Only the two corners next to
                // the present arm are rounded.
                fillShape = new Area(hBox);
                fillShape.add(new Area(bBox));
                fillShape.add(new Area(seBox));
                fillShape.add(new Area(swBox));
                fillShape.subtract(new Area(sePie));
                fillShape.subtract(new Area(swPie));

                gradientShape.append(hLine, false);
                gradientShape.append(bLine, false);

            } else if (!right) {
                // we're missing right
                outlineShape.append(rightCut, false);
                outlineShape.append(bottomLines[1], false);
                outlineShape.append(sw, false);
                outlineShape.append(leftLines[0], false);
                outlineShape.append(leftLines[1], false);
                outlineShape.append(nw, false);
                outlineShape.append(topLines[0], false);
                outlineShape.append(topLines[1], false);

                // Mirror of the case above: the through bar is vertical and the half bar points
                // left.
                fillShape = new Area(vBox);
                fillShape.add(new Area(lBox));
                fillShape.add(new Area(nwBox));
                fillShape.add(new Area(swBox));
                fillShape.subtract(new Area(nwPie));
                fillShape.subtract(new Area(swPie));
                
                
                // Centrelines for the through run and for the half arm on the side that is
                // present.
                gradientShape.append(vLine, false);
                gradientShape.append(lLine, false);


            } else if (!bottom) {
                // we're missing bottom
                outlineShape.append(bottomCut, false);
                outlineShape.append(leftLines[1], false);
                outlineShape.append(nw, false);
                outlineShape.append(topLines[0], false);
                outlineShape.append(topLines[1], false);
                outlineShape.append(ne, false);
                outlineShape.append(rightLines[0], false);
                outlineShape.append(rightLines[1], false);

                // Through bar horizontal, half bar up, fillets at the two top corners.
                fillShape = new Area(hBox);
                fillShape.add(new Area(uBox));
                fillShape.add(new Area(neBox));
                fillShape.add(new Area(nwBox));
                fillShape.subtract(new Area(nePie));
                fillShape.subtract(new Area(nwPie));

                gradientShape.append(hLine, false);
                gradientShape.append(uLine, false);

            } else {
                // we're missing left
                outlineShape.append(leftCut, false);
                outlineShape.append(topLines[1], false);
                outlineShape.append(ne, false);
                outlineShape.append(rightLines[0], false);
                outlineShape.append(rightLines[1], false);
                outlineShape.append(se, false);
                outlineShape.append(bottomLines[0], false);
                outlineShape.append(bottomLines[1], false);

                // Through bar vertical, half bar right, fillets at the two right corners.
                fillShape = new Area(vBox);
                fillShape.add(new Area(rBox));
                fillShape.add(new Area(neBox));
                fillShape.add(new Area(seBox));
                fillShape.subtract(new Area(nePie));
                fillShape.subtract(new Area(sePie));
                
                
                gradientShape.append(vLine, false);
                gradientShape.append(rLine, false);

            }
        } else if (outletCount == 2) {
            // Straight runs need no arcs: two full-length edge lines and one centreline are
            // enough.
            if (top && bottom) {
                fillShape = new Area(vBox);
                
                outlineShape.append(new Line2D.Double(rw, 0, rw, (rw + pw + rw)), false);
                outlineShape.append(new Line2D.Double(rw + pw, 0, rw + pw, (rw + pw + rw)), false);
                
                gradientShape.append(vLine, false);
                
            } else if (right && left) {
                fillShape = new Area(hBox);
                
                outlineShape.append(new Line2D.Double(0, rw, (rw + pw + rw), rw), false);
                outlineShape.append(new Line2D.Double(0, rw + pw, (rw + pw + rw), rw + pw), false);
                
                gradientShape.append(hLine, false);
                
            } else {
                // two adjacent outlets: draw an elbow with shortened boxes and lines

                int arc = (((pw) + rw / 2) * 2);
                // Elbow diameters: arc is for the outer edge and arc2 for the centreline. For
                // pipeWidth 10, arc = (9+10)*2 = 38 and arc2 = (4+10)*2 = 28.
                int arc2 = (((pw / 2) + rw / 2) * 2);

                // The arm boxes and centrelines are shortened to half, so they cover only the
                // straight part between the border and the curve.
                uBox = new Rectangle2D.Double(rw, 0, pw, half);
                rBox = new Rectangle2D.Double(rw + pw + half, rw, (half + 1), pw);
                lBox = new Rectangle2D.Double(0, rw, half, pw);
                bBox = new Rectangle2D.Double(rw, rw + pw + half, pw, (half + 1));


                uLine = new Line2D.Double(rw + pipeWidth / 2, 0, rw + pipeWidth / 2, half);
                bLine = new Line2D.Double(rw + pipeWidth / 2, (rw + pipeWidth + rw),
                        rw + pipeWidth / 2, (rw + pw + half));

                lLine = new Line2D.Double(0, rw + pipeWidth / 2, half, rw + pipeWidth / 2);
                rLine = new Line2D.Double((rw + pw + half), rw + pipeWidth / 2, (rw + pipeWidth + rw),
                        rw + pipeWidth / 2);

                // For pipeWidth 10 the outer arc here is centred on (39,10) with radius 19, and
                // nePie is centred on the same point with radius 10. The fill is the quarter ring
                // between them, joined to the top stub and the right stub.
                if (top && right) {
                    // ne
                    outlineShape.append(ne, false);
                    outlineShape.append(topLines[1], false);
                    outlineShape.append(topLines[0], false);
                    outlineShape.append(new Arc2D.Double(rw, -arc / 4, arc, arc, 180, 90, Arc2D.OPEN), false);
                    outlineShape.append(rightLines[1], false);
                    outlineShape.append(rightLines[0], false);

                    fillShape = new Area(uBox);
                    fillShape.add(new Area(rBox));
                    fillShape.add(new Area(new Arc2D.Double(rw, -arc / 4, arc, arc, 180, 90, Arc2D.PIE)));
                    fillShape.subtract(new Area(nePie));

                    gradientShape.append(rLine, false);
                    gradientShape.append(uLine, false);

                    // The centreline arc is centred on (38,10) with radius 14 for pipeWidth 10,
                    // running between the two short centreline stubs.
                    gradientShape.append(new Arc2D.Double(rw + pw / 2, -pw / 2, arc2, arc2, 180, 90, Arc2D.OPEN), false);

                } else if (right && bottom) {
                    // se
                    outlineShape.append(se, false);
                    outlineShape.append(rightLines[1], false);
                    outlineShape.append(rightLines[0], false);
                    // Same construction, turned so the outer arc wraps the se corner pie between
                    // the right arm and the bottom arm.
                    outlineShape.append(new Arc2D.Double(rw, rw, arc, arc, 90, 90, Arc2D.OPEN), false);
                    outlineShape.append(bottomLines[1], false);
                    outlineShape.append(bottomLines[0], false);

                    fillShape = new Area(rBox);
                    fillShape.add(new Area(bBox));
                    fillShape.add(new Area(new Arc2D.Double(rw, rw, arc, arc, 90, 90, Arc2D.PIE)));
                    fillShape.subtract(new Area(sePie));

                    gradientShape.append(rLine, false);
                    gradientShape.append(bLine, false);

                    gradientShape.append(new Arc2D.Double(rw + pw / 2, rw + pw / 2, arc2, arc2, 90, 90, Arc2D.OPEN), false);

                } else if (bottom && left) {
                    // sw
                    outlineShape.append(sw, false);
                    outlineShape.append(leftLines[0], false);
                    outlineShape.append(leftLines[1], false);
                    // The outer arc is shifted left by arc/4 so that it wraps the sw corner pie.
                    outlineShape.append(new Arc2D.Double(-arc / 4, rw, arc, arc, 0, 90, Arc2D.OPEN), false);
                    outlineShape.append(bottomLines[0], false);
                    outlineShape.append(bottomLines[1], false);

                    fillShape = new Area(bBox);
                    fillShape.add(new Area(lBox));
                    fillShape.add(new Area(new Arc2D.Double(-arc / 4, rw, arc, arc, 0, 90, Arc2D.PIE)));
                    fillShape.subtract(new Area(swPie));

                    gradientShape.append(lLine, false);
                    gradientShape.append(bLine, false);

                    gradientShape.append(new Arc2D.Double(-pw / 2, rw + pw / 2, arc2, arc2, 0, 90, Arc2D.OPEN), false);

                } else if (left && top) {
                    // nw
                    outlineShape.append(nw, false);
                    outlineShape.append(leftLines[1], false);
                    outlineShape.append(leftLines[0], false);
                    // Shifted left and up by arc/4 so that it wraps the nw corner pie.
                    outlineShape.append(new Arc2D.Double(-arc / 4, -arc / 4, arc, arc, 270, 90, Arc2D.OPEN), false);
                    outlineShape.append(topLines[1], false);
                    outlineShape.append(topLines[0], false);

                    fillShape = new Area(lBox);
                    fillShape.add(new Area(uBox));
                    fillShape.add(new Area(new Arc2D.Double(-arc / 4, -arc / 4, arc, arc, 270, 90, Arc2D.PIE)));
                    fillShape.subtract(new Area(nwPie));

                    gradientShape.append(lLine, false);
                    gradientShape.append(uLine, false);

                    gradientShape.append(new Arc2D.Double(-pw / 2, -pw / 2, arc2, arc2, 270, 90, Arc2D.OPEN), false);

                }
            }
        }
        // The fill is skipped with fewer than two outlets, and also when pipeWidth is 0 or 1,
        // which happens when the smaller side is under 10 pixels. The outline is still drawn in
        // both cases.
        if (fillShape != null) {
            if (pipeWidth > 1) {
                // The gradient is built from the centreline path and both colours, with the point
                // (0, pipeWidth/2) and false passed as given.
                g2.setPaint(new ShapeGradientPaint(gradientShape, mainColor, secondaryColor, new Point2D.Double(0, pipeWidth / 2), false));
                g2.fill(fillShape);

            }

        }
        // Stroked after the fill, so the edges sit on top of the body.
        g2.setColor(outlineColor);
        g2.draw(outlineShape);

    }

    public Color getMainColor() {
        return mainColor;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    public Color getSecondaryColor() {
        return secondaryColor;
    }

    // A null colour is ignored and fires no event. Otherwise the buffer is invalidated, then a
    // change event is fired with the old and new colour.
    public void setMainColor(Color color) {
        if (color != null) {
            Color old = mainColor;
            mainColor = color;
            repaintAndInvalidateBuffer();
            firePropertyChange("mainColor", old, color);
        }
    }

    // Follows the same rules as setMainColor: null is ignored, then invalidate, then fire.
    public void setOutlineColor(Color color) {
        if (color != null) {
            Color old = outlineColor;
            outlineColor = color;
            repaintAndInvalidateBuffer();
            firePropertyChange("outlineColor", old, color);
        }
    }

    // Follows the same rules as setMainColor.
    public void setSecondaryColor(Color color) {
        if (color != null) {
            Color old = secondaryColor;
            secondaryColor = color;
            repaintAndInvalidateBuffer();
            firePropertyChange("secondaryColor", old, color);
        }
    }

    public void setPipeWidth(int pipeWidth) {
    }

    public boolean isBottom() {
        return bottom;
    }

    public boolean isLeft() {
        return left;
    }

    public boolean isRight() {
        return right;
    }

    public boolean isTop() {
        return top;
    }

    // The side setters invalidate the buffer but fire no property change event. Changing one flag
    // can move drawBuffer to a different outlet-count case.
    public void setBottom(boolean enabled) {
        bottom = enabled;
        this.repaintAndInvalidateBuffer();
    }

    public void setLeft(boolean enabled) {
        left = enabled;
        this.repaintAndInvalidateBuffer();
    }

    public void setRight(boolean enabled) {
        right = enabled;
        this.repaintAndInvalidateBuffer();
    }

    public void setTop(boolean enabled) {
        top = enabled;
        this.repaintAndInvalidateBuffer();
    }
}
