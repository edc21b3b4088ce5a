/*
 * Describes the two-state toggle button to the designer, building on AbstractButtonBeanInfo. Four
 * bound Data properties hold the control value, indicator value and the two values to write. A
 * read-only state property and confirmation settings sit in Behavior. A dropped tag binds its
 * value to both controlValue and indicatorValue at once. initDesc points text search at
 * PMI2StateButtonTermFinder.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMI2StateButton;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;

public class PMI2StateButtonBeanInfo extends AbstractButtonBeanInfo {

  /**
   * The double-click customizer is named by the literal "Style Customizer" rather than read from
   * StyleCustomizer.VALUE_DESCRIPTOR. Renaming that customizer means updating this string as well.
   */
  public PMI2StateButtonBeanInfo() {
    super(PMI2StateButton.class, new CustomizerDescriptor[]{DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
          StyleCustomizer.VALUE_DESCRIPTOR});

    getBeanDescriptor().setValue("dbl-click-customizer", "Style Customizer");
  }

  @Override
  protected void initProperties() throws IntrospectionException {
    super.initProperties();

    // The inherited mnemonic property is removed and added again at the end under Behavior, with
    // this button's description.
    removeProp("mnemonicChar");

    addBoundProp("controlValue", "Control Value", "Bind this to the tag that controls the " +
        "state. (Typically, this is bound to the same location as <i>Indicator Value</i>)", "Data",
                 16);

    addBoundProp("indicatorValue", "Indicator Value", "Bind this to the tag that indicates the " +
        "current state. (Typically, this is bound to the same location as <i>Control Value</i>)",
                 "Data", 16);

    // The two state values cross over: pushing in state 2 writes state1Value, and pushing in state
    // 1 writes state2Value.
    addBoundProp("state1Value", "State 1 Value", "The value that will be written to " +
        "<b>controlValue</b> when the button is pushed in state 2.", "Data");

    addBoundProp("state2Value", "State 2 Value", "The value that will be written to " +
        "<b>controlValue</b> when the button is pushed in state 1.", "Data");

    addProp("state", "Current State", "Read-only property that shows what state (0 or " +
        "1) this button is currently in.", "Data", 5);

    addProp("confirm", "Confirm?", "If true, a confirmation box will be shown.", "Behavior");

    addProp("confirmText", "Confirm Text", "The message to ask the user if confirmation is turned on.",
            "Behavior");

    addProp("mnemonicChar", "Mnemonic", "A single letter that will activate the button using 'ALT-" +
        "<i>mnemonic</i>'.", "Behavior", 4);
  }

  @Override
  protected void configureTagDropHandler(DefaultTagDropHandler tagDropHandler) {
    super.configureTagDropHandler(tagDropHandler);
    // A single Value binding fans out to two properties, so one tag drop fills both controlValue
    // and indicatorValue. The two basic bind configs differ only in their boolean argument: false
    // for control and true for indicator.
    tagDropHandler.addBinding(WellKnownTagProps.Value, new DefaultTagDropHandler.MultiBindConfiguration(
        tagDropHandler.createBasicBindConfig("controlValue", false),
        tagDropHandler.createBasicBindConfig("indicatorValue", true)
    ));
  }

  @Override
  protected void initDesc() {
    getBeanDescriptor().setName("2-State Toggle");
    getBeanDescriptor().setDisplayName("2-State Toggle");
    getBeanDescriptor().setShortDescription("A control button that toggles a value between two states.");
    // The term finder class registered here adds the "Confirm" term when the component is a
    // PMI2StateButton.
    getBeanDescriptor().setValue("term-finder-class", PMI2StateButtonTermFinder.class);
  }

  @Override
  public Image getIcon(int iconType) {
    switch (iconType) {
      case ICON_COLOR_16x16:
      case ICON_MONO_16x16:
        return IconUtil.getRootIcon(getClass(), "components/PMI2StateButton16.png").getImage();
      case ICON_COLOR_32x32:
      case ICON_MONO_32x32:
        return IconUtil.getRootIcon(getClass(), "components/PMI2StateButton32.png").getImage();
      default:
        return null;
    }
  }

}
