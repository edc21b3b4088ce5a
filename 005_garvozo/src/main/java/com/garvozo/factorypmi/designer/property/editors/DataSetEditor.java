/*
 * Property editor for Dataset values: a label shows the current value's text, and a button opens a
 * DataSetEditorDialog on that dataset. When the dialog returns a non-null dataset, setValue stores
 * it and refreshes the label. When it does not, the bean, if it is a Component, fires
 * "cancel-editing". initComponents creates the label and dialog that setValue and inspect use, so
 * it has to run before either of them.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.DataSetEditorDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;

public class DataSetEditor extends ConfiguratorEditorSupport
{
    JButton inspectButton;
    JLabel display;
    DataSetEditorDialog viewer;

    protected void initComponents() {
        viewer = new DataSetEditorDialog();

        display = new JLabel("<Dataset rows:? cols:?>");

        inspectButton = new EditorButton(IconUtil.getIcon("table_sql_view"));
        inspectButton.setMargin(BUTTON_MARGIN);
        inspectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Dataset newVal = inspect();
                // Only a non-null result replaces the value. The cancel event is sent with old
                // value 0L and new value 1L because equal old and new values would keep Component
                // from firing it at all.
                if (newVal != null)
                    setValue(newVal);

                else if (bean instanceof Component)
                {
                    ((Component)bean).firePropertyChange("cancel-editing", 0L, 1L);
                }
            }
        });

        addGlue = false;

        // Cap min size
        display.setMinimumSize(new Dimension(0, 0));

        // The glue pushes the button to the right edge, and the 3-pixel strut keeps a gap between
        // the button and the label.
        panel.add(display);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(inspectButton);
    }

    public void setValue(Object o) {
        super.setValue(o);

        // Any non-null object is displayed through toString, even when it is not a Dataset.
        if (o != null)
            display.setText(o.toString());
        else
            display.setText("<No Data>");
    }


    /**
     * When the value is set but is not a Dataset, shows an error and returns null. A null value is
     * edited as a new empty BasicDataset, so the dialog always receives a dataset. The dialog's
     * result is returned as is.
     */
    protected Dataset inspect() {
        if (getValue() != null && !(getValue() instanceof Dataset)) {
            ErrorUtil.showError("The data is not a dataset.");
            return null;
        }

        Dataset value = (Dataset)getValue();
        if (value == null)
            value = new BasicDataset();

        return viewer.editDataSet(value);
    }
}
