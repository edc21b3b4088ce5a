/*
 * Builds a menu with one item per customizer of the beans currently shown in a PropertyTablePanel.
 * The menu is filled once at construction and rebuilt from scratch whenever the panel fires a
 * "multibeaninfo" change. Each rebuild creates fresh CustomizerAction objects bound to the same
 * panel, so the items follow the latest bean info.
 */
package com.garvozo.factorypmi.designer.model;

import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.factorypmi.designer.property.propertytable.PropertyTablePanel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class CustomizerMenu extends JMenu {
    PropertyTablePanel propertyTablePanel;

    public CustomizerMenu(final PropertyTablePanel propertyTablePanel) {
        super(BundleUtil.get().getStringLenient("fpmi.Menu.Component.Customizers"));
        setIcon(VectorIcons.get("customizer"));
        this.propertyTablePanel = propertyTablePanel;
        // Listening only to "multibeaninfo" keeps the menu in step with the panel; the new value
        // is cast to MultiBeanInfo and may be null, which yields the placeholder item.
        propertyTablePanel.addPropertyChangeListener("multibeaninfo", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // reset the menu items
                buildCustomizerMenu((MultiBeanInfo) evt.getNewValue());
            }
        });

        buildCustomizerMenu(propertyTablePanel.getBeanInfo());
    }

    private void buildCustomizerMenu(MultiBeanInfo beanInfo) {
        // Clearing first stops items from earlier bean info from piling up across rebuilds.
        removeAll();
        int count = 0;

        if (beanInfo != null && beanInfo.getBeanDescriptor() != null) {
            List<CustomizerDescriptor> customizers = beanInfo.getBeanDescriptor().getCustomizerDescriptors();
            if (customizers != null) {
                for (int i = 0; i < customizers.size(); i++) {
                    Action action = new CustomizerAction(customizers.get(i), propertyTablePanel);
                    // Overrides the descriptor's own accelerator by position: with three
                    // customizers the keys are ctrl U, ctrl 2 and ctrl 3, since index 1 maps to i
                    // + 1 = 2.
                    if (i == 0) {
                        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl U"));
                    } else {
                        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl " + (i + 1)));
                    }

                    JMenuItem menuItem = add(action);
                    menuItem.setName((String) action.getValue(Action.NAME));
                    menuItem.setToolTipText((String) action.getValue(Action.LONG_DESCRIPTION));
                    count++;
                }
            }
        }
        // A null bean info, null descriptor, null list or empty list all leave count at zero, so
        // the menu shows a single disabled "none" item instead of being empty.
        if (count == 0) {
            JMenuItem menuItem =
                new JMenuItem(BundleUtil.get().getString("words.none"));
            menuItem.setEnabled(false);
            add(menuItem);
        }
    }
}
