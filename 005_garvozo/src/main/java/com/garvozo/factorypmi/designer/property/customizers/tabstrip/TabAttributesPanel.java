/*
 * Edits the attributes of one tab of a PMITabStrip inside the designer, through a general panel, a
 * panel for the selected state, a panel for the unselected state and an Apply To All button. The
 * panel looks up the dataset row whose NAME matches the strip's selected tab and wraps it in
 * selectedTab. Most edits set attributes on selectedTab, and clicking the general panel's Apply
 * button commits them into a fresh copy of the strip's dataset. Whenever this panel sets the
 * strip's data or selection, it first detaches itself as a PropertyChangeListener so it does not
 * re-enter propertyChange. Selection changes made elsewhere rebuild selectedTab and reload every
 * control, with the control listeners detached during the reload.
 */
package com.garvozo.factorypmi.designer.property.customizers.tabstrip;

import com.garvozo.factorypmi.application.components.tabstrip.DemoStyleTabRenderer;
import com.garvozo.factorypmi.application.components.tabstrip.FolderStyleTabRenderer;
import com.garvozo.factorypmi.application.components.tabstrip.PMITabStrip;
import com.garvozo.factorypmi.application.components.tabstrip.TabAttribute;
import com.garvozo.factorypmi.application.components.tabstrip.TabComponent;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.FontChooser;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One outer instance handles three kinds of event: strip property changes, actions from the font
 * buttons, gradient checkboxes and Apply To All, and change events from the color editors and icon
 * editor models. Each handler picks its work by comparing the event source with the fields below.
 */
public class TabAttributesPanel extends JPanel implements PropertyChangeListener, ActionListener, ChangeListener {
    /**
     * Loaded once from a path relative to this class's package; shown only on the Apply To All
     * button.
     */
    private static final ImageIcon greenCheckIcon = new ImageIcon(TabAttributesPanel.class.getResource("images/ok.png"));
    private JPanel generalPanel;
    private JPanel selectedPanel;
    private JPanel unselectedPanel;
    /**
     * A keyed bag of controls handed to the selected-state panel. Each control is also assigned to
     * a selected* field, so the map entry and the field refer to the same instance.
     */
    private HashMap<String, Object> selectMap;
    private HashMap<String, Object> unselectMap;
    /**
     * An editable combo of window names. Its current value is used by Apply, by reselectTab and,
     * through its editor text, by propertyChange.
     */
    private JComboBox windowNameField;
    private JTextField displayNameField;
    private ColorEditor hoverColor;
    private JTextField mouseoverTextField;
    private JButton applyToAllButton;
    /**
     * The icon editors are created with this panel as their second argument. stateChanged matches
     * their models, not the editors themselves, as event sources.
     */
    private TabIconEditor unselectedTabIconEditor;
    private TabIconEditor selectedTabIconEditor;

    //Selected Panel Components
    private JButton selectedImagePathPopupBtn;
    private ColorEditor selectedBGColor;
    private ColorEditor selectedFGColor;
    private JButton selectedFont;
    private ColorEditor selectedGradientStartColor;
    private ColorEditor selectedGradientEndColor;
    private JCheckBox selectedGradient;
    /**
     * Rebuilt from the tab's attributes on every populateFieldsBasedOnSelectedTab call and then
     * installed into the matching icon editor.
     */
    private TabIconConfig selectedTabIconConfig;

    //Unselected Panel Components
    private JButton unselectedImagePathPopupBtn;
    private ColorEditor unselectedBGColor;
    private ColorEditor unselectedFGColor;
    private JButton unselectedFont;
    private ColorEditor unselectedGradientStartColor;
    private ColorEditor unselectedGradientEndColor;
    private JCheckBox unselectedGradient;
    private TabIconConfig unselectedTabIconConfig;

    //The tab strip we are observing
    private PMITabStrip fauxTabStrip;
    //The TabComponent of the tab currently selected in the tab strip
    private TabComponent selectedTab;

    /**
     * Used only to list the project's window names for the combo.
     */
    private VisionDesignerImpl context;

    public TabAttributesPanel(PMITabStrip fauxTabStrip, VisionDesignerImpl context) {
        super();
        this.fauxTabStrip = fauxTabStrip;
        this.context = context;
        // Find the row whose NAME equals the strip's selected name. The first match wins and the
        // loop stops, so with duplicate names later rows are never chosen. With no match
        // selectedTab stays null, the controls stay empty and the edit handlers skip their writes.
        String selectedTabName = fauxTabStrip.getSelectedTab();
        BasicDataset tabData = (BasicDataset) fauxTabStrip.getTabData();
        int renderer;
        for (int row = 0; row < tabData.getRowCount(); row++) {
            if (selectedTabName.equals(TabAttribute.NAME.getString(row, tabData))) {
                this.selectedTab = new TabComponent(row, tabData);
                renderer = fauxTabStrip.getRenderer();
                // Renderer code 1 installs DemoStyleTabRenderer and code 2 installs
                // FolderStyleTabRenderer. Any other code keeps the renderer the TabComponent was
                // built with, which the orientation call below still uses.
                switch (renderer) {
                    case 1:
                        this.selectedTab.setTabRenderer(new DemoStyleTabRenderer());
                        break;
                    case 2:
                        this.selectedTab.setTabRenderer(new FolderStyleTabRenderer());
                        break;
                    default:
                        break;
                }
                selectedTab.getTabRenderer().setOrientation(fauxTabStrip.getOrientation());
                break;
            }
        }
        fauxTabStrip.addPropertyChangeListener(this);
        // The order matters: the controls must exist before populateFieldsBasedOnSelectedTab
        // writes the tab's values into them.
        initComponents();
        addComponents();
        populateFieldsBasedOnSelectedTab();
    }

