// Stand-in for JIDE Grids combo boxes: the base of the combo boxes whose popup is a panel (a tree,
// a date or a font chooser) rather than a list. Items are shown and typed as text through
// convertElementToString/convertStringToElement.
package com.jidesoft.combobox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

public abstract class AbstractComboBox extends JComboBox<Object> {
    private PopupPanel popupPanel;
    private boolean keepPopupSize;
    private boolean stretchToFit = true;

    protected AbstractComboBox() {
        super(new DefaultComboBoxModel<>());
        setEditor(new ConvertingEditor());
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                          boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                setText(convertElementToString(value));
                return this;
            }
        });
    }

    /** Makes the panel shown as the popup. */
    public abstract PopupPanel createPopupComponent();

    /** The popup panel, made the first time it is asked for. */
    public PopupPanel getPopupPanel() {
        if (popupPanel == null) {
            popupPanel = createPopupComponent();
            popupPanel.setOwner(this);
        }
        return popupPanel;
    }

    /** Drops the popup panel so that the next popup makes a new one. */
    protected void resetPopupPanel() {
        if (popupPanel != null) {
            popupPanel.setOwner(null);
        }
        popupPanel = null;
    }

    /** The text shown for an item. */
    protected String convertElementToString(Object item) {
        return item == null ? "" : item.toString();
    }

    /** The item for text typed into the editor. */
    protected Object convertStringToElement(String text) {
        return text;
    }

    /** Any item can be selected, whether or not it is in the list. */
    @Override
    public void setSelectedItem(Object item) {
        if (!Objects.equals(item, getModel().getSelectedItem())) {
            getModel().setSelectedItem(item);
        }
    }

    public boolean isKeepPopupSize() {
        return keepPopupSize;
    }

    public void setKeepPopupSize(boolean keepPopupSize) {
        this.keepPopupSize = keepPopupSize;
    }

    public boolean isStretchToFit() {
        return stretchToFit;
    }

    public void setStretchToFit(boolean stretchToFit) {
        this.stretchToFit = stretchToFit;
    }

    @Override
    public void updateUI() {
        setUI(new BasicComboBoxUI() {
            @Override
            protected ComboPopup createPopup() {
                return new PanelPopup(comboBox);
            }

            /** Focus going into the popup panel (its spinner or fields) keeps the popup open. */
            @Override
            protected FocusListener createFocusListener() {
                FocusListener handler = super.createFocusListener();
                return new FocusListener() {
                    public void focusGained(FocusEvent e) {
                        handler.focusGained(e);
                    }

                    public void focusLost(FocusEvent e) {
                        Component to = e.getOppositeComponent();
                        if (to == null || !SwingUtilities.isDescendingFrom(to, (Component) popup)) {
                            handler.focusLost(e);
                        }
                    }
                };
            }
        });
    }

    /** The popup: the popup panel instead of the list. */
    private static class PanelPopup extends BasicComboPopup {
        private Dimension size;

        PanelPopup(JComboBox<Object> combo) {
            super(combo);
        }

        @Override
        protected void configurePopup() {
            setLayout(new java.awt.BorderLayout());
            setFocusable(false);
        }

        @Override
        public void show() {
            AbstractComboBox owner = (AbstractComboBox) comboBox;
            owner.firePopupMenuWillBecomeVisible();
            PopupPanel panel = owner.getPopupPanel();
            if (panel.getParent() != this) {
                removeAll();
                add(panel);
            }
            panel.showItem(owner.getSelectedItem());
            Dimension pref = panel.getPreferredSize();
            if (size == null || !owner.isKeepPopupSize()) {
                size = new Dimension(owner.isStretchToFit() ? Math.max(pref.width, owner.getWidth()) : pref.width,
                        pref.height);
            }
            setPopupSize(size);
            show(owner, 0, owner.getHeight());
        }

        /**
         * Out of the selected path the popup closes, unless a combo box of its panel shows its list there (a popup
         * menu too): then it stays open and takes the path back when the list closes.
         */
        @Override
        public void menuSelectionChanged(boolean isIncluded) {
            if (isIncluded) {
                super.menuSelectionChanged(true);
                return;
            }
            MenuSelectionManager manager = MenuSelectionManager.defaultManager();
            manager.addChangeListener(new ChangeListener() {
                private boolean listShown;

                public void stateChanged(ChangeEvent e) {
                    MenuElement[] path = manager.getSelectedPath();
                    if (path.length > 0 && path[0].getComponent() instanceof JPopupMenu list
                            && SwingUtilities.isDescendingFrom(list.getInvoker(), PanelPopup.this)) {
                        listShown = true;
                        return;
                    }
                    manager.removeChangeListener(this);
                    if (listShown && path.length == 0) {
                        manager.setSelectedPath(new MenuElement[] {PanelPopup.this});
                    } else {
                        PanelPopup.super.menuSelectionChanged(false);
                    }
                }
            });
        }
    }

    /** Shows items as their text; typed text becomes an item through convertStringToElement. */
    private class ConvertingEditor extends BasicComboBoxEditor {
        private Object item;

        @Override
        public void setItem(Object anObject) {
            item = anObject;
            editor.setText(convertElementToString(anObject));
        }

        @Override
        public Object getItem() {
            String text = editor.getText();
            return text.equals(convertElementToString(item)) ? item : convertStringToElement(text);
        }
    }
}
