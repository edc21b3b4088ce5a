/*
 * Deserializes a component element named "c", intercepting its "comm" sub-element to gather four
 * common values and apply them to the component when that sub-element ends, while all other
 * elements go to the generic object handler. The fields inCommons and idx carry state between
 * callbacks, so startSubElement must reset them before endObject counts values and endSubElement
 * applies them.
 */
package com.garvozo.factorypmi.application.xmlserialization;

import com.garvozo.factorypmi.application.components.PMIToggleButton;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ObjectDeserializationHandler;
import com.garvozo.vision.api.client.components.model.AbstractVisionButton;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class ComponentDeserializationHandler extends ObjectDeserializationHandler {
    /**
     * True only between the start and end of a "comm" sub-element; while set, endObject and
     * endSubElement bypass the superclass.
     */
    boolean inCommons = false;
    /**
     * Position of the next value within the "comm" block, reset to 0 at each block start.
     */
    int idx = 0;

    Point2D pref2d;
    Rectangle2D bounds2d;
    String name;
    FPMI_LC lc;


    /**
     * Returns a fresh handler rather than a copy, so no in-progress state carries over.
     */
    public DeserializationHandler clone() {
        return new ComponentDeserializationHandler();
    }

    public void endObject(Object obj) {
        if (inCommons) {
            // Elements of the "comm" block arrive in order: preferred size, bounds, name, layout constraints
            switch (idx) {
                case 0:
                    // A Dimension is converted, e.g. 80x24 becomes point (80.0, 24.0); anything
                    // else must already be a Point2D or the cast throws.
                    if (obj instanceof Dimension) {
                        Dimension d = (Dimension) obj;
                        pref2d = new Point2D.Float(d.width, d.height);
                    } else {
                        pref2d = (Point2D) obj;
                    }
                    break;
                case 1:
                    bounds2d = (Rectangle2D) obj;
                    break;
                case 2:
                    name = (String) obj;
                    break;
                case 3:
                    lc = (FPMI_LC) obj;
                    break;

            }

            // Counts every object, so a fifth or later value in the block is ignored by the
            // switch.
            idx++;
        } else {
            super.endObject(obj);
        }
    }

    public void startSubElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        if (name.equals("comm")) {
            // Creates the component from its class if none exists yet, since endSubElement casts
            // getObject() to JComponent.
            if (object == null) {
                setObject(clazz.newInstance());
            }
            inCommons = true;
            idx = 0;
        } else {

            super.startSubElement(name, attributes, context);
        }
    }

    @Override
    public void endSubElement(String name, DeserializationContext context) throws Exception {
        if (inCommons) {
            inCommons = false;
            JComponent comp = (JComponent) getObject();
            comp.setName(this.name);
            // Stores a clone so the property does not share the handler's point object.
            comp.putClientProperty("vision.prefsize2d", pref2d.clone());
            FPMILayout.setBounds(comp, bounds2d);
            comp.putClientProperty("fpmi.lc", lc);

            // Buttons receive the look-and-feel button colours after the common values are
            // applied.
            if (comp instanceof AbstractVisionButton || comp instanceof PMIToggleButton) {
                comp.setBackground(IgnitionLookAndFeel.Colors.ButtonBackground);
                comp.setForeground(IgnitionLookAndFeel.Colors.ButtonForeground);
            }

        } else {
            super.endSubElement(name, context);
        }
    }

    public String getElementName() {
        return "c";
    }
}
