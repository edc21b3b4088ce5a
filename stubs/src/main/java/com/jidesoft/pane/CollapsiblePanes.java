// Stand-in for JIDE Components: a column of collapsible panes with a gap between them; the
// expansion added last takes up the space left below them.
package com.jidesoft.pane;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JPanel;

public class CollapsiblePanes extends JPanel {
    private int gap = 6;
    private Component expansion;

    public CollapsiblePanes() {
        super(new GridBagLayout());
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
        relayout();
    }

    /** Adds the filler that takes the space below the panes. */
    public void addExpansion() {
        if (expansion != null) {
            remove(expansion);
        }
        expansion = Box.createGlue();
        add(expansion);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        relayout();
    }

    @Override
    public void remove(int index) {
        Component c = getComponent(index);
        super.remove(index);
        if (c == expansion) {
            expansion = null;
        }
        relayout();
    }

    /** Stacks the children top to bottom; only the expansion grows vertically. */
    private void relayout() {
        GridBagLayout layout = (GridBagLayout) getLayout();
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = i;
            gc.weightx = 1;
            gc.weighty = c == expansion ? 1 : 0;
            gc.fill = GridBagConstraints.BOTH;
            gc.insets = new Insets(i == 0 ? 0 : gap, 0, 0, 0);
            layout.setConstraints(c, gc);
        }
        revalidate();
    }
}
