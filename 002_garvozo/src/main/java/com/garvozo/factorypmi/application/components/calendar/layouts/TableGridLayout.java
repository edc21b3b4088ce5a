package com.garvozo.factorypmi.application.components.calendar.layouts;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.primitives.Ints;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A layout manager similar to TableLayout which uses grid coordinates for setting
 * every component rather than pixels as with TableLayout
 * 
 * The TableGridLayoutConstraints class lets you define the placement of each component.
 * A row and column are used as opposed to absolute locations
 * 
 * Layers exist in TableGridLayout as well. This lets objects in the same spot
 * overlap each other. Normally objects will be arranged so they don't intersect,
 * but if this is not desired then the objects need to be on separate layers
 */
public class TableGridLayout implements LayoutManager2 {
    
    /**
     * Client property key under which addLayoutComponent stores each component's constraints;
     * layoutContainer reads them back from the same key, so a component that is not a JComponent
     * never gets placed.
     */
    public final static String CONSTRAINT_KEY = "TableGridLayout.Constraints";

    protected int rows;
    protected int cols;
    
    protected int x1offset, y1offset;
    protected int x2offset, y2offset;
    /**
     * rowTicks is the number of sub-units per grid cell used for collision rectangles; fakeRows is
     * the row count used only to trim leftover pixels from the height.
     */
    protected int rowTicks, fakeRows;
    
    /**
     * Construct a TableGridLayout with 1 row and 1 column
     */
    public TableGridLayout() {
        // A rowTicks of 0 here makes layoutContainer's offset math divide by zero in float (giving
        // NaN or infinity), so callers placing components should pass a positive rowTicks.
        this(1, 1, 0, 0, 0, 0, 0, 1);
    }

    /**
     * Construct a TableGridLayout with the given number of rows and columns
     * @param rows number of rows
     * @param cols number of columns
     */
    public TableGridLayout(int rows, int cols, int x1offset, int y1offset, int x2offset, int y2offset, int rowTicks, int fakeRows) {
        this.rows = rows;
        this.cols = cols;
        this.x1offset = x1offset;
        this.y1offset = y1offset;
        this.x2offset = x2offset;
        this.y2offset = y2offset;
        this.rowTicks = rowTicks;
        // fakeRows is never allowed below rows, so the height divisor is always at least the real
        // row count.
        if(fakeRows < rows)
            this.fakeRows = rows;
        else
            this.fakeRows = fakeRows;
    }

    public Dimension preferredLayoutSize(Container target) {
        Dimension dim;
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();

            // Preferred size is simply the container's current size plus insets, so this layout
            // never asks for more room than it already has.
            int maxwidth = target.getWidth() + insets.left + insets.right;
            int maxHeight = target.getHeight() + insets.top + insets.bottom;

            dim = new Dimension(maxwidth, maxHeight);
        }

