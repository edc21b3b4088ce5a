package com.garvozo.factorypmi.designer.beaninfo.tags;

import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.beans.BeanInfo;

import javax.swing.JComponent;

/**
 * Tag drop handler of the text components: a dropped tag's value is bound to the text property.
 * Any tag can be shown as text, but only a String tag is written back; the text of other tags is
 * bound one-way.
 */
public class TextComponentTagDropHandler extends DefaultTagDropHandler {

    private final String textProperty;

    public TextComponentTagDropHandler(BeanInfo beanInfo, String textProperty) {
        super(beanInfo);
        this.textProperty = textProperty;
        // The Value-to-text mapping is registered once, at construction, for every tag this
        // handler receives.
        addBinding(WellKnownTagProps.Value, textProperty);
    }

    @Override
    protected boolean processValueBinding(DesignerContext context, NodeBrowseInfo tag, JComponent bean, BindConfiguration config) {
        boolean stringTag = tag.getDataType() == DataType.String;
        // The passed config is not used. A basic config for the text property is built instead,
        // with !stringTag as its flag, so only a String tag gets it false.
        return processBinding(context, tag, bean, createBasicBindConfig(textProperty, !stringTag));
    }
}
