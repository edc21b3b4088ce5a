/*
 * Provides the designer option that removes a property's binding. init stores the bean, property
 * name and controller, and tryCommit removes that property's adapter from the controller, so init
 * must run first. It only handles properties whose adapter is null. It has no parent configurator
 * and no shared namespace, and it returns fixed resource keys for its title and tooltip.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;

import java.awt.Component;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The class is its own control, so getControl returns this panel.
 */
public class SetToConstantConfigurator  extends JPanel implements DynamicDataConfigurator{

    Component bean;

    String propName;

    /**
     * The adapter is stored, but nothing else in the class reads it.
     */
    PropertyAdapter adapter;
    
    InteractionController controller;
    
    public SetToConstantConfigurator(){
        setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
        
        // The message is literal text, unlike the resource keys returned for the title and
        // tooltip.
        final JLabel lbl = new JLabel("Click OK to disconnect any property binding.");
        add(lbl);
    }

    @Override
    public boolean tryCommit(){
        // controller, bean and propName are null until init has run.
        controller.removePropertyAdapter(bean, propName);
        return true;
    }

    @Override
    public boolean handlesType(PropertyAdapter obj){
        // Offered only for a property that currently has no adapter.
        return obj == null;
    }

    @Override
    public JComponent getControl(){
        return this;
    }

    @Override
    public void init(VisionDesignerImpl context, Component bean, String propName,
                     PropertyAdapter adapter, InteractionController controller){
        this.bean = bean;
        this.propName = propName;
        this.adapter = adapter;
        this.controller = controller;
    }

    /**
     * No work is needed when the panel is shown.
     */
    @Override
    public void displayed(){

    }

    @Override
    public DynamicDataConfigurator getDDCParent(){
        return null;
    }

    /**
     * The parent is ignored, matching getDDCParent returning null.
     */
    @Override
    public void setDDCParent(DynamicDataConfigurator d){

    }

    @Override
    public Map<String, Object> getSharedNamespace(){
        return null;
    }

    @Override
    public String getTitleKey(){
        return "fpmi.Configurators.SetToConstant.Title";
    }

    @Override
    public String getTooltipKey(){
        return "fpmi.Configurators.SetToConstant.Tooltip";
    }

    @Override
    public BindingCategory getBindingCategory() {
        return BindingCategory.Constant;
    }
}
