// Stand-in for JIDE Grids (commercial, not served): a property table in a scroll pane, with a
// toolbar (categorized or alphabetical view, expand all, collapse all) above it and the selected
// property's name and description below it.
package com.jidesoft.grid;

import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class PropertyPane extends JPanel {
    private final PropertyTable table;
    private final JComponent toolBar;
    private final JPanel descriptionPanel;
    private JLabel nameLabel;
    private JLabel descriptionLabel;
    private boolean showDescription = true;
    private final JScrollPane scrollPane;
    private Color borderColor;

    public PropertyPane(PropertyTable table) {
        super(new BorderLayout());
        this.table = table;
        toolBar = createToolBar();
        descriptionPanel = createDescriptionPanel();
        add(toolBar, BorderLayout.NORTH);
        scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);
        add(descriptionPanel, BorderLayout.SOUTH);
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                Property p = table.getSelectedProperty();
                updateDescription(p == null ? "(Name)" : p.getDisplayName(),
                        p == null || p.getDescription() == null ? "(Description)" : p.getDescription());
            }
        });
    }

    public PropertyTable getTable() {
        return table;
    }

    /** The toolbar above the table; subclasses may add to it. */
    protected JComponent createToolBar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(createButton(new AbstractAction("Categorized") {
            @Override
            public void actionPerformed(ActionEvent e) {
                PropertyTableModel<?> m = table.getPropertyTableModel();
                if (m != null) {
                    m.setCategoryOrder(PropertyTableModel.CATEGORY_ORDER_GIVEN);
                }
            }
        }));
        bar.add(createButton(new AbstractAction("Alphabetical") {
            @Override
            public void actionPerformed(ActionEvent e) {
                PropertyTableModel<?> m = table.getPropertyTableModel();
                if (m != null) {
                    m.setCategoryOrder(PropertyTableModel.CATEGORY_ORDER_SORTED);
                }
            }
        }));
        bar.add(createButton(new AbstractAction("Expand All") {
            @Override
            public void actionPerformed(ActionEvent e) {
                table.expandAll();
            }
        }));
        bar.add(createButton(new AbstractAction("Collapse All") {
            @Override
            public void actionPerformed(ActionEvent e) {
                table.collapseAll();
            }
        }));
        return bar;
    }

    protected JideButton createButton(Action action) {
        return new JideButton(action);
    }

    /** The panel under the table showing the selected property. */
    protected JPanel createDescriptionPanel() {
        nameLabel = new JLabel();
        descriptionLabel = new JLabel();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(nameLabel, BorderLayout.NORTH);
        panel.add(descriptionLabel, BorderLayout.CENTER);
        return panel;
    }

    /** Shows the selected property's name and description ("(Name)", "(Description)" when none). */
    protected void updateDescription(String name, String description) {
        if (nameLabel != null) {
            nameLabel.setText(name);
            descriptionLabel.setText(description);
        }
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public void setShowToolBar(boolean show) {
        toolBar.setVisible(show);
    }

    public boolean isShowToolBar() {
        return toolBar.isVisible();
    }

    public void setBorderColor(Color borderColor) {
        // This stub only stores the color and draws nothing with it, unlike JIDE, whose pane
        // paints its borders in it.
        this.borderColor = borderColor;
    }

    public void setShowDescription(boolean show) {
        this.showDescription = show;
        descriptionPanel.setVisible(show);
    }

    public boolean isShowDescription() {
        return showDescription;
    }

    protected Color getBorderColor() {
        if (borderColor != null) {
            return borderColor;
        }
        Color c = UIManager.getColor("controlShadow");
        return c != null ? c : Color.GRAY;
    }
}
