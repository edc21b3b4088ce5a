/*
 * Writes a BasicContainer to XML as a constructor call that takes its name. After it come setter
 * calls for only those properties that differ from their defaults, and then one privateAdd call
 * per child. Both serialize and serializeProperties are overridden without calling the parent, so
 * the generic bean-property pass and the comm block of the base component delegate are not
 * produced for containers. The bounds written depend on whether the container sits directly in a
 * JLayeredPane.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLayeredPane;

public class BasicContainerDelegate extends DefaultComponentDelegate{

    /**
     * Parameter types for the privateAdd call, which takes a single Component.
     */
    private Class[] privateAdd = {Component.class};

    /**
     * Client-property keys written for containers. Unlike the generic component list, this list
     * also includes "fpmi.lc".
     */
    private static final List<String> CONTAINER_CLIENT_PROPS = Arrays.asList("vision.custom.functions", "fpmi.lc", "v.lck", "v.sec", "v.per", "v.trn");

    @Override
    public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
        Element elm = startObject(context,obj);

        elm.addChild(writeConstructor(context,string,new Object[]{((BasicContainer)obj).getName()}));
        serializeProperties(context,elm,obj);

        return elm;
    }

    @Override
    protected void serializeProperties(XMLSerializationContext context, Element elm, Object obj) throws SerializationException {
      
        BasicContainer panel = (BasicContainer) obj;
        // The clean copy is a default BasicContainer supplied by the context. Only the background
        // is compared against it; the other checks test fixed values such as non-null, false or
        // zero.
        BasicContainer clean = (BasicContainer) context.getCleanCopy(BasicContainer.class);

        serializeClientProperties(context, elm, panel, CONTAINER_CLIENT_PROPS);

        if (panel.getDynamicProps() != null)
            elm.addChild(writeCall(context,"setDynamicProps",treeMap,new Object[]{panel.getDynamicProps()}));
        if (panel.getStyles() != null)
            elm.addChild(writeCall(context,"setStyles",dataSet,new Object[]{panel.getStyles()}));
        if (!safeEquals(panel.getBackground(), clean.getBackground())) {
            elm.addChild(writeCall(context,"setBackground",color,new Object[]{panel.getBackground()}));
        }
        if (!panel.isVisible()) {
            elm.addChild(writeCall(context,"setVisible",bool,new Object[]{panel.isVisible()}));
        }
        if (panel.getBorder() != null) {
            // A border whose class has the simple name SynthBorder is not written. Any other
            // non-null border is.
            if (!"SynthBorder".equals(panel.getBorder().getClass().getSimpleName())) {
                elm.addChild(writeCall(context,"setBorder",border,new Object[]{panel.getBorder()}));
            }
        }
        if (!panel.isOpaque()) {
            elm.addChild(writeCall(context,"setOpaque",bool,new Object[]{panel.isOpaque()}));
        }
        // Optimized drawing and combine repaints are written only when true; a false value leaves
        // no element.
        if (panel.isOptimizedDrawingEnabled()) {
            elm.addChild(writeCall(context,"setOptimizedDrawingEnabled",bool,new Object[]{Boolean.TRUE}));
        }
        if(panel.isCombineRepaints()){
            elm.addChild(writeCall(context,"setCombineRepaints",bool,new Object[]{Boolean.TRUE}));
        }

        if(panel.getToolTipText() != null && panel.getToolTipText().length() > 0){
            elm.addChild(writeCall(context,"setToolTipText",string,new Object[]{panel.getToolTipText()}));
        }

        if (panel.isGroup()) {
            elm.addChild(writeCall(context,"setGroup",bool,new Object[]{panel.isGroup()}));
        }

        if(panel.getTexturePath() != null && !panel.getTexturePath().equals("")){
            elm.addChild(writeCall(context,"setTexturePath",string,new Object[]{panel.getTexturePath()}));
        }

        if(panel.getCursorCode() != 0){
            elm.addChild(writeCall(context,"setCursorCode",integer,new Object[]{panel.getCursorCode()}));
        }

        // Inside a JLayeredPane, only preferred bounds are written. They are the current size
        // placed at origin 0,0, or the layout's preferred bounds when the current bounds are
        // empty, meaning the width or height is zero or less. For example, bounds of 10,20 with
        // size 300x200 give 0,0,300x200.
        if(panel.getParent() instanceof JLayeredPane){
            // bounds or preferred bounds?
            Rectangle bounds = panel.getBounds();
            if(bounds.isEmpty()){
                elm.addChild(writeCall(context,"setPreferredBoundsEx",rect2d,
                        new Object[]{FPMILayout.getPreferredBounds(panel)}));
            }else{
                elm.addChild(writeCall(context,"setPreferredBoundsEx",rect2d,
                        new Object[]{new Rectangle(0,0,bounds.width,bounds.height)}));
            }
        }else{
            // Outside a layered pane, both the layout bounds and the preferred bounds come from
            // FPMILayout rather than from the Swing bounds.
            elm.addChild(writeCall(context,"setBoundsEx",rect2d,new Object[]{FPMILayout.getBounds(panel)}));
            elm.addChild(writeCall(context,"setPreferredBoundsEx",rect2d,new Object[]{FPMILayout.getPreferredBounds(panel)}));

        }

        // Children are written from the last index down to 0, so the child with the highest index
        // is emitted first.
        for (int i = panel.getComponentCount()-1; i >= 0; i--) {
            Component comp = panel.getComponent(i);
            elm.addChild(writeCall(context,"privateAdd",privateAdd,new Object[]{comp}));
        }
    }
}
