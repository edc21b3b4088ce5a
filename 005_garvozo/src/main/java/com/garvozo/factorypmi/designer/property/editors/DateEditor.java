/*
 * Property editor for Date values: a label shows the value formatted with FORMAT, and a calendar
 * button opens a popup holding a date selector. The popup is built lazily on the first chooseDate
 * call. Each time it is shown, it loads the current value into the selector. When the selector
 * fires an action event with ID 2, actionPerformed stores the selected date through setValue and
 * hides the popup.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.ignition.client.util.gui.date_selector.Date_selector;
import com.garvozo.ignition.client.util.gui.date_selector.Date_selector_panel;
import com.garvozo.ignition.client.util.gui.date_selector.Navigable_date_selector;
import com.garvozo.ignition.client.util.gui.date_selector.Time_date_selector;
import com.garvozo.ignition.client.util.gui.date_selector.Titled_date_selector;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

public class DateEditor extends ConfiguratorEditorSupport implements ActionListener {
    private static final DateFormat FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss Z");

    JButton popupButton;
    JLabel display;
    Date_selector selector;
    JPopupMenu popup;

    protected void initComponents() {
        display = new JLabel("");

        // Cap min size
        display.setMinimumSize(new Dimension(0, 0));

        // The plain selector panel is wrapped three times. The outermost wrapper is the one this
        // editor listens to, reads from, and places in the popup.
        selector = new Titled_date_selector(new Navigable_date_selector(new Time_date_selector(new Date_selector_panel())));
        selector.addActionListener(this);

        popupButton = new EditorButton(IconUtil.getIcon("calendar", IconUtil.S_16));

        popupButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseDate();
            }
        });

        addGlue = false;
        panel.add(display);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(popupButton);

    }

    public void setValue(Object o) {
        super.setValue(o);

        // The value must be a Date or null. Any other type fails this cast with ClassCastException
        // after super.setValue has already stored it.
        if (o != null)
            display.setText(FORMAT.format((Date)o));
        else
            display.setText("<No Date>");
    }

    /**
     * Creates the popup only once and then reuses it. Overriding show reloads the selector from
     * getValue on every opening, so the popup starts at the stored date instead of the last date
     * picked. bind is called again on every invocation with the same button and popup.
     */
    protected void chooseDate() {

        if (popup == null) {
            popup = new JPopupMenu() {
                public void show(Component component, int x, int y) {
                    selector.set_selected_date((Date)getValue());

                    super.show(component, x, y);
                }
            };
            popup.setLayout(new BorderLayout());
            popup.add(selector.getComponent(), BorderLayout.CENTER);

            // The popup's size is fixed once, at creation, from the selector's preferred size at
            // that moment.
            popup.setPreferredSize(selector.getComponent().getPreferredSize());
        }

        JPopupMenuHelper.bind(popupButton, popup);
    }

    public void actionPerformed(ActionEvent e) {
        // Selector events with any other ID are ignored, so the popup stays open and the value is
        // not changed.
        if (e.getID() == 2) {
            setValue(selector.get_selected_date());
            popup.setVisible(false);
        }
    }
}
