/*
 * Describes the PMIComboBox dropdown to the designer: which bean properties it shows and under
 * which categories, its event sets, icon prefix, names, translation term finder and a double-click
 * action. Each init hook calls its super version first and then edits the list that call built,
 * removing or adding entries. The double-click handler checks whether the data property is bound.
 * If it is, the handler opens the binding dialog for it. Otherwise it lets the user edit the
 * dataset directly and writes the result back to the component.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.components.PMIComboBox;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.designer.gui.tools.DataSetEditorDialog;
import com.garvozo.vision.api.designer.NotBindableException;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.DoubleClickHandler;

import java.beans.IntrospectionException;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class PMIComboBoxBeanInfo extends CommonBeanInfo {

    public PMIComboBoxBeanInfo() {
        // The bean class and both customizer descriptors are fixed here, and initProperties later
        // adds the matching dynamicProps and styles entries at its end.
        super(PMIComboBox.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }


    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // This runs after super.initProperties(), so the removal acts on the entries the base
        // class has just added.
        removeProp("opaque");
        
        addCursorCode();
        
        //- ComboBox ------------------------------------------------------------------------------------------------------------------------
        addEnumProp("selectionMode", "Selection Mode",
                "The selection mode determines the behavior of the dropdown: whether its " +
                        "selected value must strictly be in the underlying set of choices, whether it is " +
                        "flexible, or even user-editable.",
                "Behavior",
                new int[]{0, 1, 2},
                new String[]{"Strict", "Lenient", "Editable"});
        // The double-click handler and PMIComboBoxTermFinder both read this dataset. The term
        // finder takes labels from its last column, so with one column the values double as
        // labels.
        addProp("data", "Data",
                "The data which fills up the combo box. Either a 1 or 2 column DataSet, with the first column " +
                        "being the value, and the second being the display", "Data", 17);
        // selectedIndex is the only selection property registered through addTransientProp, and
        // unlike its neighbours it is given no category argument.
        addTransientProp("selectedIndex", "Selected Index",
                "The index of the selected item.", 9);

        addProp("selectedValue", "Selected Value",
                "The currently selected value", "Data", 17);
        addProp("selectedStringValue", "Selected String Value",
                "The currently selected value, if the value column is a string", "Data", 17);
        addProp("selectedLabel", "Selected Label",
                "The currently selected label", "Data", 49);

        // The values and labels arrays pair up by position, so both must have the same length.
        // Here JLabel.LEFT shows as Left and JLabel.TRAILING as Trailing, and the stored values
        // are Swing's own constants rather than 0, 1, 2 as in selectionMode.
        addEnumProp("horizontalAlignment", "Horizontal Alignment",
                "Determines the alignment of the contents along the X axis",
                "Layout",
                new int[]{
                        JLabel.LEFT,
                        JLabel.CENTER,
                        JLabel.RIGHT,
                        JLabel.LEADING,
                        JLabel.TRAILING},
                new String[]{"Left", "Center", "Right", "Leading", "Trailing"},
                4);
        // Only three Swing constants are offered here, and JLabel.CENTER is the same constant used
        // in the horizontal list.
        addEnumProp("verticalAlignment", "Vertical Alignment",
                "Determines the alignment of the contents along the Y axis",
                "Layout",
                new int[]{
                        JLabel.TOP,
                        JLabel.CENTER,
                        JLabel.BOTTOM},
                new String[]{"Top", "Center", "Bottom"},
                4);

        addProp("noSelectionValue",
                "No Selection Value", "The value when nothing is selected.", "Behavior", 4);
        addProp("noSelectionString",
                "No Selection String", "The string value when nothing is selected.", "Behavior", 4);
        addProp("noSelectionLabel",
                "No Selection Label", "The label to display when nothing is selected.", "Behavior", 4);

        addProp("selectionBackground",
                "Selection Background", "The background color of a selected cell in the dropdown list.", "Appearance", 4);

        // Value 0 is List and 1 is Table. The hideTableColumns, showTableHeader, maxTableWidth and
        // maxTableHeight properties below describe themselves as used only in Table mode.
        addEnumProp("mode", "Dropdown Display Mode",
                "Changes the dropdown's display",
                "Appearance",
                new int[]{0, 1},
                new String[]{"List", "Table"});

        addProp("maximumRowCount",
                "Max Row Count", "The number of rows to display in the dropdown list before displaying a scrollbar.", "Appearance", 4);

        // The hidden columns are given as comma-separated column indexes in one string, for
        // example "0,2".
        addProp("hideTableColumns",
                "Hide Table Columns?", "A comma separated list of columns to hide from the dropdown table, " +
                        "eg. 0,2 (only used in table mode)", "Appearance", 36);
        addProp("showTableHeader",
                "Show Table Header?", "Selects whether or not the dropdown table header is displayed.  (only used in table mode)", "Appearance", 4);
        addProp("maxTableWidth",
                "Max Table Width", "The maximum width allowed for the dropdown table.  (only used in table mode)", "Appearance", 4);
        addProp("maxTableHeight",
                "Max Table Height", "The maximum height allowed for the dropdown table.  (only used in table mode)", "Appearance", 4);        

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        
        // addDataQuality is called last, after every component-specific property.
        addDataQuality();        
    }

    /**
     * This returns a fixed prefix, so the value does not follow the PMIComboBox class name.
     */
    protected String getIconPrefix() {
        return "JComboBox";
    }

    protected void initEventSets() throws IntrospectionException {
        super.initEventSets();
        // Input event sets are added on top of whatever super.initEventSets() registered.
        addInputEventSets(this);
    }

    protected void initDesc() {
        // The internal name "Dropdown" differs from the display name "Dropdown List" set below.
        getBeanDescriptor().setName("Dropdown");

        getBeanDescriptor().setDisplayName("Dropdown List");
        getBeanDescriptor().setShortDescription("A control that allows selection from a dropdown list of choices.");

        // Add a term provider to supply extra searchable strings for english property translation
        getBeanDescriptor().setValue("term-finder-class", PMIComboBoxTermFinder.class);

        getBeanDescriptor().setValue("dbl-click-handler", new DoubleClickHandler() {
            public void onDoubleClick(JComponent component, WindowWorkspace workspace) {
                try {
                    // isBound may throw NotBindableException, which the catch below shows to the
                    // user through ErrorUtil.
                    boolean isBound = BindUtilities.isBound(component, "data");
                    if (isBound) {
                        // A bound data property is edited through its binding rather than through
                        // the dataset editor.
                        workspace.getVisionDesigner().openBindingDialog(component, "data");
                    }
                    else {
                        DataSetEditorDialog viewer = new DataSetEditorDialog();
                
                        // The casts assume this handler is only given PMIComboBox components,
                        // because only NotBindableException is caught.
                        Dataset oldDataset = ((PMIComboBox)component).getData();
                        // A component with no data yet opens the editor on an empty BasicDataset
                        // instead of passing null.
                        if(oldDataset == null)
                        {
                            oldDataset = new BasicDataset();
                        }
                        
                        Dataset newDataset = viewer.editDataSet(oldDataset);

                        // A null result from editDataSet leaves the component's existing data
                        // untouched, and any non-null dataset replaces it.
                        if(newDataset != null)
                        {
                            ((PMIComboBox)component).setData(newDataset);
                        }
                    }
                } catch (NotBindableException e) {
                    ErrorUtil.showError(e);
                }
            }
        });
    }
}