    private void initComponents() {
        // GeneralPanel is built first because its initComponents assigns windowNameField,
        // displayNameField, hoverColor and mouseoverTextField on this outer instance.
        generalPanel = new GeneralPanel();
        // The maps must exist before either SelectedOrUnselectedPanel is built, because each one
        // reads all of its controls from its map by key.
        createSelectedAndUnselectedMaps();
        selectedPanel = new SelectedOrUnselectedPanel(selectMap);
        unselectedPanel = new SelectedOrUnselectedPanel(unselectMap);
        applyToAllButton = new JButton("Apply To All", greenCheckIcon);
        // Apply To All is handled by this class's actionPerformed, which matches the button by
        // identity.
        applyToAllButton.addActionListener(this);
    }

    private void createSelectedAndUnselectedMaps() {

        // Each put also assigns its control to an outer field. stateChanged and actionPerformed
        // compare event sources against those fields, so both must refer to the same instance.
        selectMap = new HashMap<>();
        selectMap.put("ImagePathDialogBtn", selectedImagePathPopupBtn = new JButton());
        selectMap.put("BGColor", selectedBGColor = new ColorEditor());
        selectMap.put("FGColor", selectedFGColor = new ColorEditor());
        selectMap.put("Font", selectedFont = new JButton());
        selectMap.put("GradientStartColor", selectedGradientStartColor = new ColorEditor());
        selectMap.put("GradientEndColor", selectedGradientEndColor = new ColorEditor());
        selectMap.put("Gradient", selectedGradient = new JCheckBox("Use Gradient"));
        // This string is both the border title and the switch that SelectedOrUnselectedPanel uses
        // to choose SELECTED_* over UNSELECTED_* attributes. It is compared with equals against
        // "When Selected", so changing the text here alone would send this panel down the
        // unselected branch.
        selectMap.put("selectedOrUnselected", "When Selected");
        selectMap.put("tabIconEditor", selectedTabIconEditor = new TabIconEditor(null, this));

        unselectMap = new HashMap<>();
        unselectMap.put("ImagePathDialogBtn", unselectedImagePathPopupBtn = new JButton());
        unselectMap.put("BGColor", unselectedBGColor = new ColorEditor());
        unselectMap.put("FGColor", unselectedFGColor = new ColorEditor());
        unselectMap.put("Font", unselectedFont = new JButton());
        unselectMap.put("GradientStartColor", unselectedGradientStartColor = new ColorEditor());
        unselectMap.put("GradientEndColor", unselectedGradientEndColor = new ColorEditor());
        unselectMap.put("Gradient", unselectedGradient = new JCheckBox("Use Gradient"));
        // Any value other than "When Selected" sends the panel down the UNSELECTED_* branch.
        unselectMap.put("selectedOrUnselected", "When Unselected");
        unselectMap.put("tabIconEditor", unselectedTabIconEditor = new TabIconEditor(null, this));
    }

    private void addComponents() {

        // The columns are 15-pixel gutters around three FILL columns at indices 1, 3 and 5. The
        // panels sit in FILL row 1 and the button in PREFERRED row 3, so "3,3" places Apply To All
        // under the selected panel.
        double size[][] = {{15.0, TableLayout.FILL, 15.0, TableLayout.FILL, 15.0, TableLayout.FILL, 15.0}, {10.0, TableLayout.FILL, 10.0, TableLayout.PREFERRED, 10.0}};
        setLayout(new TableLayout(size));
        add(generalPanel, "1,1");
        add(selectedPanel, "3,1");
        add(unselectedPanel, "5,1");
        add(applyToAllButton, "3,3");

        // The gradient controls stay disabled when no tab matched. Otherwise the renderer's
        // isGradientCapable decides, and propertyChange applies the same rule again after a
        // renderer change.
        boolean isGradientCapable = false;
        if (selectedTab != null) {
            isGradientCapable = selectedTab.getTabRenderer().isGradientCapable();
        }

        selectedGradient.setEnabled(isGradientCapable);
        selectedGradientStartColor.setEnabled(isGradientCapable);
        selectedGradientEndColor.setEnabled(isGradientCapable);
        unselectedGradient.setEnabled(isGradientCapable);
        unselectedGradientStartColor.setEnabled(isGradientCapable);
        unselectedGradientEndColor.setEnabled(isGradientCapable);
    }

    /**
     * Make sure the instance field selectedTab is the right one
     * based on what's in the faux TabStrip. In other words, based on the name field of
     * the TabStrip. This is used when something outside of this class
     * changes the selected tab of the faux TabStrip.
     */
    private void updateSelectedTabFromDataSet() {
        assert fauxTabStrip != null;
        String selectedTabName = fauxTabStrip.getSelectedTab();
        BasicDataset tabData = (BasicDataset) fauxTabStrip.getTabData();
        int renderer;
        // Same lookup as in the constructor, but it returns at the first matching row. The null
        // assignment below is therefore reached only when no row matches, which includes an empty
        // dataset.
        for (int row = 0; row < tabData.getRowCount(); row++) {
            String tabName = TabAttribute.NAME.getString(row, tabData);
            if (selectedTabName.equals(tabName)) {
                selectedTab = new TabComponent(row, tabData);
                renderer = fauxTabStrip.getRenderer();
                // Renderer codes 1 and 2 map to the same classes as in the constructor; any other
                // code keeps the built-in renderer.
                switch (renderer) {
                    case 1:
                        selectedTab.setTabRenderer(new DemoStyleTabRenderer());
                        break;
                    case 2:
                        selectedTab.setTabRenderer(new FolderStyleTabRenderer());
                        break;
                    default:
                        break;
                }
                selectedTab.getTabRenderer().setOrientation(fauxTabStrip.getOrientation());
                return;
            }
        }
        //If there is no matching TabComponent
        selectedTab = null;
    }

