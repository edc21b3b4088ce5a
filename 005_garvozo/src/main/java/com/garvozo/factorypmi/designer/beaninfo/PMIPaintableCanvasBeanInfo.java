/*
 * Describes the paintable canvas to the designer: its name, property sheet, event sets and icons.
 * Double-clicking opens event scripting on the PaintListener "repaint" method, which is also
 * registered as the "paint" event set.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIPaintableCanvas;
import com.garvozo.factorypmi.application.components.event.PaintEvent;
import com.garvozo.factorypmi.application.components.event.PaintListener;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenEventScriptingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.lang.reflect.Method;

import javax.swing.SwingConstants;

public class PMIPaintableCanvasBeanInfo extends CommonBeanInfo implements SwingConstants {

    public PMIPaintableCanvasBeanInfo() {
        // Passes the component class to the base bean info, along with the dynamic-property and
        // style customizer value descriptors.
        super(PMIPaintableCanvas.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The inherited properties are built first. "opaque" is then removed, and the cursor,
        // focus, dynamic property, style and data quality entries are added.
        super.initProperties();
        
        removeProp("opaque");
        addCursorCode();
        
        addProp("focusable", "Focusable", "If the component is focusable, it will receive keyboard input and can " +
                "detect if it is the focus owner.", "Behavior", 4);
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 
                5);
        
        addDataQuality();
    }

	@Override
	public Image getIcon(int type) {
		switch(type){
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getRootIcon(getClass(), "components/PMIPaintableCanvas16.png").getImage();

            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getRootIcon(getClass(), "components/PMIPaintableCanvas32.png").getImage();

            default:
                return null;
        }
	}

    @Override
	protected void initEventSets() throws IntrospectionException {
        // This method does not call the superclass version. It declares the paint event set
        // itself, firing through the listener method "repaint", and then adds the JComponent and
        // input event sets.
        addEventSet(PMIPaintableCanvas.class, "paint", PaintListener.class, "repaint");
        addJComponentEventSets(this);
        addInputEventSets(this);
    }

    @Override
	protected void initDesc() {
        getBeanDescriptor().setName("Paintable Canvas");
        getBeanDescriptor().setDisplayName("Paintable Canvas");
        getBeanDescriptor().setShortDescription("An advanced component that can be vector-painted using scripting.");

        try {
            // The repaint(PaintEvent) method is looked up by reflection. If the lookup fails, the
            // stack trace is printed and no double-click handler is set, but the name and
            // descriptions above stay in place.
            Method desiredMethod = PaintListener.class.getMethod("repaint", new Class[]{PaintEvent.class});
            getBeanDescriptor().setValue("dbl-click-handler", new OpenEventScriptingHandler(desiredMethod));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
