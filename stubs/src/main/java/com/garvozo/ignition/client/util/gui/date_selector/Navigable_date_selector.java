// Stand-in for the host platform: wraps a date selector and adds buttons that show the previous
// or next year and month, and an OK button that confirms the choice (COMMIT_ACTION, "COMMIT").
package com.garvozo.ignition.client.util.gui.date_selector;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class Navigable_date_selector extends JPanel implements Date_selector {
    private final Date_selector wrapped;
    private final JPanel navigation = new JPanel(new GridLayout(1, 4, 2, 0));
    private final JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
    private final JButton ok;
    private ActionListener listeners;

    public Navigable_date_selector(Date_selector wrapped) {
        this(wrapped, "OK");
    }

    public Navigable_date_selector(Date_selector wrapped, String okText) {
        super(new BorderLayout(0, 2));
        this.wrapped = wrapped;
        navigation.add(navButton("<<", "previous-year", Calendar.YEAR, false));
        navigation.add(navButton("<", "previous-month", Calendar.MONTH, false));
        navigation.add(navButton(">", "next-month", Calendar.MONTH, true));
        navigation.add(navButton(">>", "next-year", Calendar.YEAR, true));
        ok = new JButton(okText);
        ok.setName("ok");
        ok.addActionListener(e -> fire(COMMIT_ACTION, "COMMIT"));
        okPanel.add(ok);
        add(navigation, BorderLayout.NORTH);
        add(wrapped.getComponent(), BorderLayout.CENTER);
        add(okPanel, BorderLayout.SOUTH);
        wrapped.addActionListener(e -> fire(e.getID(), e.getActionCommand()));
    }

    private JButton navButton(String text, String name, int field, boolean up) {
        JButton b = new JButton(text);
        b.setName(name);
        b.setFocusable(false);
        b.addActionListener(e -> roll(field, up));
        return b;
    }

    private void fire(int id, String command) {
        if (listeners != null) {
            listeners.actionPerformed(new ActionEvent(this, id, command));
        }
    }

    public boolean isShowOkButton() {
        return okPanel.isVisible();
    }

    public void setShowOkButton(boolean show) {
        okPanel.setVisible(show);
        revalidate();
    }

    public boolean isShowNavigationButtons() {
        return navigation.isVisible();
    }

    public void setShowNavigationButtons(boolean show) {
        navigation.setVisible(show);
        revalidate();
    }

    public void setOKText(String text) {
        ok.setText(text);
    }

    public void addActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.add(listeners, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.remove(listeners, l);
    }

    public Date get_selected_date() {
        return wrapped.get_selected_date();
    }

    public void set_selected_date(Date date) {
        wrapped.set_selected_date(date);
    }

    public Date get_current_date() {
        return wrapped.get_current_date();
    }

    public void roll(int field, boolean up) {
        wrapped.roll(field, up);
    }

    public Locale get_locale() {
        return wrapped.get_locale();
    }

    public JComponent getComponent() {
        return this;
    }
}
