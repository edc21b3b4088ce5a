/*
 * Describes the text field component to the designer as a JavaBean. The constructor names the bean
 * class along with the dynamic-property and style customizers. initProperties reshapes the
 * inherited property list into categories. configureTagDropHandler and initDesc both point
 * designer gestures at the text property, and getIcon supplies the palette images. The designer
 * calls these hooks, and the class declares no fields of its own.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMITextField;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.IntrospectionException;

public class PMITextFieldBeanInfo extends CommonBeanInfo {

    public PMITextFieldBeanInfo() {
        super(PMITextField.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // These removals follow super.initProperties() so that they act on the descriptors that
        // call set up. The text box exposes its background through editableBackground below
        // instead.
        removeProp("background");
        removeProp("opaque");

        addCursorCode();

        addProp("editableBackground", "Background", "The background color of the text box (when editable)",
            "Appearance");
        // Makes editableBackground the property that stands in for the component's background, in
        // place of the plain background removed above.
        setBackgroundProperty("editableBackground");

        // Pairs with editableBackground, so the field carries one color for each editable state.
        addProp("nonEditableBackground", "Non-Editable Background",
            "The background color to use when this text box is non-editable", "Appearance",
            4);

        addProp("text", "Text", "Text of this component", "Data",
            49);

        addProp("editable", "Editable?", "If true, this is an input box, if false, this is display-only.",
            "Behavior");

        addProp("deferUpdates", "Defer Updates",
            "When true, the 'text' property will not fire updates while typing, it will wait for Enter to be pressed.",
            "Behavior");

        addProp("protectedMode", "Protected Mode?",
            "If true, users will need to double-click in the field in order to edit the text.",
            "Behavior");

        addProp("commitOnFocusLost", "Commit On Focus Loss",
            "If true, any pending edit will take effect when focus is lost." +
                " If false, the user must press ENTER for an edit to take effect.", "Behavior");

        addProp("rejectUpdatesDuringEdit", "Reject Updates During Edit",
            "If true, this field will not accept updates from external sources (like DB bindings)<BR>" +
                "while the user is editing the field.", "Behavior", 4);

        // The description reserves -1 to mean no limit, so a limit of zero is a separate case from
        // unlimited.
        addProp("maxChars", "Maximum Characters",
            "The text box will be limited to this number of characters. Use -1 for unlimited.", "Behavior");

        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // Left, Center, Right, Leading, Trailing (SwingConstants values)
        addEnumProp("horizontalAlignment", "Horizontal Alignment",
            "Determines the alignment of the label's contents along the X axis", "Layout",
            new int[] { 2, 0, 4, 10, 11 },
            new String[] { "Left", "Center", "Right", "Leading", "Trailing" }, 4);

        // The value and label arrays are parallel: 0 pairs with None, 1 with Single-Click and 2
        // with Double-Click. Both arrays must change together and stay the same length.
        addEnumProp("touchscreenMode", "Touchscreen Mode",
            "Controls when this input component responds if touchscreen mode is enabled.", "Behavior",
            new int[] { 0, 1, 2 },
            new String[] { "None", "Single-Click", "Double-Click" }, 4);

        addProp("styles", "Styles", "Contains the component's styles", "Appearance",
            5);

        addDataQuality();
    }

    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        super.configureTagDropHandler(handler);
        // A dropped tag's Value is bound to text, the same property the double-click handler in
        // initDesc opens, so both gestures reach one property.
        handler.addBinding(WellKnownTagProps.Value, "text");
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Text Field");
        getBeanDescriptor().setDisplayName("Text Field");
        getBeanDescriptor().setShortDescription("A text field.");
        // This dbl-click-handler entry makes a double-click on the component in the designer open
        // the binding for text.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("text"));
    }

    protected void initEventSets() throws IntrospectionException {
        super.initEventSets();
        // Input event sets are added on top of the inherited event sets that the super call
        // registers first.
        addInputEventSets(this);
    }

    public Image getIcon(int kind) {
        // kind follows the java.beans.BeanInfo constants: 1 and 3 ask for 16x16 color and mono
        // icons, 2 and 4 for 32x32. Each size therefore serves both styles from one file, and any
        // other kind returns null, meaning no icon.
        switch(kind) {
        case 1:
        case 3:
            return IconUtil.getRootIcon(getClass(), "components/textfield16.png").getImage();
        case 2:
        case 4:
            return IconUtil.getRootIcon(getClass(), "components/textfield32.png").getImage();
        default:
            return null;
        }
    }
}
