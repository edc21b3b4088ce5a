/*
 * Gives the designer its view of the spinner, which holds one of three typed values chosen by
 * spinnerMode: 0 for integer, 1 for double, 2 for date. initProperties lists a separate value
 * property for each mode. The tag-drop handler sets the mode from the dropped tag's data type and
 * then binds the matching value, and the double-click handler reads the current mode to decide
 * which of intValue, doubleValue or dateValue to open. Mode numbers and property names must
 * therefore stay in step across initProperties and both handlers.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMISpinner;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.DateFormatEditor;
import com.garvozo.factorypmi.designer.property.editors.NumberFormatEditor;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.NotBindableException;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.DoubleClickHandler;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * The spinner bean, modified for touchscreen mode.
 */
public class PMISpinnerBeanInfo extends CommonBeanInfo {

    public PMISpinnerBeanInfo() {
        super(PMISpinner.class,
                DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // The inherited properties are kept apart from opaque; editorColor is offered as a
        // separate color for the editor part.
        removeProp("opaque");

        addProp("editorColor", "Editor Background", "Color of the editor component", 8);

        //Behavior
        addEnumProp("spinnerMode", "Spinner Mode", "The mode controls which data type this spinner accepts",
                "Behavior", new int[]{0, 1, 2}, new String[]{"Integer", "Double", "Date"}, 16);

        //Data
        addProp("minValue", "Numeric Minimum", "The minimum value this spinner will accept when in 'Integer' or " +
                "'Double' mode.", "Data", 17);

        // minValue and maxValue apply only in the two numeric modes; a tag drop either binds them
        // to engineering limits or sets them to 0 and 1.
        addProp("maxValue", "Numeric Maximum", "The maximum value this spinner will accept when in 'Integer' or " +
                "'Double' mode.", "Data", 17);

        addProp("stepSize", "Numeric Step Size", "The size to step up or down when in 'Integer' or 'Double' mode.",
                "Behavior");

        // The three value properties exist side by side, and only the one matching spinnerMode is
        // in use; both handlers below refer to these exact names.
        addProp("intValue", "Value (Integer)", "The current value if mode is 'Integer'",
                "Data", 17);
        addProp("doubleValue", "Value (Double)", "The current value if mode is 'Double'",
                "Data", 17);
        addProp("dateValue", "Value (Date)", "The current value if mode is 'Date'",
                "Data", 17);

        // dateInMillis is added as a transient property, which in JavaBeans terms keeps it out of
        // the persisted state.
        addTransientProp("dateInMillis", "Date in Milliseconds", "", 9);

        // Appearance
        addProp("numberFormat", "Number Format", "A number format pattern to use when the spinner is in numeric mode.",
                "Appearance", 32, NumberFormatEditor.class);
        addProp("dateFormat", "Date Format", "A date format pattern to use when the spinner is in date mode.",
                "Appearance", 32, DateFormatEditor.class);

        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // Paired by position: None stores 0, Single-Click 1 and Double-Click 2.
        addEnumProp("touchscreenMode", "Touchscreen Mode", "Controls when this input component responds if " +
                "touchscreen mode is enabled.", "Behavior", new int[]{0, 1, 2}, new String[]{"None", "Single-Click",
                "Double-Click"}, 4);

        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);

        // Data Quality
        addDataQuality();
    }

    protected TagDropHandler createTagDropHandler() {
        // An anonymous DefaultTagDropHandler overrides value drops so that the tag's data type can
        // choose the mode and the bound property.
        return new DefaultTagDropHandler(this) {

            @Override
            protected boolean handleValueDrop(DesignerContext context, NodeBrowseInfo tag, JComponent bean) {
                // The default drop handling runs first and its result is not used; this method's
                // return value comes only from the type checks below.
                super.handleValueDrop(context, tag, bean);
                
                DataType type = tag.getDataType();

                TagPath tp = tag.getFullPath();

                PMISpinner spinner = (PMISpinner)bean;

                // Spinner modes: 0 = integer, 1 = double, 2 = date
                if (type.isNumeric()) {
                    processBinding(context, tp, WellKnownTagProps.EngLow, bean, "minValue", true);
                    processBinding(context, tp, WellKnownTagProps.EngHigh, bean, "maxValue", true);

                    if (type == DataType.Float4 || type == DataType.Float8) {
                        spinner.setSpinnerMode(1);
                        processBinding(context, tag, bean, createBasicBindConfig("doubleValue", false));
                    }
                    else {
                        spinner.setSpinnerMode(0);
                        processBinding(context, tag, bean, createBasicBindConfig("intValue", false));
                    }
                }
                else if (type == DataType.Boolean){
                    // A Boolean tag is treated as an integer with fixed limits of 0 and 1 rather
                    // than limits bound to engineering values.
                    spinner.setSpinnerMode(0);
                    spinner.setMinValue(0.0);
                    spinner.setMaxValue(1.0);
                    processBinding(context, tag, bean, createBasicBindConfig("intValue", false));
                }
                else if (type == DataType.DateTime) {
                    spinner.setSpinnerMode(2);
                    processBinding(context, tag, bean, createBasicBindConfig("dateValue", false));
                }
                else {
                    // Any type not matched above shows an error dialog and returns false so that
                    // the drop is reported as not handled.
                    ErrorUtil.showError("Type mismatch. Please choose a numeric or datetime tag.");
                    return false;
                }

                return true;
            }
        };
    }

    protected String getIconPrefix() {
        return "JSpinner";
    }

    /**
     * super.initEventSets is not called, so property change is the only event set registered here.
     */
    protected void initEventSets() throws IntrospectionException {
        addEventSet(JComponent.class,
                    "propertyChange",
                    PropertyChangeListener.class,
                    "propertyChange");
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Spinner");
        getBeanDescriptor().setDisplayName("Spinner");
        getBeanDescriptor().setShortDescription("An input box that represents an integer, double, or date, with " +
                "buttons to scroll up and down.");
        // The handler is anonymous so that the property it opens depends on the mode at the moment
        // of the click rather than on a fixed name.
        getBeanDescriptor().setValue("dbl-click-handler", new DoubleClickHandler() {
            public void onDoubleClick(JComponent component, WindowWorkspace workspace) {
                PMISpinner spinner = (PMISpinner)component;
                int mode = spinner.getSpinnerMode();

                String property;
                // Mode 2 opens dateValue and mode 1 opens doubleValue; mode 0 and any other number
                // fall through to intValue, so a spinner set to mode 1 opens the doubleValue
                // binding.
                if (mode == 2) {
                    property = "dateValue";
                }
                else if (mode == 1) {
                    property = "doubleValue";
                }
                else {
                    property = "intValue";
                }
                // A property that cannot be bound raises NotBindableException, which is shown in
                // an error dialog instead of propagating out of the click.
                try {
                    workspace.getVisionDesigner().openBindingDialog(spinner, property);
                }
                catch (NotBindableException e) {
                    ErrorUtil.showError(e);
                }
            }
        });
    }
}