        return dim;
    }

    public Dimension minimumLayoutSize(Container target) {
        return new Dimension(25, 25);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
    }

    /**
     * This positions each displayed component in the target Container according to its grid constraints.
     */
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();

            // Space left after the fixed outer offsets and insets; can go negative on a very small
            // container, giving negative cell sizes.
            int maxheight = target.getHeight() - y1offset - y2offset - (insets.top + insets.bottom);
            int maxwidth = target.getWidth() - x1offset - x2offset - (insets.left + insets.right);

            int x = insets.left + x1offset;
            int y = insets.top + y1offset;

            // Height is rounded down to a multiple of fakeRows, e.g. 203 px over 10 fake rows
            // gives 20 px each and drops 3 px.
            int gridHeight = (maxheight / fakeRows);
            int gridHeightFill = maxheight - (fakeRows * gridHeight);
            maxheight = maxheight - gridHeightFill;
            
            int colWidth = maxwidth / cols;
            // Integer division; a zero rows or cols value throws ArithmeticException here.
            int rowHeight = maxheight / rows;

            Multimap<Integer, Entry> layers = ArrayListMultimap.create();
            
            // populate our map
            for (int i = 0; i < target.getComponentCount(); i++) {
                Component c = target.getComponent(i);
                TableGridLayoutConstraints constraints = null;
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    constraints = (TableGridLayoutConstraints) jc.getClientProperty(CONSTRAINT_KEY);
                }
                // Hidden or unconstrained components are collapsed to a zero rectangle so stale
                // bounds from an earlier pass do not linger on screen.
                if (c.isVisible() && constraints != null) {
                    layers.put(constraints.layer, new Entry(c, constraints));
                } else {
                    c.setBounds(0,0,0,0);
                }
            }

            List<Integer> layerKeys = new ArrayList<Integer>(layers.keySet());
            // Layers are processed in ascending order; collisions are only computed among entries
            // of the same layer, so different layers may overlap.
            Collections.sort(layerKeys);
            for(Integer layer : layerKeys) {
                List<Entry> list = new ArrayList<Entry>(layers.get(layer));
                // Sorting by x, then y, then taller first gives the left-to-right, top-to-bottom
                // order that entryID and the lastEntryID tracking below rely on.
                Collections.sort(list);

                Map<Integer, Integer> hitCounts = new HashMap<Integer, Integer>();
                // For each column, scan every tick-high strip and keep the largest number of
                // entries overlapping it; that maximum sets how many side-by-side slots the column
                // is split into.
                for (int i = 0; i < cols; i++) {
                    int maxHitCount = 0;
                    for (int j = 0; j < (rows * rowTicks); j++) {
                        Rectangle rect = new Rectangle(i * rowTicks, j, rowTicks, 1);
                        int tmp = countCollisions(rect, list);
                        if (tmp > maxHitCount) {
                            maxHitCount = tmp;
                        }
                    }
                    hitCounts.put(i, maxHitCount);
                }

                // find all collisions immediately
                for (Entry entry : list) {
                    // All collision lists must be filled before the placement pass, since
                    // placement reads the collision counts of neighbouring entries.
                    doCollisionCheck(entry, list);
                }

                int lastEntryID = -1;
                int lastCol = -1;
                int lastCollisions = 0;
                for (Entry entry : list) {
                    // How many boxes in this column?
                    int numEntries = hitCounts.get(entry.constraint.col1);

                    // number of pixels to shift over per index
                    int diff = 0;

                    // number of pixels to shift over by an entryID
                    int moveDiff = 0;

                    int entryID = entry.entryID;

                    // reset the tracking of the previous entry if this entry is in a different column from the last entry
                    if (lastCol != entry.constraint.col1) {
                        lastCol = entry.constraint.col1;
                        lastEntryID = -1;
                        lastCollisions = 0;
                    }

                    // figure out how many objects did that object collide with
                    int maxCollision = 0;
                    for (Entry tmp : entry.collisions) {
                        if (tmp.totalCollisions > maxCollision) {
                            maxCollision = tmp.totalCollisions;
                        }
                    }

                    // if we're the last one, and we collide with the 2nd last one or the 2nd last one changed entryID's
                    // in other words, if the entries to the left or below us have changed to make room for us, then adjust ourselves accordingly
                    if (entryID == lastEntryID && entryID == numEntries - 1 && ((entry.totalCollisions > 1 && lastCollisions > 1) || (maxCollision > 1 && maxCollision <= numEntries))) {
                        // Steps this entry one slot left when it repeats the previous entry's slot
                        // in the last position, so it fills the slot freed by a neighbour that was
                        // shifted.
                        entryID--;
                    }

                    lastEntryID = entryID;
                    lastCollisions = entry.totalCollisions;

                    int entryWidth = colWidth;
                    if (numEntries > 0) {
                        // e.g. a 120 px column with 3 overlapping entries gives each 40 px.
                        entryWidth = colWidth / numEntries;
                    }                    
                    
                    // * if we only collide with ourselves, fill the available space
                    // * if all of the objects we collide with also are at the max collision level, attempt to treat ourselves as having not collided with the maxCollide
                    //   objects in the column, compute a new width on that basis, but keep our entryID the same
                    // * shift over above
                    if (entry.totalCollisions < numEntries - 1) {
                        if (maxCollision >= numEntries) {
                            if (entry.totalCollisions > 0) {
                                // Guarded by totalCollisions > 0 to avoid dividing by zero; e.g. 3
                                // slots, 1 collision, 40 px each gives (3-2)*40/1 = 40 px extra.
                                diff = ((numEntries - (entry.totalCollisions + 1)) * entryWidth) / (entry.totalCollisions);
                            }
                            if (entryID > 0) {
                                moveDiff = ((entryID - 1) * diff);
                            }
                        } else {
                            if (entry.totalCollisions >= 0) {
                                diff = ((numEntries - (entry.totalCollisions + 1)) * entryWidth) / (entry.totalCollisions + 1);
                            }

                            if (entryID > 0) {
                                moveDiff = (entryID * diff);
                            }
                        }
                    }

                    // Converts tick offsets to pixels: with rowHeight 29 and rowTicks 6, an offset
                    // of 3 ticks gives 15 px.
                    int topOffset = (int) ((float)(rowHeight + 1) / (float)rowTicks * entry.constraint.topOffset);
                    int bottomOffset = (int) ((float)(rowHeight + 1) / (float)rowTicks * entry.constraint.bottomOffset);

                    int tmpX = x + (entry.constraint.col1 * colWidth) + (entryID * (entryWidth)) + moveDiff + entry.constraint.leftOffset;
                    int tmpY = y + (entry.constraint.row1 * rowHeight) + topOffset;

                    int tmpHeight = ((entry.constraint.row2 - entry.constraint.row1) * rowHeight) + (rowHeight + 1) - bottomOffset - topOffset;

                    // Adds 1 px when there are several columns so adjacent cells share their
                    // border line instead of leaving a gap.
                    int tmpWidth = (entryWidth + diff) - entry.constraint.rightOffset - entry.constraint.leftOffset + ((cols == 1) ? 0 : 1);
                    entry.component.setBounds(tmpX, tmpY, tmpWidth, tmpHeight);
                    // Releases the collision list so entries from this pass keep no references to
                    // one another.
                    entry.collisions = null;
                } // for entry
            }// for layer

        } // sync
    }

    /**
     * Groups the given components, each carrying its constraints under CONSTRAINT_KEY, by layer.
     */
    protected Multimap<Integer, Entry> getLayers(List<? extends JComponent> components) {
        Multimap<Integer, Entry> layers = ArrayListMultimap.create();
        for (JComponent c : components) {
            TableGridLayoutConstraints constraints = (TableGridLayoutConstraints) c.getClientProperty(CONSTRAINT_KEY);
            layers.put(constraints.layer, new Entry(c, constraints));
        }
        return layers;
    }

    private int countCollisions(Rectangle rect, List<Entry> entries) {
        int count = 0;
        for (Entry entry : entries) {
            // Only visible entries count, although layoutContainer already keeps only visible
            // components in the list.
            if (entry.component.isVisible()) {
                if (rect.intersects(entry.rect)) {
                    count++;
                }
            }
        }
        return count;
    }

    private List<Entry> findCollision(Entry entry, List<Entry> entries) {
        List<Entry> collisions = new ArrayList<Entry>();
        for (Entry other : entries) {
            if (!entry.equals(other)) {
                if (other.component.isVisible()) {
                    if (entry.rect.intersects(other.rect)) {
                        collisions.add(other);
                    }
                }
            }
        }
        return collisions;
    }

    private void doCollisionCheck(Entry entry, List<Entry> list) {
        List<Entry> entries = findCollision(entry, list);
        entries.add(entry);
        // The entry's index within its sorted group of itself plus colliders becomes its
        // horizontal slot number.
        Collections.sort(entries);
        entry.entryID = entries.indexOf(entry);
        entry.totalCollisions = entries.size() - 1;
        entry.collisions = entries;
    }

    public void addLayoutComponent(String name, Component component) {
        // nothing
    }

    public void addLayoutComponent(Component component, Object constraint) {
        if (constraint instanceof TableGridLayoutConstraints) {
            if (component instanceof JComponent) {
                ((JComponent) component).putClientProperty(CONSTRAINT_KEY, constraint);
            }
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
        // nothing
    }

    public void removeLayoutComponent(Component component) {
        // nothing
    }

    /* -----================== INNER CLASSES ==================----- */
    public class Entry implements Comparable<Entry> {

        public Component component;
        TableGridLayoutConstraints constraint;
        public int entryID = 0;
        public int totalCollisions = 0;
        public List<Entry> collisions = null;
        public Rectangle rect;

        public Entry(Component component, TableGridLayoutConstraints constraint) {
            this.constraint = constraint;
            // Rectangle in tick units: x is column times rowTicks and y includes the top offset,
            // so sub-cell offsets affect collisions.
            int x = constraint.col1 * rowTicks;
            int y = (constraint.row1 * rowTicks) + constraint.topOffset;
            // A zero width (col1 equal to col2) or zero height is replaced by one full cell of
            // ticks, so single-column entries still intersect others.
            int width = ((constraint.col2 - constraint.col1) * rowTicks == 0) ? rowTicks : (constraint.col2 - constraint.col1) * rowTicks;
            int height = ((constraint.row2 + 1 - constraint.row1) * rowTicks - constraint.bottomOffset - constraint.topOffset == 0) ? rowTicks : (constraint.row2 + 1 - constraint.row1) * rowTicks - constraint.bottomOffset - constraint.topOffset;

            this.rect = new Rectangle(x, y, width, height);
            this.component = component;
        }

        public void setConstraints(TableGridLayoutConstraints constraint) {
            this.constraint = constraint;
        }

        public TableGridLayoutConstraints getConstraints() {
            return constraint;
        }

        @Override
        public String toString() {
            return "(" + constraint + ") " + component;
        }

        public int compareTo(Entry o) {
            int x1 = rect.x;
            int x2 = o.rect.x;
            int y1 = rect.y;
            int y2 = o.rect.y;
            int h1 = rect.height;
            int h2 = o.rect.height;

            if (x1 == x2) {
                if (y1 == y2) {
                    if (h1 == h2) {
                        // Ties on position and height fall back to hash codes, so order between
                        // equal-placed entries is stable within a run but not meaningful.
                        return Ints.compare(component.hashCode(), o.component.hashCode());
                    } else {
                        return Ints.compare(h2, h1);
                    }
                } else {
                    return Ints.compare(y1, y2);
                }
            } else {
                return Ints.compare(x1, x2);
            }
        }
    }// class
}// class
