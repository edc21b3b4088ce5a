/*
 * Base for tag-drop handlers on designer beans: it keeps the bean's BeanInfo so subclasses can
 * look up a property descriptor by exact name, and it walks up the Swing hierarchy to reach the
 * interaction controller of the nearest enclosing BindingRoot.
 */
package com.garvozo.factorypmi.designer.beaninfo.tags;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

import javax.swing.JComponent;

public abstract class AbstractBindingTagDropHandler implements TagDropHandler {

    private final BeanInfo beanInfo;


    public AbstractBindingTagDropHandler(BeanInfo beanInfo) {
        this.beanInfo = beanInfo;
    }


    protected static InteractionController findController(JComponent bean) {
        // Yields null when the bean has no BindingRoot ancestor.
        BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
        return root == null ? null : root.getInteractionController();
    }


    protected PropertyDescriptor findProperty(String name) {
        // Linear scan with a case-sensitive match, so "Text" will not find "text".
        PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
        for (PropertyDescriptor prop : props) {
            if (prop.getName().equals(name))
                return prop;
        }

        // Null means no descriptor matched, so callers must check for it.
        return null;
    }
}
