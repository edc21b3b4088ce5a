/*
 * Provides a popup for choosing a tab's icon image path plus its horizontal and vertical
 * alignment. The inner panel holds two single-selection alignment lists and an image path box.
 * When either changes while the selection model's ancestor is a TabAttributesPanel with a selected
 * tab, the panel builds a TabIconConfig into the popup's shared previewTabIconConfig and fires a
 * property change. When the selection model itself reports a change, the panel reloads its
 * controls from previewTabIconConfig with its listeners detached, so the reload does not echo back
 * as an edit. Ok hands the panel's current config to the selection model and hides the popup;
 * Cancel only hides it.
 */
package com.garvozo.factorypmi.designer.property.customizers.tabstrip;

import com.garvozo.factorypmi.designer.property.customizers.nstatebutton.ImagePathChoosingBox;
import com.garvozo.ignition.designer.gui.tools.ImageBrowser;
import com.garvozo.ignition.designer.gui.tools.ImageChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TabIconChooserPopup extends JPopupMenu implements ChangeListener {

    private TabIconChooserPanel tabIconChooserPanel;

    /**
     * Shared by the popup and its inner panel: the panel reads it when loading its controls and
     * replaces it on each edit, while setTabIconConfig below swaps it without notifying anyone.
     */
    private TabIconConfig previewTabIconConfig;

    private TabIconEditor.TabIconSelectionModel tabIconSelectionModel;
    private Component parentComponent;

    /**
     * The fields are assigned before init() because the inner panel's init reads parentComponent
     * to pick the owner for the image path box.
     */
    TabIconChooserPopup(TabIconEditor.TabIconSelectionModel tabIconSelectionModel,
                        TabIconConfig tabIconConfig,
                        Component component) {
        super();

        this.tabIconSelectionModel = tabIconSelectionModel;
        this.parentComponent = component;
        this.previewTabIconConfig = tabIconConfig;

        init();
    }

    public void init() {
        setSize(350, 375);

        setLayout(new BorderLayout());

        tabIconChooserPanel = new TabIconChooserPanel();

        add(tabIconChooserPanel, BorderLayout.CENTER);

        final ImageBrowser imageBrowser =
            tabIconChooserPanel.getImagePathChoosingBox().getImageBrowser();
        final ImageChooser imageChooser =
            tabIconChooserPanel.getImagePathChoosingBox().getImageChooser();

        // An "ancestor" change fires when the browser is added to or removed from a container
        // hierarchy; each time that happens while the image chooser is hidden, this popup is made
        // visible again.
        imageBrowser.addPropertyChangeListener("ancestor", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!imageChooser.isVisible()) {
                    setVisible(true);
                }
            }
        });

    }

    public void setTabIconConfig(TabIconConfig tabIconConfig) {
        this.previewTabIconConfig = tabIconConfig;
    }

    public TabIconChooserPanel getPanel() {
        return this.tabIconChooserPanel;
    }

    private class TabIconChooserPanel extends JPanel
        implements ListSelectionListener, ChangeListener {

        JList horizontalAlignmentList;
        JList verticalAlignmentList;

        ImagePathChoosingBox imagePathChoosingBox;

        TabIconAlignment[] horizontalTabIconAlignments;
        TabIconAlignment[] verticalTabIconAlignments;

        /**
         * These start at 0, which is SwingConstants.CENTER, until a config is loaded or a list
         * selection is made, so getIconConfig reports centered alignment before any choice.
         */
        private int horizontalAlignment;
        private int verticalAlignment;


        String iconPath;

        private JButton okButton;

        public ImagePathChoosingBox getImagePathChoosingBox() {
            return imagePathChoosingBox;
        }

        public TabIconChooserPanel() {
            init();
        }

        public void init() {
            TabIconAlignment[] horizontalAlignments = new TabIconAlignment[] {
                new TabIconAlignment(SwingConstants.LEFT, "Right"),
                new TabIconAlignment(SwingConstants.RIGHT, "Left"),
                new TabIconAlignment(SwingConstants.CENTER, "Center")
            };

            TabIconAlignment[] verticalAlignments = new TabIconAlignment[] {
                new TabIconAlignment(SwingConstants.TOP, "Bottom"),
                new TabIconAlignment(SwingConstants.BOTTOM, "Top"),
                new TabIconAlignment(SwingConstants.CENTER, "Center")
            };

            this.horizontalTabIconAlignments = horizontalAlignments;
            this.verticalTabIconAlignments = verticalAlignments;

            // The lists display each TabIconAlignment through its toString label but carry the int
            // code that ends up in the config.
            horizontalAlignmentList = new JList(horizontalTabIconAlignments);
            horizontalAlignmentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            verticalAlignmentList = new JList(verticalTabIconAlignments);
            verticalAlignmentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // The image path box gets the parent as its owner only when the parent is a dialog or
            // a frame; any other parent yields a null dialog owner.
            if (parentComponent instanceof JDialog) {
                imagePathChoosingBox = new ImagePathChoosingBox((JDialog)parentComponent);
            } else if (parentComponent instanceof JFrame) {
                imagePathChoosingBox = new ImagePathChoosingBox((JFrame)parentComponent);
            } else {
                imagePathChoosingBox = new ImagePathChoosingBox((JDialog)null);
            }

            JPanel horizontalAlignmentPanel = new JPanel(new BorderLayout());
            horizontalAlignmentPanel.add(horizontalAlignmentList, BorderLayout.NORTH);
            horizontalAlignmentPanel.setBorder(
                BorderFactory.createTitledBorder("Horizontal Alignment"));

            JPanel verticalAlignmentPanel = new JPanel(new BorderLayout());
            verticalAlignmentPanel.add(verticalAlignmentList, BorderLayout.NORTH);
            verticalAlignmentPanel.setBorder(BorderFactory.createTitledBorder("Vertical Alignment"));

            JPanel imagePathPanel = new JPanel(new BorderLayout());
            imagePathPanel.add(this.imagePathChoosingBox);
            imagePathPanel.setBorder(BorderFactory.createTitledBorder("Icon"));

            Box topRight = Box.createVerticalBox();
            topRight.add(horizontalAlignmentPanel);
            topRight.add(verticalAlignmentPanel);
            topRight.add(imagePathPanel);

            Box top = Box.createHorizontalBox();
            top.add(Box.createHorizontalStrut(5));
            top.add(Box.createHorizontalStrut(4));
            top.add(topRight);
            top.add(Box.createHorizontalStrut(5));

            JPanel buttons = new JPanel();
            okButton = new JButton("Ok");
            // Ok commits getIconConfig, which maps a null path to an empty string, into the
            // selection model before hiding the popup.
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    tabIconSelectionModel.setTabIconConfig(getIconConfig());
                    TabIconChooserPopup.this.setVisible(false);
                }
            });
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    TabIconChooserPopup.this.setVisible(false);
                }
            });
            buttons.add(okButton);
            buttons.add(cancelButton);

            JPanel bottom = new JPanel(new BorderLayout());
            bottom.add(buttons, BorderLayout.SOUTH);
            bottom.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            bottom.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            Box main = Box.createVerticalBox();
            main.add(Box.createVerticalStrut(4));
            main.add(top);
            main.add(Box.createVerticalStrut(4));
            main.add(bottom);
            main.add(Box.createVerticalStrut(4));

            add(main, BorderLayout.CENTER);

            addListeners();
        }

        protected void addListeners() {
            horizontalAlignmentList.getSelectionModel().addListSelectionListener(this);
            verticalAlignmentList.getSelectionModel().addListSelectionListener(this);
            imagePathChoosingBox.addChangeListener(this);
        }

        protected void removeListeners() {
            horizontalAlignmentList.getSelectionModel().removeListSelectionListener(this);
            verticalAlignmentList.getSelectionModel().removeListSelectionListener(this);
            imagePathChoosingBox.removeChangeListener(this);
        }

        /**
         * Fires for selection changes in both alignment lists; changes are ignored unless the
         * selection model's ancestor is a TabAttributesPanel that currently has a tab selected.
         */
        public void valueChanged(ListSelectionEvent e) {
            Component c = tabIconSelectionModel.getAncestorComponent();
            if ((c != null) &&
                (c instanceof TabAttributesPanel) &&
                (((TabAttributesPanel)c).getSelectedTab() != null)) {
                updateIcon();
            }
        }

        /**
         * Reads the current path and both selected list entries and keeps them as the live values
         * that getIconConfig later returns. Each list needs a selection here, which
         * setSelectedTabIcon establishes.
         */
        protected void updateIcon() {
            iconPath = imagePathChoosingBox.getPath();
            horizontalAlignment =
                    ((TabIconAlignment)horizontalAlignmentList.getSelectedValue()).code;
            verticalAlignment =
                    ((TabIconAlignment)verticalAlignmentList.getSelectedValue()).code;

            // This calls the panel's own setTabIconConfig, not the popup's, so a
            // "previewTabIconConfig" property change is fired on the panel.
            setTabIconConfig(new TabIconConfig(iconPath, horizontalAlignment, verticalAlignment));
        }

        public TabIconConfig getIconConfig() {
            TabIconConfig tabIconConfig = new TabIconConfig(
                    iconPath == null ? "" : iconPath, horizontalAlignment, verticalAlignment);
            return tabIconConfig;
        }

        /**
         * Loads the controls from previewTabIconConfig; with a null config the last live path and
         * alignments are shown again.
         */
        public void setSelectedTabIcon() {
            // Listeners are detached while the path and list selections are set, because each of
            // those changes could otherwise run updateIcon and overwrite previewTabIconConfig
            // partway through loading.
            removeListeners();

            if (previewTabIconConfig != null) {
                iconPath = previewTabIconConfig.getIconPath();
                horizontalAlignment = previewTabIconConfig.getHorizontalAlignment();
                verticalAlignment = previewTabIconConfig.getVerticalAlignment();
            }

            imagePathChoosingBox.setPath(iconPath);

            TabIconAlignment horizontalTabIconAlignment = null;
            TabIconAlignment verticalTabIconAlignment = null;

            // Matches by int code against the list's own entries; for example a stored horizontal
            // code of SwingConstants.CENTER selects the third entry.
            for (TabIconAlignment tabIconAlignment : horizontalTabIconAlignments) {
                if (tabIconAlignment.code == horizontalAlignment) {
                    horizontalTabIconAlignment = tabIconAlignment;
                }
            }

            for (TabIconAlignment tabIconAlignment : verticalTabIconAlignments) {
                if (tabIconAlignment.code == verticalAlignment) {
                    verticalTabIconAlignment = tabIconAlignment;
                }
            }

            // A code absent from the array, such as TOP stored as a horizontal value, falls back
            // to the RIGHT entry.
            if (horizontalTabIconAlignment == null) {
                horizontalTabIconAlignment =
                        new TabIconAlignment(SwingConstants.RIGHT, "Left");
            }

            if (verticalTabIconAlignment == null) {
                verticalTabIconAlignment = new TabIconAlignment(SwingConstants.BOTTOM, "TOP");
            }

            // setSelectedValue looks for the list element equal to the given object; because
            // TabIconAlignment.equals compares only codes, a fallback instance created above still
            // selects the list's own entry with that code. The true argument scrolls the match
            // into view.
            horizontalAlignmentList.setSelectedValue(horizontalTabIconAlignment, true);
            verticalAlignmentList.setSelectedValue(verticalTabIconAlignment, true);

            addListeners();
        }

        /**
         * Replaces the shared preview config and notifies property listeners on this panel with
         * the old and new values; firePropertyChange sends nothing when both are non-null and
         * equal by TabIconConfig.equals.
         */
        public void setTabIconConfig(TabIconConfig config) {
            TabIconConfig old = previewTabIconConfig;
            previewTabIconConfig = config;
            firePropertyChange("previewTabIconConfig", old, config);
        }

        /**
         * Unlike valueChanged, this also requires the event to come from the image path box, the
         * only change source this panel registers with.
         */
        public void stateChanged(ChangeEvent e) {
            Object source = e.getSource();
            Component c = tabIconSelectionModel.getAncestorComponent();
            if ((c != null) &&
                (c instanceof TabAttributesPanel) &&
                (((TabAttributesPanel)c).getSelectedTab() != null) &&
                (source == imagePathChoosingBox)) {
                updateIcon();
            }
        }

        private class TabIconAlignment {
            int code;
            String name;

            TabIconAlignment(int code, String name) {
                this.code = code;
                this.name = name;
            }

            public String toString() {
                return name;
            }

            /**
             * Equal to another entry or to an Integer with the same code, ignoring the label;
             * JList.setSelectedValue relies on this to match fallback instances.
             */
            public boolean equals(Object o) {
                if (o instanceof Integer) {
                    return ((Integer)o).intValue() == code;
                } else if (o instanceof TabIconAlignment) {
                    return ((TabIconAlignment)o).code == code;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Reacts only to changes from the selection model, reloading the panel from
     * previewTabIconConfig; events from any other source are ignored.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == tabIconSelectionModel) {
            this.getPanel().setSelectedTabIcon();
        }
    }
}
