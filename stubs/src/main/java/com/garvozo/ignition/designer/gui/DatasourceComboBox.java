// Stand-in for the host platform: a combo box choosing one of the gateway's datasources, with
// room for action buttons beside it. The empty entry stands for the project's default datasource.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;

import java.awt.BorderLayout;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DatasourceComboBox extends JPanel {

    protected JComboBox<String> dropdown;
    private JPanel actionPanel;

    public DatasourceComboBox() {
        this(true);
    }

    /**
     * @param initialize whether the datasource list is read now; otherwise on {@link #refresh()}
     */
    public DatasourceComboBox(boolean initialize) {
        super(new BorderLayout());
        initComponents();
        addActions();
        if (initialize) {
            refresh();
        }
    }

    protected void initComponents() {
        dropdown = new JComboBox<>();
        actionPanel = new JPanel();
        actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.X_AXIS));
        add(dropdown, BorderLayout.CENTER);
        add(actionPanel, BorderLayout.EAST);
    }

    /** Hook for subclasses to add their action buttons. */
    protected void addActions() {
    }

    public void addAction(Action action) {
        actionPanel.add(CommonUI.createAccessoryButton(action));
    }

    /** Reads the gateway's datasource names again, keeping the selection. */
    public void refresh() {
        Object selected = dropdown.getSelectedItem();
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        model.addElement("");
        try {
            for (String name : DTGatewayInterface.getInstance().getDatasources(this).keySet()) {
                model.addElement(name);
            }
        } catch (GatewayException ex) {
            // Without the gateway's list only the default entry and the typed name remain.
        }
        dropdown.setModel(model);
        if (selected != null) {
            dropdown.setSelectedItem(selected);
        }
    }

    public void setEditable(boolean editable) {
        dropdown.setEditable(editable);
    }

    /** The chosen datasource name; "" for the project default. */
    public String getSelectedDatasource() {
        Object item = dropdown.isEditable() ? dropdown.getEditor().getItem() : dropdown.getSelectedItem();
        return item == null ? "" : item.toString();
    }

    public void setSelectedDatasource(String name) {
        dropdown.setSelectedItem(name == null ? "" : name);
    }

    public void addItemListener(ItemListener l) {
        dropdown.addItemListener(l);
    }

    public void removeItemListener(ItemListener l) {
        dropdown.removeItemListener(l);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        if (dropdown != null) {
            dropdown.setToolTipText(text);
        }
    }
}
