/*
 * Describes the timer component to the designer as a JavaBean. Unlike the other bean infos in this
 * package, initProperties and initEventSets do not call their superclass versions, so these
 * methods build the property and event lists themselves from scratch. The tag-drop hook is left
 * empty, and initDesc points double-click at the counter value.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMITimer;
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

public class PMITimerBeanInfo extends CommonBeanInfo {

    public PMITimerBeanInfo() {
        super(PMITimer.class);
    }

    protected void initProperties() throws IntrospectionException {
        // Since no superclass properties are inherited here, name has to be declared explicitly to
        // be editable at all.
        addProp("name", "Name", "The name of this component.", "Common",
            48);

        addBoundProp("delay", "Delay (ms)", "The delay in milliseconds between timer events.",
            "Behavior", 16);

        addBoundProp("initialDelay", "Initial Delay (ms)",
            "The delay in milliseconds before the first event when running is set to true.", "Behavior",
            16);

        addBoundProp("running", "Running?", "Determines whether or not the timer sends timer events.",
            "Behavior", 16);

        // Per the description, a value of 8 with step 3 and bound 10 becomes (8 + 3) mod 10 = 1 on
        // the next tick.
        addBoundProp("value", "Value",
            "The current value of this timer, for use as a counter." +
                "<P>At each iteration, this value will be set to ((value + step) MOD bound)", "Data",
            16);

        addProp("step", "Step by",
            "The amount added to the value each time this timer fires for use as a counter. (should be " + "positive)",
            "Data", 16);
        addProp("max", "Bound", "The value is always guaranteed to be less than this upper bound.", "Data",
            16);
    }

    /**
     * The superclass version is not called, so dropping a tag on a timer adds no bindings from
     * this class.
     */
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        // no op
    }

    public Image getIcon(int kind) {
        switch(kind) {
        case 1:
        case 3:
            return IconUtil.getIcon("stopwatch",
                IconUtil.S_16).getImage();
        case 2:
        case 4:
            return IconUtil.getIcon("stopwatch",
                IconUtil.S_32).getImage();
        default:
            return null;
        }
    }

    protected void initEventSets() throws IntrospectionException {
        // propertyChange is taken from JComponent, and the timer's own action event is listed with
        // its event class and the single actionPerformed method.
        addEventSet(JComponent.class, "propertyChange", PropertyChangeListener.class,
            "propertyChange");

        addEventSet(PMITimer.class, "action", ActionListener.class,
            ActionEvent.class, new String[] { "actionPerformed" });
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Timer");
        getBeanDescriptor().setDisplayName("Timer");
        getBeanDescriptor().setShortDescription(
            "A timer control that counts up to a number and then starts over at a specified interval.");

        // Double-click opens the binding for value, the counter the timer advances.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("value"));
    }
}