    /**
     * Writes the selected tab's row, as held by selectedTab, into the strip's current dataset. It
     * is detached as a listener meanwhile so the set does not re-enter propertyChange.
     */
    private void updateDataSetFromSelectedTab() {
        // Copies every column of the selected row by index from the TabComponent's dataset into a
        // copy of the strip's dataset, so both datasets must share a column order. Only that one
        // row changes: with selectedTab on row 1, rows 0 and 2 keep the strip's values.
        // selectedTab must be non-null here.
        Dataset tabCopy = selectedTab.getTabData();
        BasicDataset newTabData = new BasicDataset(fauxTabStrip.getTabData());
        int row = selectedTab.getRow();
        for (int col = 0; col < tabCopy.getColumnCount(); col++) {
            newTabData.setValueAt(row, col, tabCopy.getValueAt(row, col));
        }
        fauxTabStrip.removePropertyChangeListener(this);
        fauxTabStrip.setTabData(newTabData);
        fauxTabStrip.addPropertyChangeListener(this);
    }

    public JPanel getGeneralPanel() {
        return generalPanel;
    }

    public TabComponent getSelectedTab() {
        return selectedTab;
    }

    /**
     * Edits the attributes shared by both states: window name, display name, mouseover text and
     * hover color. The combo and text fields write straight to the dataset through modifyTab,
     * while the Apply button commits whatever selectedTab holds. Other handlers in the outer class
     * commit their edits by clicking Apply.
     */
    public class GeneralPanel extends JPanel {
        private JButton applyButton;
        /**
         * Stays false while the constructor runs. The combo selection set during initComponents,
         * after its listener is attached, therefore never reaches modifyTab or the strip. The text
         * timers check this flag only when they fire.
         */
        private boolean started = false;
        /**
         * Kept as fields so removeListeners can detach exactly the instances that addListeners
         * attached.
         */
        private WindowNameFieldListener windowListener = new WindowNameFieldListener();
        private DisplayNameFieldListener displayListener = new DisplayNameFieldListener();
        private MouseoverFieldListener mouseoverListener = new MouseoverFieldListener();

        public GeneralPanel() {
            super();
            this.setBorder(BorderFactory.createTitledBorder("General"));
            initComponents();
            addComponents();
            started = true;
        }

        public JButton getApplyButton() {
            return applyButton;
        }

        private void initComponents() {
            // The choices are the project's window names in alphabetical order. Because the combo
            // is editable, a name outside that list can also be typed.
            windowNameField = new JComboBox<>(context.getRoot().getWindowCache().getWindowNamesAlphabetical().toArray());
            windowNameField.setEditable(true);
            displayNameField = new JTextField();
            hoverColor = new ColorEditor();
            mouseoverTextField = new JTextField();
            addListeners();
            applyButton = new JButton("Apply");
            // Writes the three general fields into selectedTab, selects the named window on the
            // strip, writes the selected row into the dataset, then installs one more fresh copy
            // of the dataset. Each strip setter runs with this panel detached, so propertyChange
            // does not rebuild selectedTab partway through. Nothing happens when no tab matched.
            applyButton.addActionListener(e -> {
                if (selectedTab != null) {
                    selectedTab.setTabAttribute(TabAttribute.NAME, windowNameField.getSelectedItem().toString());
                    selectedTab.setTabAttribute(TabAttribute.DISPLAY_NAME, displayNameField.getText());
                    selectedTab.setTabAttribute(TabAttribute.MOUSEOVER_TEXT, mouseoverTextField.getText());
                    fauxTabStrip.removePropertyChangeListener(TabAttributesPanel.this);
                    // This runs before the dataset write. For a renamed tab, the strip's selected
                    // name matches no row until updateDataSetFromSelectedTab stores the new NAME.
                    fauxTabStrip.setSelectedTab(windowNameField.getSelectedItem().toString());
                    fauxTabStrip.addPropertyChangeListener(TabAttributesPanel.this);
                    updateDataSetFromSelectedTab();
                    // A second copy of the dataset just written is installed, so the strip
                    // receives a new dataset instance once more.
                    BasicDataset tabData = new BasicDataset(fauxTabStrip.getTabData());
                    fauxTabStrip.removePropertyChangeListener(TabAttributesPanel.this);
                    fauxTabStrip.setTabData(tabData);
                    fauxTabStrip.addPropertyChangeListener(TabAttributesPanel.this);
                }
            });
            //set fields based on selected tab
            if (selectedTab != null) {
                windowNameField.setSelectedItem(selectedTab.getTabAttribute(TabAttribute.NAME));
                displayNameField.setText((String) selectedTab.getTabAttribute(TabAttribute.DISPLAY_NAME));
                hoverColor.setSelectedColor((Color) selectedTab.getTabAttribute(TabAttribute.HOVER_COLOR));
                mouseoverTextField.setText((String) selectedTab.getTabAttribute(TabAttribute.MOUSEOVER_TEXT));
            }

            // hoverColor reports to the outer stateChanged rather than to a GeneralPanel listener.
            // It is therefore not covered by addListeners or removeListeners, and
            // populateColorField detaches it separately.
            hoverColor.addChangeListener(TabAttributesPanel.this);
        }

        private void addComponents() {
            // Twelve 25-pixel rows plus a 15-pixel bottom margin; only rows 0 to 7 are filled,
            // with four label and control pairs.
            double size[][] = {{15.0, TableLayout.FILL, 15.0}, {25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 15.0}};
            setLayout(new TableLayout(size));
            add(new JLabel("Window Name"), "1, 0");
            add(windowNameField, "1, 1");
            add(new JLabel("Display Name"), "1, 2");
            add(displayNameField, "1, 3");
            add(new JLabel("Mouseover Text"), "1, 4");
            add(mouseoverTextField, "1, 5");
            add(new JLabel("Hover Color"), "1, 6");
            add(hoverColor, "1, 7");
        }

