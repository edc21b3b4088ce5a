// Stand-in for the host platform: a panel whose border has a component (a check box, a radio
// button) as its title.
package com.garvozo.ignition.designer.gui;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComponentBorderedPanel extends JPanel {
    private final JComponent titleComponent;
    private final JPanel content;

    public ComponentBorderedPanel(JComponent titleComponent, LayoutManager layout) {
        super(new BorderLayout());
        this.titleComponent = titleComponent;
        this.content = new JPanel(layout);
        content.setBorder(BorderFactory.createEtchedBorder());
        super.addImpl(titleComponent, BorderLayout.NORTH, -1);
        super.addImpl(content, BorderLayout.CENTER, -1);
    }

    public JComponent getTitleComponent() {
        return titleComponent;
    }

    /** Children go into the bordered content. */
    @Override
    protected void addImpl(java.awt.Component comp, Object constraints, int index) {
        content.add(comp, constraints, index);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        content.setEnabled(enabled);
    }
}
