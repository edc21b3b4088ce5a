// Stand-in for the host platform: edits the attributes of a chart Y axis, one field per attribute.
package com.garvozo.ignition.designer.gui.chart;

import com.garvozo.ignition.common.gui.chart.Axis;
import com.garvozo.ignition.common.gui.chart.AxisAttribute;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class AxisEditPanel extends JPanel {
    private final Axis axis;
    private final Map<AxisAttribute, JComponent> fields = new EnumMap<>(AxisAttribute.class);

    /** Edits a copy of the axis; {@link #getAxis()} gives the edited copy. */
    public AxisEditPanel(Axis axis) {
        super(new GridLayout(0, 2, 5, 5));
        this.axis = new Axis(axis);
        for (AxisAttribute attr : AxisAttribute.values()) {
            JComponent field = createField(attr, this.axis.get(attr));
            fields.put(attr, field);
            add(new JLabel(attr.getName()));
            add(field);
        }
    }

    private JComponent createField(AxisAttribute attr, Object value) {
        if (attr == AxisAttribute.POSITION) {
            JComboBox<String> combo = new JComboBox<>(new String[]{"Left", "Right"});
            combo.setSelectedItem(value);
            return combo;
        }
        Class<?> type = attr.getType();
        if (type == Boolean.class) {
            return new JCheckBox("", Boolean.TRUE.equals(value));
        } else if (Number.class.isAssignableFrom(type)) {
            double d = value == null ? 0 : ((Number) value).doubleValue();
            // Unbounded: a spinner sizes its field to its bounds' text, Double.MAX_VALUE's 309 digits.
            return new JSpinner(new SpinnerNumberModel(Double.valueOf(d), null, null, Double.valueOf(1)));
        } else if (type == Color.class) {
            JButton button = new JButton(" ");
            button.setBackground((Color) value);
            button.addActionListener(e -> {
                Color c = JColorChooser.showDialog(this, attr.getName(), button.getBackground());
                if (c != null) {
                    button.setBackground(c);
                }
            });
            return button;
        }
        return new JTextField(value == null ? "" : value.toString());
    }

    public void setPositionEnabled(boolean enabled) {
        fields.get(AxisAttribute.POSITION).setEnabled(enabled);
    }

    /** The axis as edited. */
    public Axis getAxis() {
        for (Map.Entry<AxisAttribute, JComponent> e : fields.entrySet()) {
            AxisAttribute attr = e.getKey();
            JComponent field = e.getValue();
            Object value;
            if (field instanceof JComboBox) {
                value = ((JComboBox<?>) field).getSelectedItem();
            } else if (field instanceof JCheckBox) {
                value = ((JCheckBox) field).isSelected();
            } else if (field instanceof JSpinner) {
                value = ((Number) ((JSpinner) field).getValue()).doubleValue();
            } else if (field instanceof JButton) {
                value = field.getBackground();
            } else {
                value = ((JTextField) field).getText();
            }
            axis.set(attr, value);
        }
        return new Axis(axis);
    }
}
