/*
 * Base Swing panel for editors that configure how one property of a designer component gets its
 * value. init must run first: it stores the designer, target component, property name, existing
 * adapter and controller, and looks up the component's BeanInfo and the property's
 * FeatureDescriptor, which every later helper reads. Subclasses then use these fields to configure
 * new property adapters against the target, build a BindingContext, and lay out tables beside
 * icon-only vertical toolbars. The shared namespace is not held here but taken from the parent set
 * through setDDCParent, so that parent must be set before getSharedNamespace is called.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.AbstractPropertyAdapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

@SuppressWarnings("unchecked")
public abstract class AbstractConfigurator extends JPanel implements DynamicDataConfigurator {

    protected VisionDesignerImpl fpmi;
    protected DesignerContext context;
    protected Component bean;
    protected String propName;
    /**
     * Adapter handed to init, i.e. whatever was configured on the property before this editor
     * opened.
     */
    protected PropertyAdapter oldAdapter;
    protected InteractionController controller;
    protected BeanInfo destBI;
    /**
     * Either a standard PropertyDescriptor or some other FeatureDescriptor; the difference decides
     * whether new adapters treat the target property as dynamic.
     */
    protected FeatureDescriptor destPD;

    /**
     * Null until setDDCParent is called.
     */
    protected DynamicDataConfigurator parent;

    public JComponent getControl() {
        return this;
    }

    public void displayed() {
    }

    protected BindingRoot getBindingRoot() {
        return (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
    }

    protected String getThisPath() {
        return getThisPath(getBean(), getPropName());
    }

    /**
     * Builds the root-relative component path plus the property name, so a component at path "Root
     * Container.Button" and property "text" give "Root Container.Button.text"; the bean must sit
     * under a BindingRoot ancestor.
     */
    protected static String getThisPath(Component bean, String propertyName) {
        BindingRoot window = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
        return window.getPathForComponent(bean) + "." + propertyName;
    }

    public void init(VisionDesignerImpl fpmi, Component bean, String propName, PropertyAdapter adapter, InteractionController controller) {
        this.fpmi = fpmi;
        this.context = fpmi.getDesignerContext();
        this.bean = bean;
        this.propName = propName;
        this.oldAdapter = adapter;
        this.controller = controller;

        // Both lookups depend on bean and propName, so they are done here after those fields are
        // set.
        destBI = BeanInfoFactory.getBeanInfo(bean.getClass());
        destPD = BindUtilities.getFeatureDescriptor(bean, propName);
    }

    protected void initializeNewPropertyAdapter(AbstractPropertyAdapter pa) {
        initializeNewPropertyAdapter(pa, destPD, bean);
    }

    /**
     * The target is marked dynamic exactly when the descriptor is not a PropertyDescriptor; the
     * property name and value class come from the descriptor and the adapter is pointed at the
     * bean.
     */
    protected static void initializeNewPropertyAdapter(AbstractPropertyAdapter pa,  FeatureDescriptor destPD, Component bean) {
        pa.setTargetPropertyDynamic(!(destPD instanceof PropertyDescriptor));
        pa.setTargetPropertyName(destPD.getName());
        pa.setValueClass(BindUtilities.getPropertyType(destPD));
        pa.setTarget(bean);
    }

    /**
     * Finds the enclosing dialog by walking this panel's ancestors, so it only succeeds once the
     * panel has been placed in one.
     */
    protected Dialog getDialog() {
        return (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
    }

    public Component getBean() {
        return bean;
    }

    protected DesignerContext getDesignerContext() {
        return context;
    }

    protected ClientTagManager getTagManager() {
        return context.getTagManager();
    }

    /**
     * Builds a fresh context on each call with the plain constructor, so none of the checks in
     * BindingContext.create are applied here.
     */
    protected BindingContext getBindContext() {
        return new BindingContext(getDesignerContext(), getBean(), getDestPD(), getBindingRoot());
    }

    public InteractionController getController() {
        return controller;
    }

    protected VisionDesignerImpl getVisionContext() {
        return fpmi;
    }

    public BeanInfo getDestBI() {
        return destBI;
    }

    public FeatureDescriptor getDestPD() {
        return destPD;
    }

    public PropertyAdapter getOldAdapter() {
        return oldAdapter;
    }

    public String getPropName() {
        return propName;
    }

    public DynamicDataConfigurator getDDCParent() {
        return parent;
    }

    public void setDDCParent(DynamicDataConfigurator d) {
        parent = d;
    }

    /**
     * Delegates to the parent configurator, which must already be set.
     */
    public Map<String, Object> getSharedNamespace() {
        return parent.getSharedNamespace();
    }

    /**
     * The key comes from the runtime subclass's simple name, e.g. a subclass FooConfigurator
     * yields "fpmi.Configurators.FooConfigurator.Title".
     */
    public String getTitleKey() {
        return "fpmi.Configurators." + getClass().getSimpleName() + ".Title";
    }

    public String getTooltipKey() {
        return "fpmi.Configurators." + getClass().getSimpleName() + ".Tooltip";
    }

    @SuppressWarnings("deprecation")
    protected DefaultToolBar initTB(Action... actions) {
        DefaultToolBar tb = new DefaultToolBar(JToolBar.VERTICAL);
        tb.setRollover(true);

        for (Action a : actions) {
            JButton b = new JButton(a);
            b.setText(""); //make into little icon-only buttons
            tb.add(b);
        }
        return tb;
    }

    protected JPanel combine(JComponent comp, JToolBar tbar) {
        if (comp instanceof JTable) {
            comp = new JScrollPane(comp); //wrap JTable(s) in scroll panes
        }
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(comp, BorderLayout.CENTER);
        panel.add(tbar, BorderLayout.EAST); //note even with JToolBar.VERTICAL, still need to add in EAST
        return panel;
    }
}
