/*
 * Describes the formatted text field to the designer: its properties, events, icon prefix and
 * double-click behaviour. Property setup removes opaque and then layers text, validation, commit
 * and layout settings over the inherited ones. Validation can use either a regular expression or a
 * mask pattern, each with its own editor class. The focus-loss and alignment choices store the
 * Swing constants themselves, so the saved value is exactly what JFormattedTextField and
 * SwingConstants define.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIFormattedTextField;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.FormattedMaskPatternEditor;
import com.garvozo.factorypmi.designer.property.editors.RegExPatternEditor;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.beans.IntrospectionException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;

public class PMIFormattedTextFieldBeanInfo extends CommonBeanInfo {

    public PMIFormattedTextFieldBeanInfo() {
        super(PMIFormattedTextField.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        super.initProperties();
        addCursorCode();

        removeProp("opaque");

        addProp("text",
                "Text",
                "Contents of this Text Field",
                "Data",
                16);

        // Mode codes start at 1, not 0: 1 selects Regular Expression and 2 Formatted Mask.
        addEnumProp("validationMode",
                "Validation Mode",
                "Select regular expression or mask-driven field validation",
                "Behavior",
                new int[] {1, 2},
                new String[] {"Regular Expression", "Formatted Mask"},
                16);

        // The mask pattern and the regex pattern are separate properties, one for each validation
        // mode, and each gets its own editor class.
        addProp("formattedMaskPattern",
                "Formatted Mask Pattern",
                "Formatted Mask Validation Pattern",
                "Behavior",
                16,
                FormattedMaskPatternEditor.class);
        addProp("validationPattern",
                "Reg Ex Pattern",
                "Regular Expression Validation Pattern",
                "Behavior",
                16,
                RegExPatternEditor.class);

        addProp("textValid", "Is Text Valid", "Text Validation Flag", "Data", 8);

        addProp("committedValue", "Committed Value", "Committed Text Value", "Data", 5);

        addProp("allowsInvalid",
                "Allows Invalid Text",
                "Allows Invalid text to Commit", "Behavior");

        addProp("overwriteMode",
                "Overwrites Text",
                "Overwrites text while typing", "Behavior");

        addProp("commitsOnValidEdit",
                "Commit While Typing",
                "Commits valid text while user is typing", "Behavior");

        // Values are the JFormattedTextField constants, paired by position with the labels, so the
        // chosen option maps directly onto the Swing focus-lost policy.
        addEnumProp("focusLostBehavior",
                "Focus Lost Behavior",
                "Controls how a transaction can be committed",
                "Behavior",
                new int[] { JFormattedTextField.REVERT,
                        JFormattedTextField.COMMIT_OR_REVERT,
                        JFormattedTextField.COMMIT,
                        JFormattedTextField.PERSIST },
                new String[] {"Revert", "Commit or Revert", "Commit", "Persist"});

        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // Leading and Trailing are offered alongside Left, Center and Right, and each value is the
        // SwingConstants code in the same position as its label.
        addEnumProp("horizontalAlignment",
                "Horizontal Alignment",
                "Determines the alignment of the label's contents along the X axis",
                "Layout",
                new int[] { SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT, SwingConstants.LEADING, SwingConstants.TRAILING },
                new String[] { "Left", "Center", "Right", "Leading", "Trailing"}, 4);

        // Codes 0, 1 and 2 pair with None, Single-Click and Double-Click.
        addEnumProp("touchscreenMode",
                "Touchscreen Mode",
                "Controls when this input component responds if touchscreen mode is enabled.",
                "Behavior",
                new int[] {0, 1, 2},
                new String[] {"None", "Single-Click", "Double-Click"},
                4);


        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);

        addDataQuality();
    }

    @Override
    protected String getIconPrefix() {
        // Returns a fixed prefix in place of the inherited one.
        return "JFormattedTextField";
    }

    protected void initEventSets() throws IntrospectionException {
        super.initEventSets();

        // Only the standard input event sets are added on top of the inherited ones.
        addInputEventSets(this);
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Formatted Text Field");
        getBeanDescriptor().setDisplayName("Formatted Text Field");
        getBeanDescriptor().setShortDescription("A text field that can be configured to restrict input to virtually any pattern.");

        // Double-click opens the binding editor for the text property.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("text"));
    }

}
