/*
 * A palette item built from a JavaBean class. Its name, display name, description and 32- and
 * 16-pixel colour icons come from the class's bean info, and creating a component instantiates the
 * class through its no-argument constructor.
 */
package com.garvozo.vision.api.designer.palette;

import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class JavaBeanPaletteItem extends AbstractPaletteItem {
    private Class beanClass;
    private BeanInfo beanInfo;

    private static Logger log = Logger.getLogger(JavaBeanPaletteItem.class);

    /**
     * Loads the class with Class.forName. An unknown name throws ClassNotFoundException before any
     * bean info is read.
     */
    public JavaBeanPaletteItem(String className) throws ClassNotFoundException {
        this(Class.forName(className));
    }

    public JavaBeanPaletteItem(Class beanClass) {
        this.beanClass = beanClass;
        this.beanInfo = BeanInfoFactory.getBeanInfo(beanClass);

        BeanDescriptor desc = beanInfo.getBeanDescriptor();

        setName(desc.getName());
        setDisplayName(desc.getDisplayName());
        setShortDescription(desc.getShortDescription());

        setIcon(newImageIcon(BeanInfo.ICON_COLOR_32x32));
        setSmallIcon(newImageIcon(BeanInfo.ICON_COLOR_16x16));
    }

    /**
     * A missing icon is logged and returned as null, so the item is still built without that icon.
     */
    private ImageIcon newImageIcon(int iconKind) {
        Image img = beanInfo.getIcon(iconKind);
        if (img == null) {
            log.warn("Unable to find bean icon[" + iconKind
                     + "] for " + beanInfo.getBeanDescriptor().getName());
            return null;
        }
        return new ImageIcon(img);
    }
    
    /**
     * The designer context and the drop target are not used; each call creates a fresh instance of
     * the bean class.
     */
    public JComponent createComponent(VisionDesignerInterface context, JComponent drop) throws Exception {
        return createJavaBean(beanClass);
    }

    /**
     * A bean implementing DesignerInitializable has initialize() called right after construction.
     * The result is cast to JComponent, so a class that is not a JComponent fails with
     * ClassCastException.
     */
    public static JComponent createJavaBean(Class beanClass) throws Exception {
        Object bean = beanClass.newInstance();
        if(bean instanceof DesignerInitializable)
            ((DesignerInitializable)bean).initialize();

        return (JComponent)bean;
    }

    public boolean isSelectable() {
        return true;
    }
}
