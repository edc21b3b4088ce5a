/*
 * Describes the signal generator component to the designer: the constructor ties this bean info to
 * PMISignalGenerator, and the overridden init hooks register its editable properties, its event
 * sets and its bean descriptor, while getIcon supplies palette images. initProperties does not
 * call the inherited version, so the properties come from the list written here. The tag-drop
 * handler is left without any bindings.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMISignalGenerator;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * This bean info provides bean information for <code>PMISignalGenerator</code>.
 */
public class PMISignalGeneratorBeanInfo extends CommonBeanInfo {

    public PMISignalGeneratorBeanInfo() {
        super(PMISignalGenerator.class);
    }

    protected void initProperties() throws IntrospectionException {
        addProp("name", "Name", "The name of this component.",
                "Common", 48);

        // Labels and values are paired by position, so the list shows Sine, Triangular, Ramp,
        // Square, Random in that order while Triangular stores 2 and Ramp stores 1; reordering one
        // array without the other changes what each label stores.
        addEnumProp("signalType", "Signal Type", "The signal type (shape) of the signal value",
                "Behavior", new int[] {0, 2, 1, 3, 4}, new String[] { "Sine", "Triangular", "Ramp", "Square", "Random" }, 16);

        // Running and value are registered as bound, so their changes are announced as property
        // changes; upper, lower, period and valuesPerPeriod are plain properties.
        addBoundProp("running", "Running?", "Determines whether or not the signal is being generated.",
                "Behavior", 16);

        addBoundProp("value", "Value", "The current value of this signal generator.",
                "Data", 16);

        addProp("upper", "Upper Bound", "The upper bound of the signal value.",
                "Data", 16);

        addProp("lower", "Lower Bound", "The lower bound of the signal value.",
                "Data", 16);

        addProp("period", "Period", "The period of the signal in milliseconds",
                "Behavior", 16);

        addProp("valuesPerPeriod", "Values/Period", "The number of value changes per period",
                "Behavior", 16);
    }

    @Override
    public Image getIcon(int iconKind) {
        // Color and mono requests of the same size share one image, and any other icon kind
        // returns null, meaning no icon is available.
        switch(iconKind) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16: {
                return IconUtil.getRootIcon(getClass(), "components/siggen16.png").getImage();
            }
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32: {
                return IconUtil.getRootIcon(getClass(), "components/siggen32.png").getImage();
            }
            default: {
                return null;
            }
        }
    }

    // No tag drop bindings for the signal generator
    protected void configureTagDropHandler(DefaultTagDropHandler dropHandler) {
    }

    protected void initEventSets() throws IntrospectionException {
        // The propertyChange set lets listeners follow bound properties such as running and value;
        // the action set exposes actionPerformed events from the generator.
        addEventSet(JComponent.class, "propertyChange",
                PropertyChangeListener.class, "propertyChange");

        addEventSet(PMISignalGenerator.class, "action", ActionListener.class,
                ActionEvent.class, new String[] { "actionPerformed" });
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Signal Generator");
        getBeanDescriptor().setDisplayName("Signal Generator");
        getBeanDescriptor().setShortDescription("A control that acts like a hardware signal generator.");
        // A double-click on the component opens the binding for its value property.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("value"));
    }
}