        /**
         * Add all the listeners for this panel.
         * Helper method for initComponents
         */
        void addListeners() {

            // The combo reacts to every action event. The text fields react to document events
            // through their debounced listeners.
            windowNameField.addActionListener(windowListener);

            displayNameField.getDocument().addDocumentListener(displayListener);

            mouseoverTextField.getDocument().addDocumentListener(mouseoverListener);
        }

        /**
         * Remove all the listeners for this panel.
         * Helper method for populateFieldsBasedOnSelectedTab
         */
        void removeListeners() {
            // Must mirror addListeners exactly. A listener left attached would turn a programmatic
            // field update into a dataset write or a strip reselect.
            windowNameField.removeActionListener(windowListener);

            displayNameField.getDocument().removeDocumentListener(displayListener);

            mouseoverTextField.getDocument().removeDocumentListener(mouseoverListener);
        }

        /**
         * Renames the current row first, then selects that name on the strip while this panel is
         * still attached as a listener. propertyChange then runs, finds the row under its new NAME
         * and reloads every field. When the strip is not observable, propertyChange does no rename
         * of its own, so reversing the two steps would make the lookup search for a name no row
         * holds yet.
         */
        private class WindowNameFieldListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (started) {
                    String windowName = windowNameField.getSelectedItem().toString();
                    modifyTab(TabAttribute.NAME.toString(), windowName);
                    fauxTabStrip.setSelectedTab(windowName);
                }
            }

        }

        private class DisplayNameFieldListener extends CatchAllListener {
            /**
             * A non-repeating 500 ms timer that each change restarts, so only the text present 500
             * ms after the last edit is written. Four keystrokes 100 ms apart produce a single
             * modifyTab call carrying the full text. The started check runs when the timer fires,
             * not when the edit happens.
             */
            private Timer timer = new Timer(500, e -> {
                if (started) {
                    modifyTab(TabAttribute.DISPLAY_NAME.toString(), displayNameField.getText());
                }
            });

            DisplayNameFieldListener() {
                timer.setRepeats(false);
            }

            @Override
            protected void onChange() {
                // Stopping first makes start count the full delay again from this edit.
                if (timer.isRunning()) {
                    timer.stop();
                }
                timer.start();
            }
        }

        private class MouseoverFieldListener extends CatchAllListener {
            /**
             * The same debounce as the display name field, but it writes MOUSEOVER_TEXT.
             */
            private Timer timer = new Timer(500, e -> {
                if (started) {
                    modifyTab(TabAttribute.MOUSEOVER_TEXT.toString(), mouseoverTextField.getText());
                }
            });

            MouseoverFieldListener() {
                timer.setRepeats(false);
            }

            @Override
            protected void onChange() {
                if (timer.isRunning()) {
                    timer.stop();
                }
                timer.start();
            }
        }
    }


    /**
     * One instance per tab state, both laid out the same way. The controls come from the map built
     * in createSelectedAndUnselectedMaps, the title string picks which attribute family is loaded,
     * and every value change goes to the outer listeners.
     */
    private class SelectedOrUnselectedPanel extends JPanel {

        Map<String, Object> components;
        ColorEditor bgColor;
        ColorEditor fgColor;
        ColorEditor gradientStartColor;
        ColorEditor gradientEndColor;
        JButton font;
        JButton imagePathDialogBtn;
        JCheckBox gradient;
        TabIconEditor tabIconEditor;

        public SelectedOrUnselectedPanel(Map<String, Object> components) {
            super();
            this.setBorder(BorderFactory.createTitledBorder((String) components.get("selectedOrUnselected")));
            this.components = components;
            initComponents();
            addComponents();
        }

        private void initComponents() {
            // Each key must be present with the matching type. A missing key gives null here,
            // which fails when the control is bound or added.
            bgColor = (ColorEditor) components.get("BGColor");
            fgColor = (ColorEditor) components.get("FGColor");
            font = (JButton) components.get("Font");
            imagePathDialogBtn = (JButton) components.get("ImagePathDialogBtn");
            gradientStartColor = (ColorEditor) components.get("GradientStartColor");
            gradientEndColor = (ColorEditor) components.get("GradientEndColor");
            gradient = (JCheckBox) components.get("Gradient");
            tabIconEditor = (TabIconEditor) components.get("tabIconEditor");

            // Clicking the icon button opens the icon editor's popup menu through
            // JPopupMenuHelper.
            JPopupMenuHelper.bind(imagePathDialogBtn, tabIconEditor.getPopup());


            if (selectedTab != null) {
                if (components.get("selectedOrUnselected").equals("When Selected")) {
                    bgColor.setSelectedColor((Color) selectedTab.getTabAttribute(TabAttribute.SELECTED_BACKGROUND_COLOR));
                    fgColor.setSelectedColor((Color) selectedTab.getTabAttribute(TabAttribute.SELECTED_FOREGROUND_COLOR));
                    // The font is read through TypeUtilities.coerce because actionPerformed stores
                    // a chosen font coerced to a String; coercing back rebuilds a Font for the
                    // button's face and label.
                    Font sf = (Font) TypeUtilities.coerce(selectedTab.getTabAttribute(TabAttribute.SELECTED_FONT), Font.class);
                    font.setText(sf.getFamily());
                    font.setFont(sf);
                    imagePathDialogBtn.setText("Edit Tab Icon");
                    gradientStartColor.setSelectedColor((Color) selectedTab.getTabAttribute(TabAttribute.SELECTED_GRADIENT_START_COLOR));
                    gradientEndColor.setSelectedColor((Color) selectedTab.getTabAttribute(TabAttribute.SELECTED_GRADIENT_END_COLOR));
                    gradient.setSelected((Boolean) selectedTab.getTabAttribute(TabAttribute.USE_SELECTED_GRADIENT));
                    tabIconEditor.setTabIconConfig(new TabIconConfig(
                                    (String) selectedTab.getTabAttribute(TabAttribute.SELECTED_IMAGE_PATH),
                                    (Integer) selectedTab.getTabAttribute(TabAttribute.SELECTED_IMAGE_HORIZONTAL_ALIGNMENT),
                                    (Integer) selectedTab.getTabAttribute(TabAttribute.SELECTED_IMAGE_VERTICAL_ALIGNMENT)
                            )

                    );
                } else {
                    bgColor.setSelectedColor((Color) selectedTab.getTabAttribute(TabAttribute.UNSELECTED_BACKGROUND_COLOR));
                    fgColor.setSelectedColor((Color) selectedTab.getTabAttribute(TabAttribute.UNSELECTED_FOREGROUND_COLOR));
                    Font sf = (Font) TypeUtilities.coerce(selectedTab.getTabAttribute(TabAttribute.UNSELECTED_FONT), Font.class);
                    font.setText(sf.getFamily());
                    font.setFont(sf);
                    imagePathDialogBtn.setText("Edit Tab Icon");
                    gradientStartColor.setSelectedColor((Color) selectedTab.getTabAttribute(TabAttribute.UNSELECTED_GRADIENT_START_COLOR));
                    gradientEndColor.setSelectedColor((Color) selectedTab.getTabAttribute(TabAttribute.UNSELECTED_GRADIENT_END_COLOR));
                    gradient.setSelected((Boolean) selectedTab.getTabAttribute(TabAttribute.USE_UNSELECTED_GRADIENT));
                    tabIconEditor.setTabIconConfig(new TabIconConfig(
                                    (String) selectedTab.getTabAttribute(TabAttribute.UNSELECTED_IMAGE_PATH),
                                    (Integer) selectedTab.getTabAttribute(TabAttribute.UNSELECTED_IMAGE_HORIZONTAL_ALIGNMENT),
                                    (Integer) selectedTab.getTabAttribute(TabAttribute.UNSELECTED_IMAGE_VERTICAL_ALIGNMENT)
                            )
                    );
                }
            }

            // Listeners are attached only after the initial values are loaded, so loading does not
            // fire the outer handlers. The outer class dispatches by comparing the source with
            // these controls, or with the editor's model for the icon editor.
            bgColor.addChangeListener(TabAttributesPanel.this);
            fgColor.addChangeListener(TabAttributesPanel.this);
            font.addActionListener(TabAttributesPanel.this);
            gradientStartColor.addChangeListener(TabAttributesPanel.this);
            gradientEndColor.addChangeListener(TabAttributesPanel.this);
            gradient.addActionListener(TabAttributesPanel.this);
            tabIconEditor.addChangeListener(TabAttributesPanel.this);


        }

        private void addComponents() {
            // Thirteen 25-pixel rows plus a 15-pixel margin, one row per label or control from row
            // 0 to row 12. The PREFERRED column sizes to the widest control.
            double size[][] = {{15.0, TableLayout.PREFERRED, 15.0}, {25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 25.0, 15.0}};
            setLayout(new TableLayout(size));
            add(new JLabel("Background Color"), "1,0");
            add(bgColor, "1,1");
            add(new JLabel("Foreground Color"), "1,2");
            add(fgColor, "1,3");
            add(new JLabel("Font"), "1,4");
            add(font, "1,5");
            add(new JLabel("Gradient Start Color"), "1,6");
            add(gradientStartColor, "1,7");
            add(new JLabel("Gradient End Color"), "1,8");
            add(gradientEndColor, "1,9");
            add(gradient, "1,10");
            add(new JLabel("Tab Icon"), "1,11");
            add(imagePathDialogBtn, "1,12");
        }
    }
    /**
     * Change values in the dataset
     * referenced by the tab strip using
     * the selected TabComponent.
     *
     * @param attributeString name of the TabAttribute whose value is changed
     * @param value           New value of TabAttribute
     */
    private void modifyTab(String attributeString, Object value) {
        // Nothing changes when no tab matched or when the stored row index is past the end. For
        // example, row 3 is skipped once the strip holds only 3 rows, numbered 0 to 2.
        if (selectedTab != null) {
            if (selectedTab.getRow() >= fauxTabStrip.getTabData().getRowCount()) { //the selected row no longer exists in the tab data
                return;
            }
            BasicDataset tabData = new BasicDataset(fauxTabStrip.getTabData());
            // The column index comes from selectedTab's dataset but is applied to the strip's
            // copy, so the two must share a column layout. This method writes only to that copy
            // and never calls setTabAttribute on selectedTab.
            int atNum = selectedTab.getTabData().getColumnIndex(attributeString);
            tabData.setValueAt(selectedTab.getRow(), atNum, value);
            // Detached during the set so the strip's events from this write do not re-enter
            // propertyChange.
            fauxTabStrip.removePropertyChangeListener(this);
            fauxTabStrip.setTabData(tabData);
            fauxTabStrip.addPropertyChangeListener(this);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // A selection change from outside this panel: first store the combo's text as NAME on the
        // previous row, then rebuild selectedTab and reload every control.
        if ("selectedTab".equals(e.getPropertyName())) {
            Object source = e.getSource();
            if (source instanceof PMITabStrip) {
                PMITabStrip strip = (PMITabStrip) source;
                if (strip.isObservable()) {
                    // getEditor().getItem() reads what is typed in the editable combo, including
                    // text not yet committed as a selection. This runs before
                    // updateSelectedTabFromDataSet, so the write lands on the row that was
                    // selected before the change.
                    String windowName = (String) windowNameField.getEditor().getItem();
                    modifyTab(TabAttribute.NAME.toString(), windowName);
                }
            }
            ((GeneralPanel) getGeneralPanel()).getApplyButton().setEnabled(false);
            // The Apply button is disabled around this refresh. doClick on a disabled button fires
            // nothing, so handlers triggered while the controls reload cannot commit partly loaded
            // values.
            updateSelectedTabFromDataSet();
            populateFieldsBasedOnSelectedTab();
            ((GeneralPanel) getGeneralPanel()).getApplyButton().setEnabled(true);
        }

        // A renderer change rebuilds selectedTab so it carries the new renderer, then recomputes
        // whether the gradient controls are enabled. The rebuild can yield null, which is why the
        // flag checks for null again. With no tab selected beforehand, the controls keep their
        // current state.
        if ("renderer".equals(e.getPropertyName())) {
            if (selectedTab != null) {
                updateSelectedTabFromDataSet();
                boolean isGradientCapable = selectedTab != null && selectedTab.getTabRenderer().isGradientCapable();

                selectedGradient.setEnabled(isGradientCapable);
                selectedGradientStartColor.setEnabled(isGradientCapable);
                selectedGradientEndColor.setEnabled(isGradientCapable);
                unselectedGradient.setEnabled(isGradientCapable);
                unselectedGradientStartColor.setEnabled(isGradientCapable);
                unselectedGradientEndColor.setEnabled(isGradientCapable);
            }
        }
    }

    /**
     * Pushes each attribute of selectedTab into its control, detaching listeners around updates
     * that would otherwise fire them, so the load writes nothing back. Does nothing when no tab
     * matched.
     */
    private void populateFieldsBasedOnSelectedTab() {

        if (selectedTab != null) {
            ((GeneralPanel) generalPanel).removeListeners(); //remove the listeners so the windowNameField change actionperformed doesn't get fired
            // The combo and text fields are set with the GeneralPanel listeners removed. Otherwise
            // the combo would rename the row and reselect it on the strip, and each text field
            // would start its debounce timer.
            windowNameField.setSelectedItem(selectedTab.getTabAttribute(TabAttribute.NAME));
            displayNameField.setText((String) selectedTab.getTabAttribute(TabAttribute.DISPLAY_NAME));
            mouseoverTextField.setText((String) selectedTab.getTabAttribute(TabAttribute.MOUSEOVER_TEXT));
            ((GeneralPanel) generalPanel).addListeners(); //re-add the listeners
            // hoverColor is loaded after the general listeners are back, because it is guarded by
            // populateColorField instead.
            populateColorField(hoverColor, selectedTab.getTabAttribute(TabAttribute.HOVER_COLOR));

            //The fields of the selected panel
            populateColorField(selectedBGColor, selectedTab.getTabAttribute(TabAttribute.SELECTED_BACKGROUND_COLOR));
            populateColorField(selectedFGColor, selectedTab.getTabAttribute(TabAttribute.SELECTED_FOREGROUND_COLOR));
            // Setting a button's text or font fires no ActionEvent, so the font buttons need no
            // detach; the same holds for setSelected on the gradient checkboxes.
            Font sf = (Font) TypeUtilities.coerce(selectedTab.getTabAttribute(TabAttribute.SELECTED_FONT), Font.class);
            selectedFont.setText(sf.getFamily());
            selectedFont.setFont(sf);
            populateColorField(selectedGradientStartColor, selectedTab.getTabAttribute(TabAttribute.SELECTED_GRADIENT_START_COLOR));
            populateColorField(selectedGradientEndColor, selectedTab.getTabAttribute(TabAttribute.SELECTED_GRADIENT_END_COLOR));
            selectedGradient.setSelected((Boolean) selectedTab.getTabAttribute(TabAttribute.USE_SELECTED_GRADIENT));
            // Both configs are kept in fields and installed through configTabIconEditor, which
            // detaches this panel while setting them.
            selectedTabIconConfig = new TabIconConfig((String) selectedTab.getTabAttribute(
                    TabAttribute.SELECTED_IMAGE_PATH),
                    (Integer) selectedTab.getTabAttribute(
                            TabAttribute.SELECTED_IMAGE_HORIZONTAL_ALIGNMENT),
                    (Integer) selectedTab.getTabAttribute(
                            TabAttribute.SELECTED_IMAGE_VERTICAL_ALIGNMENT)
            );
            unselectedTabIconConfig = new TabIconConfig((String) selectedTab.getTabAttribute(
                    TabAttribute.UNSELECTED_IMAGE_PATH),
                    (Integer) selectedTab.getTabAttribute(
                            TabAttribute.UNSELECTED_IMAGE_HORIZONTAL_ALIGNMENT),
                    (Integer) selectedTab.getTabAttribute(
                            TabAttribute.UNSELECTED_IMAGE_VERTICAL_ALIGNMENT)
            );
            configTabIconEditor(unselectedTabIconEditor, unselectedTabIconConfig);
            configTabIconEditor(selectedTabIconEditor, selectedTabIconConfig);
            selectedImagePathPopupBtn.setText("Edit Tab Icon");

            //The fields of the unselected panel
            populateColorField(unselectedBGColor, selectedTab.getTabAttribute(TabAttribute.UNSELECTED_BACKGROUND_COLOR));
            populateColorField(unselectedFGColor, selectedTab.getTabAttribute(TabAttribute.UNSELECTED_FOREGROUND_COLOR));
            Font uf = (Font) TypeUtilities.coerce(selectedTab.getTabAttribute(TabAttribute.UNSELECTED_FONT), Font.class);
            unselectedFont.setText(uf.getFamily());
            unselectedFont.setFont(uf);
            populateColorField(unselectedGradientStartColor, selectedTab.getTabAttribute(TabAttribute.UNSELECTED_GRADIENT_START_COLOR));
            populateColorField(unselectedGradientEndColor, selectedTab.getTabAttribute(TabAttribute.UNSELECTED_GRADIENT_END_COLOR));
            unselectedGradient.setSelected((Boolean) selectedTab.getTabAttribute(TabAttribute.USE_UNSELECTED_GRADIENT));
            unselectedImagePathPopupBtn.setText("Edit Tab Icon");

        }

    }

    /**
     * Removing this panel around setSelectedColor keeps a load from reaching stateChanged, which
     * would commit through Apply and reselect the tab.
     */
    private void populateColorField(ColorEditor editor, Object color) {
        editor.removeChangeListener(this);
        editor.setSelectedColor((Color) color);
        editor.addChangeListener(this);
    }

    /**
     * Same guard for the icon editor, so installing a config does not record it back into
     * selectedTab.
     */
    private void configTabIconEditor(TabIconEditor editor, TabIconConfig config) {
        editor.removeChangeListener(this);
        editor.setTabIconConfig(config);
        editor.addChangeListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every tab edit needs a matched tab, but the reselect and repaint at the end run either
        // way.
        if (selectedTab != null) {
            // Either gradient checkbox lands here. Both flags are read from both boxes, so
            // selectedTab always matches the two checkboxes before Apply commits.
            if (e.getSource() instanceof JCheckBox) {
                selectedTab.setTabAttribute(TabAttribute.USE_SELECTED_GRADIENT, selectedGradient.isSelected());
                selectedTab.setTabAttribute(TabAttribute.USE_UNSELECTED_GRADIENT, unselectedGradient.isSelected());
                ((GeneralPanel) generalPanel).getApplyButton().doClick();
            }

            // Apply runs first so the general fields reach selectedTab and the dataset. Then each
            // column except NAME and DISPLAY_NAME is overwritten in every row with selectedTab's
            // value. With 3 rows, rows 0 to 2 each take this tab's colors, fonts, icons, hover
            // color and mouseover text, but keep their own name and display name.
            if (e.getSource() == applyToAllButton) {
                ((GeneralPanel) generalPanel).getApplyButton().doClick(); //take everything from general panel
                BasicDataset tabData = new BasicDataset(fauxTabStrip.getTabData());
                TabAttribute[] attributes = TabAttribute.values();
                for (TabAttribute attr : attributes) {
                    for (int row = 0; row < tabData.getRowCount(); row++) {
                        if (attr != TabAttribute.NAME && attr != TabAttribute.DISPLAY_NAME) {
                            int atNum = selectedTab.getTabData().getColumnIndex(attr.toString());
                            tabData.setValueAt(row, atNum, selectedTab.getTabAttribute(attr));
                        }
                    }
                }
                fauxTabStrip.removePropertyChangeListener(this);
                fauxTabStrip.setTabData(tabData);
                fauxTabStrip.addPropertyChangeListener(this);
            }
            if (e.getSource() == selectedFont) {
                // A null result from the chooser leaves the button and the attribute unchanged.
                Font f = FontChooser.showFontChooser(this, selectedFont.getFont());
                if (f != null) {
                    selectedFont.setFont(f);
                    selectedFont.setText(f.getFamily());
                    // The font is stored coerced to a String, the form that the readers coerce
                    // back into a Font.
                    selectedTab.setTabAttribute(TabAttribute.SELECTED_FONT, TypeUtilities.coerce(f, String.class));
                    updateDataSetFromSelectedTab();
                    // A PreviewPanel parent gets resizeEverything before Apply commits the change.
                    if (getParent() instanceof PreviewPanel) {
                        ((PreviewPanel) getParent()).resizeEverything();
                    }
                    ((GeneralPanel) generalPanel).getApplyButton().doClick();
                }
            }

            if (e.getSource() == unselectedFont) {
                Font f = FontChooser.showFontChooser(this, unselectedFont.getFont());
                if (f != null) {
                    unselectedFont.setFont(f);
                    unselectedFont.setText(f.getFamily());
                    // This path does not call updateDataSetFromSelectedTab itself; the Apply click
                    // that follows writes the row.
                    selectedTab.setTabAttribute(TabAttribute.UNSELECTED_FONT, TypeUtilities.coerce(f, String.class));
                    if (getParent() instanceof PreviewPanel) {
                        ((PreviewPanel) getParent()).resizeEverything();
                    }
                    ((GeneralPanel) generalPanel).getApplyButton().doClick();
                }
            }
        }
        // Makes the strip take the combo's name as a fresh selection and redraw. This happens
        // after every action, including those where no tab matched.
        reselectTab();
        fauxTabStrip.revalidate();
        fauxTabStrip.repaint();
    }

    /**
     * Selecting the empty name first makes the second call a real change even when the name has
     * not changed, so the strip applies its selection again. This panel is detached, so neither
     * call runs propertyChange. windowNameField must hold a selection.
     */
    private void reselectTab() {
        fauxTabStrip.removePropertyChangeListener(this);
        fauxTabStrip.setSelectedTab("");
        fauxTabStrip.setSelectedTab(windowNameField.getSelectedItem().toString());
        fauxTabStrip.addPropertyChangeListener(this);
    }


    @Override
    public void stateChanged(ChangeEvent e) {
        // Without a matched tab no change is recorded, and the reselect and repaint at the end are
        // skipped too.
        if (selectedTab == null) {
            return;
        }

        Object src = e.getSource();

        // The icon editors report through their models, so the source is compared with getModel().
        // A config whose icon path is null is ignored.
        if ((selectedTabIconEditor != null) && (src == selectedTabIconEditor.getModel())) {
            TabIconConfig tabIconConfig = selectedTabIconEditor.getModel().getSelectedTabIconConfig();

            if (tabIconConfig != null) {
                String imagePath = tabIconConfig.getIconPath();
                int imageHorizontalAlignment = tabIconConfig.getHorizontalAlignment();
                int imageVerticalAlignment = tabIconConfig.getVerticalAlignment();

                if (imagePath != null) {
                    selectedTab.setTabAttribute(TabAttribute.SELECTED_IMAGE_HORIZONTAL_ALIGNMENT, imageHorizontalAlignment);
                    selectedTab.setTabAttribute(TabAttribute.SELECTED_IMAGE_VERTICAL_ALIGNMENT, imageVerticalAlignment);
                    selectedTab.setTabAttribute(TabAttribute.SELECTED_IMAGE_PATH, imagePath);
                    // Besides the SELECTED_* attributes, this sets the TabComponent's own icon
                    // path and label alignments, so those follow whichever icon editor changed
                    // last.
                    selectedTab.setIconPath(imagePath);
                    selectedTab.setHorizontalLabelAlignment(imageHorizontalAlignment);
                    selectedTab.setVerticalLabelAlignment(imageVerticalAlignment);

                    if (getParent() instanceof PreviewPanel) {
                        ((PreviewPanel) getParent()).resizeEverything();
                    }
                    ((GeneralPanel) generalPanel).getApplyButton().doClick();
                }
            }
        }

        // Mirrors the selected branch but writes the UNSELECTED_* image attributes, and it also
        // overwrites the component's icon path and alignments.
        if ((unselectedTabIconEditor != null) && (src == unselectedTabIconEditor.getModel())) {
            TabIconConfig tabIconConfig = unselectedTabIconEditor.getModel().getSelectedTabIconConfig();

            if (tabIconConfig != null) {
                String imagePath = tabIconConfig.getIconPath();

                int imageHorizontalAlignment = tabIconConfig.getHorizontalAlignment();
                int imageVerticalAlignment = tabIconConfig.getVerticalAlignment();

                if (imagePath != null) {
                    selectedTab.setTabAttribute(TabAttribute.UNSELECTED_IMAGE_HORIZONTAL_ALIGNMENT, imageHorizontalAlignment);
                    selectedTab.setTabAttribute(TabAttribute.UNSELECTED_IMAGE_VERTICAL_ALIGNMENT, imageVerticalAlignment);
                    selectedTab.setTabAttribute(TabAttribute.UNSELECTED_IMAGE_PATH, imagePath);
                    selectedTab.setIconPath(imagePath);
                    selectedTab.setHorizontalLabelAlignment(imageHorizontalAlignment);
                    selectedTab.setVerticalLabelAlignment(imageVerticalAlignment);

                    if (getParent() instanceof PreviewPanel) {
                        ((PreviewPanel) getParent()).resizeEverything();
                    }
                    ((GeneralPanel) generalPanel).getApplyButton().doClick();
                }
            }
        }

        // Each color editor writes its one attribute into selectedTab and commits with Apply. At
        // most one branch matches, because each source is a distinct editor.
        if (src == hoverColor) {
            selectedTab.setTabAttribute(TabAttribute.HOVER_COLOR, hoverColor.getSelectedColor());
            ((GeneralPanel) generalPanel).getApplyButton().doClick();
        }

        if (src == selectedBGColor) {
            selectedTab.setTabAttribute(TabAttribute.SELECTED_BACKGROUND_COLOR, selectedBGColor.getSelectedColor());
            ((GeneralPanel) generalPanel).getApplyButton().doClick();
        }
        if (src == selectedFGColor) {
            selectedTab.setTabAttribute(TabAttribute.SELECTED_FOREGROUND_COLOR, selectedFGColor.getSelectedColor());
            ((GeneralPanel) generalPanel).getApplyButton().doClick();
        }

        if (src == selectedGradientStartColor) {
            selectedTab.setTabAttribute(TabAttribute.SELECTED_GRADIENT_START_COLOR, selectedGradientStartColor.getSelectedColor());
            ((GeneralPanel) generalPanel).getApplyButton().doClick();
        }

        if (src == selectedGradientEndColor) {
            selectedTab.setTabAttribute(TabAttribute.SELECTED_GRADIENT_END_COLOR, selectedGradientEndColor.getSelectedColor());
            ((GeneralPanel) generalPanel).getApplyButton().doClick();
        }

        if (src == unselectedBGColor) {
            selectedTab.setTabAttribute(TabAttribute.UNSELECTED_BACKGROUND_COLOR, unselectedBGColor.getSelectedColor());
            ((GeneralPanel) generalPanel).getApplyButton().doClick();
        }
        if (src == unselectedFGColor) {
            selectedTab.setTabAttribute(TabAttribute.UNSELECTED_FOREGROUND_COLOR, unselectedFGColor.getSelectedColor());
            ((GeneralPanel) generalPanel).getApplyButton().doClick();
        }

        if (src == unselectedGradientStartColor) {
            selectedTab.setTabAttribute(TabAttribute.UNSELECTED_GRADIENT_START_COLOR, unselectedGradientStartColor.getSelectedColor());
            ((GeneralPanel) generalPanel).getApplyButton().doClick();
        }

        if (src == unselectedGradientEndColor) {
            selectedTab.setTabAttribute(TabAttribute.UNSELECTED_GRADIENT_END_COLOR, unselectedGradientEndColor.getSelectedColor());
            ((GeneralPanel) generalPanel).getApplyButton().doClick();
        }

        // Runs after every change event with a matched tab, including one from a source that no
        // branch above matches.
        reselectTab();
        fauxTabStrip.revalidate();
        fauxTabStrip.repaint();

    }

}
