/*
 * Describes the numeric text field to the designer: its name, property sheet, event sets, icons, a
 * double-click action and the handling of tags dropped onto it. The "mode" property links these
 * parts. Its four values pick which of the four transient value properties is in use.
 * Double-clicking opens the binding dialog on the value property for the current mode. Dropping a
 * numeric or boolean tag sets the mode from the tag's data type and binds the matching value
 * property, after removing any binding on the other three. The tag drop handler also links the
 * tag's format string and engineering limits, one way, to decimalFormat, minimum and maximum.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.NumberFormatEditor;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.NotBindableException;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.DoubleClickHandler;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Bean info for PMI numeric text fields. Handles dropping int, long, float, and double tags into the field.
 */
public class PMINumericTextFieldBeanInfo extends CommonBeanInfo {

    public PMINumericTextFieldBeanInfo() {
        // Passes the component class to the base bean info, along with the value descriptors of
        // the dynamic-property and style customizers.
        super(PMINumericTextField.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Numeric Text Field");
        getBeanDescriptor().setDisplayName("Numeric Text Field");
        getBeanDescriptor().setShortDescription("A text field that only accepts numbers.");
        // The handler is stored under the "dbl-click-handler" key, so the designer runs it when
        // the component is double-clicked.
        getBeanDescriptor().setValue("dbl-click-handler", new DoubleClickHandler() {
            @Override
			public void onDoubleClick(JComponent component, WindowWorkspace workspace) {
                String property = "intValue";
                // The cast assumes the component is a PMINumericTextField. Any other component
                // would throw ClassCastException here.
                int mode = ((PMINumericTextField)component).getMode();

                // mode 2 = float, 3 = double, 1 = long, otherwise integer
                if (mode == 2) {
                    property = "floatValue";
                } else if (mode == 3) {
                    property = "doubleValue";
                } else if (mode == 1) {
                    property = "longValue";
                }
                
                // If the chosen property cannot be bound, the error is shown to the user and no
                // dialog opens.
                try {
                    workspace.getVisionDesigner().openBindingDialog(component, property);
                } catch (NotBindableException nbe) {
                    ErrorUtil.showError(nbe);
                }
            }
        });
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The superclass properties are built first, so the removals below have entries to act on.
        super.initProperties();
        
        // The plain background is replaced by "editableBackground", which is then registered as
        // the background property.
        removeProp("background");
        removeProp("opaque");
        addCursorCode();
        
        addProp("editableBackground", "Background", "The background color of the text box (when editable)", 
                "Appearance");
        setBackgroundProperty("editableBackground");
        
        addProp("nonEditableBackground", "Non-Editable Background", 
                "The background color to use when this text box is non-editable", 
                "Appearance", 4);
        
        // Mode numbers are 0 Integer, 3 Double, 1 Long and 2 Float. The double-click handler and
        // the tag drop handler use the same numbering, so changing it here means changing both of
        // them too.
        addEnumProp("mode", "Number Type", "What type of numbers should this field accept?", "Data", 
                new int[] {0, 3, 1, 2},
                new String[] {"Integer", "Double", "Long", "Float"}, 16);
        
        // The bounds apply only while "useBounds" is set. Both limits are inclusive, according to
        // their descriptions.
        addProp("maximum", "Maximum", "The maximum value (inclusive), if useBounds is true.", 
                "Data", 1);
        addProp("minimum", "Minimum", "The minimum value (inclusive), if useBounds is true.", 
                "Data", 1);
        
        addProp("useBounds", "Use Bounds?", 
                "Only allows user-entered values between a minimum and maximum. Unless you turn on \"Error on out-of-bounds\", user-entered values will be silently modified to be in-bounds.",
                "Behavior");
        addProp("errorOnOutOfBounds", "Error on Out-of-Bounds", "Show an error message if the user input is out-of-bounds?", "Behavior");
        addProp("outOfBoundsMessage", "Out Of Bounds Message", "The error message to display if input is out-of-bounds", "Behavior", 
                4);
        
        addProp("editable", "Editable?", "If true, this is an input box, if false, this is display-only.", "Behavior");
        addProp("deferUpdates", "Defer Updates", 
                "When true, the value properties will not fire updates while typing, it will wait for Enter to be pressed.", 
                "Behavior", 4);
        addProp("protectedMode", "Protected Mode?", 
                "If true, users will need to double-click in the field in order to edit the value.", "Behavior");
        addProp("commitOnFocusLost", "Commit On Focus Loss", 
                "If true, any pending edit will take effect when focus is lost. If false, the user must press ENTER for an edit to take effect.", 
                "Behavior");
        
        addProp("decimalFormat", "Decimal Format", "The formatting string used for displaying numbers.", 
                "Appearance", 16, NumberFormatEditor.class);
        addProp("suffix", "Suffix", "A string to display after the value.", "Appearance");

        // Four transient value properties are declared, one per number type. Only the one matching
        // the current mode is meant to be bound.
        addTransientProp("intValue", "Value (Integer)", "The value as an integer. Make sure you use the value property " +
                "that corresponds to your Number Type setting.", "Data",
                17);
        
        addTransientProp("doubleValue", "Value (Double)", "The value as a double. Make sure you use the value property " +
                "that corresponds to your Number Type setting.", "Data",
                17);
        
        addTransientProp("longValue", "Value (Long)", "The value as a long. Make sure you use the value property " +
                "that corresponds to your Number Type setting.", "Data",
                17);
        
        addTransientProp("floatValue", "Value (Float)", "The value as a float. Make sure you use the value property " +
                "that corresponds to your Number Type setting.", "Data",
                17);

        addProp("value", "Value", "", 8);
        
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        
        // The description uses an HTML line break, so it is meant to be shown as HTML.
        addProp("rejectUpdatesDuringEdit", "Reject Updates During Edit", 
                "If true, this field will not accept updates from external sources (like DB bindings)<BR>" + 
                "while the user is editing the field.", "Behavior", 4);
        
        // Each option maps to its javax.swing.SwingConstants value, which is stored in
        // "horizontalAlignment".
        addEnumProp("horizontalAlignment", "Horizontal Alignment", "Determines the alignment of the label's contents along the X axis", 
                "Layout", new int[] {SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT, SwingConstants.LEADING, SwingConstants.TRAILING}, 
                new String[] {"Left", "Center", "Right", "Leading", "Trailing"}, 4);
        
        // The stored values are 0 None, 1 Single-Click and 2 Double-Click, the same numbering the
        // password field uses.
        addEnumProp("touchscreenMode", "Touchscreen Mode", "Controls when this input component responds if touchscreen mode is enabled.", 
                "Behavior", new int[] { 0, 1, 2 },
                new String[] { "None", "Single-Click", "Double-Click"}, 4);
        
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 
                5);
        
        addDataQuality();
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        // The superclass setup runs first. Then the tag value is bound both ways to "intValue",
        // and the format string, low limit and high limit are bound one way to "decimalFormat",
        // "minimum" and "maximum".
        super.configureTagDropHandler(handler);
        
        handler.addBinding(WellKnownTagProps.Value, "intValue");
        handler.addOneWayBinding(WellKnownTagProps.FormatString, "decimalFormat");
        handler.addOneWayBinding(WellKnownTagProps.EngLow, "minimum");
        handler.addOneWayBinding(WellKnownTagProps.EngHigh, "maximum");
    }

