// Stand-in for the host platform: one radio button per choice; the chosen one is the
// "selectedChoice" property.
package com.garvozo.ignition.client.util.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class JRadioButtonChoice<T> extends JPanel {
    private final List<T> choices;
    private final List<JRadioButton> buttons = new ArrayList<>();
    private T selected;

    /**
     * @param axis BoxLayout axis of the buttons (0 in a row, 1 in a column)
     */
    public JRadioButtonChoice(List<T> choices, int axis) {
        setLayout(new BoxLayout(this, axis == 0 ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        this.choices = new ArrayList<>(choices);
        ButtonGroup group = new ButtonGroup();
        for (T choice : this.choices) {
            JRadioButton b = new JRadioButton(choice.toString());
            b.addActionListener(e -> setSelectedChoice(choice));
            group.add(b);
            buttons.add(b);
            add(b);
        }
        if (!this.choices.isEmpty()) {
            setSelectedChoice(this.choices.get(0));
        }
    }

    /** A choice of the constants of the enum. */
    public static <E extends Enum<E>> JRadioButtonChoice<E> forEnum(Class<E> type, int axis) {
        return new JRadioButtonChoice<>(java.util.Arrays.asList(type.getEnumConstants()), axis);
    }

    public T getSelectedChoice() {
        return selected;
    }

    public void setSelectedChoice(T choice) {
        int i = choices.indexOf(choice);
        if (i < 0) {
            return;
        }
        T old = selected;
        selected = choice;
        buttons.get(i).setSelected(true);
        firePropertyChange("selectedChoice", old, choice);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (JRadioButton b : buttons) {
            b.setEnabled(enabled);
        }
    }
}
