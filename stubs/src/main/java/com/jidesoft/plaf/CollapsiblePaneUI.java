// Stand-in for JIDE Components: the UI of a collapsible pane; it installs the title pane (a
// button with the pane's title and icon that collapses or expands the pane when pressed).
package com.jidesoft.plaf;

import com.jidesoft.pane.CollapsiblePane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicPanelUI;

public class CollapsiblePaneUI extends BasicPanelUI {
    private JButton titlePane;
    private PropertyChangeListener titleListener;

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        CollapsiblePane pane = (CollapsiblePane) c;
        titlePane = new JButton(pane.getTitle(), pane.getIcon());
        titlePane.setHorizontalAlignment(SwingConstants.LEFT);
        titlePane.setOpaque(pane.isTitlePaneOpaque());
        titlePane.addActionListener(e -> {
            try {
                pane.setCollapsed(!pane.isCollapsed());
            } catch (PropertyVetoException ignored) {
                // a listener refused the change
            }
        });
        titleListener = e -> {
            switch (e.getPropertyName()) {
                case "title" -> titlePane.setText(pane.getTitle());
                case "icon" -> titlePane.setIcon(pane.getIcon());
                case "titlePaneOpaque" -> titlePane.setOpaque(pane.isTitlePaneOpaque());
                // The style property is ignored here, so every style gets the same button, unlike
                // JIDE, which draws the title pane differently for each style.
                default -> {
                }
            }
        };
        pane.addPropertyChangeListener(titleListener);
        pane.add(titlePane, BorderLayout.NORTH);
    }

    @Override
    public void uninstallUI(JComponent c) {
        c.removePropertyChangeListener(titleListener);
        c.remove(titlePane);
        titlePane = null;
        super.uninstallUI(c);
    }

    /** The title bar of the pane, or null before the UI is installed. */
    public Component getTitlePane() {
        return titlePane;
    }
}
