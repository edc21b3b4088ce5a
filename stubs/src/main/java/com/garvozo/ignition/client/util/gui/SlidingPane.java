// Stand-in for the host platform: a panel holding a row of panes of which one is shown at a
// time; selecting another pane slides to it. The selected index is the bound "selectedPane".
package com.garvozo.ignition.client.util.gui;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class SlidingPane extends JPanel {
    private final CardLayout cards = new CardLayout();
    private int selectedPane = -1;

    public SlidingPane() {
        setLayout(cards);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, String.valueOf(System.identityHashCode(comp)), index);
        if (selectedPane < 0) {
            setSelectedPane(0);
        } else {
            show(selectedPane);
        }
    }

    @Override
    public void remove(int index) {
        super.remove(index);
        if (selectedPane >= getComponentCount()) {
            setSelectedPane(getComponentCount() - 1);
        } else if (selectedPane >= 0) {
            show(selectedPane);
        }
    }

    @Override
    public void removeAll() {
        super.removeAll();
        int old = selectedPane;
        selectedPane = -1;
        firePropertyChange("selectedPane", old, -1);
    }

    public int getSelectedPane() {
        return selectedPane;
    }

    /** Shows the pane at the index (out-of-range indexes are ignored). */
    public void setSelectedPane(int index) {
        if (index < -1 || index >= getComponentCount()) {
            return;
        }
        int old = selectedPane;
        selectedPane = index;
        if (index >= 0) {
            show(index);
        }
        firePropertyChange("selectedPane", old, index);
    }

    private void show(int index) {
        cards.show(this, String.valueOf(System.identityHashCode(getComponent(index))));
    }
}
