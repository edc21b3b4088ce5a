/*
 * Holds the tabs in a panel with no layout manager, so their bounds are set from outside it.
 * Property changes from the strip take one of two paths: a selectedTab change only flips the
 * selected flag on the existing tabs, while the other listed properties discard and recreate every
 * tab. Each tab gets this panel's mouse adapter plus the strip as mouse and motion listener, and
 * those are removed again before a rebuild. The separator is drawn after the children, so it lies
 * on top of them.
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import com.garvozo.ignition.common.Dataset;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Holds one TabComponent per visible row of its strip's tab data. It rebuilds the tabs when the
 * strip's tab data, orientation, renderer or text settings change, marks the selected tab, and
 * selects a tab when an enabled tab is pressed. Mouse events on the tabs are passed on to the
 * strip. A separator line runs along the content side of the tabs, open under the selected tab.
 */
public class TabHolderPanel extends JPanel implements PropertyChangeListener {

    /**
     * A single shared instance, so rebuildTabs can remove it from the old tabs by identity.
     */
    private final MouseAdapter tabMouse = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            ((TabComponent) e.getSource()).setMouseHovering(true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            ((TabComponent) e.getSource()).setMouseHovering(false);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            TabComponent tab = (TabComponent) e.getSource();
            PMITabStrip strip = getTabStrip();
            // The pressed tab's selected flag is not changed here; the strip is asked to select it
            // by name, and the flags follow only when updateSelection runs on a selectedTab
            // change.
            if (strip != null && SwingUtilities.isLeftMouseButton(e) && tab.isEnabled() && !tab.isSelected()) {
                strip.setSelectedTab(tab.getTabName());
            }
        }
    };

    public TabHolderPanel() {
        super(null);
        setOpaque(false);
    }

    private PMITabStrip getTabStrip() {
        return getParent() instanceof PMITabStrip ? (PMITabStrip) getParent() : null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events from any other source are ignored.
        if (!(evt.getSource() instanceof PMITabStrip)) {
            return;
        }
        PMITabStrip strip = (PMITabStrip) evt.getSource();
        String name = evt.getPropertyName();
        // Property names not listed here are ignored.
        if ("selectedTab".equals(name)) {
            updateSelection(strip);
        } else if ("tabData".equals(name) || "orientation".equals(name) || "renderer".equals(name)
                || "textAlignment".equals(name) || "textOffset".equals(name) || "locale".equals(name)) {
            rebuildTabs(strip);
        }
    }

    /**
     * Replaces the tabs with one per row of the strip's tab data whose Hidden attribute is false.
     */
    public void rebuildTabs(PMITabStrip strip) {
        // Listeners come off the old tabs before removeAll, so the discarded components no longer
        // notify this panel or the strip.
        for (Component c : getComponents()) {
            if (c instanceof TabComponent) {
                c.removeMouseListener(tabMouse);
                c.removeMouseListener(strip);
                c.removeMouseMotionListener(strip);
            }
        }
        removeAll();
        Dataset data = strip.getTabData();
        if (data != null) {
            for (int row = 0; row < data.getRowCount(); row++) {
                // Skipped rows keep the numbering of the data. With rows 0 to 2 and row 1 hidden,
                // the two children hold rows 0 and 2, so a child index is not a row index.
                if (TabAttribute.HIDDEN.getBoolean(row, data)) {
                    continue;
                }
                TabComponent tab = new TabComponent(row, data);
                tab.setTabRenderer(createRenderer(strip.getRenderer()));
                tab.getTabRenderer().setOrientation(strip.getOrientation());
                // The tab must be added before its label is set. TabComponent finds the strip
                // through its parent's parent, so its constructor's updateLabel ran without
                // translation or text alignment.
                add(tab);
                // A tab with a null name is never selected. Tabs with duplicate names all match
                // the selected name.
                tab.setSelected(tab.getTabName() != null && tab.getTabName().equals(strip.getSelectedTab()));
                tab.updateLabel();
                tab.addMouseListener(tabMouse);
                tab.addMouseListener(strip);
                tab.addMouseMotionListener(strip);
            }
        }
        revalidate();
        repaint();
    }

    private void updateSelection(PMITabStrip strip) {
        for (Component c : getComponents()) {
            if (c instanceof TabComponent) {
                TabComponent tab = (TabComponent) c;
                boolean sel = tab.getTabName() != null && tab.getTabName().equals(strip.getSelectedTab());
                // Only tabs whose state changes are touched, because each setSelected reruns
                // updateLabel and repaints.
                if (sel != tab.isSelected()) {
                    tab.setSelected(sel);
                }
            }
        }
        repaint();
    }

    /**
     * Any code other than the fancy or folder constants falls back to the simple renderer. Each
     * tab gets its own renderer instance.
     */
    static AbstractTabRenderer createRenderer(int renderer) {
        switch (renderer) {
            case PMITabStrip.RENDERER_FANCY:
                return new DemoStyleTabRenderer();
            case PMITabStrip.RENDERER_FOLDER:
                return new FolderStyleTabRenderer();
            default:
                return new SimpleTabRenderer();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // TabComponent.isEnabled consults this parent, so every label is refreshed to pick up or
        // drop the dimmed text color.
        super.setEnabled(enabled);
        for (Component c : getComponents()) {
            if (c instanceof TabComponent) {
                ((TabComponent) c).updateLabel();
            }
        }
        repaint();
    }

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        PMITabStrip strip = getTabStrip();
        // A thickness of zero or less draws no separator.
        if (strip == null || strip.getSeparatorThickness() <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        float t = strip.getSeparatorThickness();
        g2.setColor(strip.getSeparatorColor());
        g2.setStroke(new BasicStroke(t));
        Rectangle sel = null;
        // If several tabs report selected, the last one in child order sets the gap.
        for (Component c : getComponents()) {
            if (c instanceof TabComponent && ((TabComponent) c).isSelected()) {
                sel = c.getBounds();
            }
        }
        // Half the thickness offsets the line, so the stroke centered on it stays inside the
        // panel. For example, with t = 2 the top-orientation line sits at ht - 1 and covers ht - 2
        // to ht.
        float h = t / 2f;
        int w = getWidth();
        int ht = getHeight();
        // Top orientation, and any unknown value, draws along the bottom edge. Bottom draws along
        // the top edge, left along the right edge, and right along the left edge.
        switch (strip.getOrientation()) {
            case PMITabStrip.ORIENTATION_BOTTOM:
                drawSeparator(g2, 0, h, w, h, sel == null ? -1 : sel.x, sel == null ? -1 : sel.x + sel.width, true);
                break;
            case PMITabStrip.ORIENTATION_LEFT:
                drawSeparator(g2, w - h, 0, w - h, ht, sel == null ? -1 : sel.y, sel == null ? -1 : sel.y + sel.height, false);
                break;
            case PMITabStrip.ORIENTATION_RIGHT:
                drawSeparator(g2, h, 0, h, ht, sel == null ? -1 : sel.y, sel == null ? -1 : sel.y + sel.height, false);
                break;
            default:
                drawSeparator(g2, 0, ht - h, w, ht - h, sel == null ? -1 : sel.x, sel == null ? -1 : sel.x + sel.width, true);
                break;
        }
        g2.dispose();
    }

    /**
     * Draws the line from (x1, y1) to (x2, y2), leaving out the span from gapStart to gapEnd along
     * it (no gap when gapStart is negative).
     */
    private void drawSeparator(Graphics2D g2, float x1, float y1, float x2, float y2, int gapStart, int gapEnd, boolean horizontal) {
        java.awt.geom.Line2D.Float line = new java.awt.geom.Line2D.Float();
        if (gapStart < 0) {
            line.setLine(x1, y1, x2, y2);
            g2.draw(line);
        } else if (horizontal) {
            // For example, with w = 300 and a selected tab at x = 100 of width 80, segments 0 to
            // 100 and 180 to 300 are drawn.
            line.setLine(x1, y1, gapStart, y2);
            g2.draw(line);
            line.setLine(gapEnd, y1, x2, y2);
            g2.draw(line);
        } else {
            line.setLine(x1, y1, x2, gapStart);
            g2.draw(line);
            line.setLine(x1, gapEnd, x2, y2);
            g2.draw(line);
        }
    }
}