    @Override
    protected TagDropHandler createTagDropHandler() {
        // An anonymous subclass of the default handler replaces only the value-binding step, so
        // that the bound property follows the tag type.
        return new DefaultTagDropHandler(this) {
            
            @Override
            protected boolean processValueBinding(final DesignerContext context, NodeBrowseInfo tag, 
                    final JComponent bean, BindConfiguration config) {
                
                tag.getFullPath();
                // The tag's data type chooses the mode and the property below. For example, an
                // Int8 tag gives mode 1 and "longValue", and a Float4 tag gives mode 2 and
                // "floatValue".
                DataType type = tag.getDataType();

                final PMINumericTextField field = (PMINumericTextField)bean;

                // Boolean is accepted even though it is not numeric, and is treated as an integer.
                // Any other non-numeric type is rejected with an error, and the method returns
                // false without changing bindings or mode.
                if (!type.isNumeric() && type != DataType.Boolean) {
                    ErrorUtil.showError("Type mismatch. Please choose a " +
                            "numeric tag.");
                    return false;
                } else if (type == DataType.Boolean || type == DataType.Int1 || type == DataType.Int2 || type == DataType.Int4) {
                    // The other three value properties are unbound first, so only the property for
                    // the new mode stays bound.
                    removeBinding(bean, "longValue");
                    removeBinding(bean, "floatValue");
                    removeBinding(bean, "doubleValue");

                    // The mode is set before binding, so the field accepts the type of the
                    // property being bound.
                    field.setMode(0);
                    // The result of the binding step becomes the return value of this method.
                    return processBinding(context, tag, bean, createBasicBindConfig("intValue", false));
                } else if (type == DataType.Int8) {
                    removeBinding(bean, "intValue");
                    removeBinding(bean, "floatValue");
                    removeBinding(bean, "doubleValue");

                    field.setMode(1);
                    return processBinding(context, tag, bean, createBasicBindConfig("longValue", false));
                } else if (type == DataType.Float4) {
                    removeBinding(bean, "intValue");
                    removeBinding(bean, "longValue");
                    removeBinding(bean, "doubleValue");

                    field.setMode(2);
                    return processBinding(context, tag, bean, createBasicBindConfig("floatValue", false));
                } else {
                    removeBinding(bean, "intValue");
                    removeBinding(bean, "longValue");
                    removeBinding(bean, "floatValue");

                    field.setMode(3);
                    return processBinding(context, tag, bean, createBasicBindConfig("doubleValue", false));
                }
            }
            
            private void removeBinding(JComponent bean, String property) {
                // If no interaction controller is found for the bean, there is no binding to
                // remove and nothing happens.
                InteractionController ic = findController(bean);
                if (ic != null) {
                    ic.removePropertyAdapter(bean, property);
                }
            }
        };
    }

    @Override
	protected void initEventSets() throws IntrospectionException {
        super.initEventSets();
        // The input event sets are added on top of those built by the superclass.
        addInputEventSets(this);
    }

    @Override
	public Image getIcon(int type) {
        // Colour and mono requests of the same size share one image. Any other icon type returns
        // null.
        switch(type) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:		
                return IconUtil.getRootIcon(getClass(), "components/numericfield16.png").getImage();

            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getRootIcon(getClass(), "components/numericfield32.png").getImage();

            default:
                return null;
        }
    }
}
