/*
 * Splits a component's custom properties into public and private groups and edits each group in
 * its own CustomPropertyEditPanel, stacked under two headers. Each panel creates new properties of
 * its group's type through its own creator. The overrides that report pending work combine the
 * answers of both panels so the base customizer sees one change set. That work is stopping edits,
 * new properties, removed properties and removed adapters. Those overrides dereference both
 * panels, so they need init to have run first; only notifyDisplayed checks for that.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.components.template.PrivateCustomProperty;
import com.garvozo.factorypmi.application.components.template.PublicCustomProperty;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.miginfocom.swing.MigLayout;

/**
 * Provides access to Public and private property editing.
 */
public class PublicPrivateCustomPropertyCustomizer extends DynamicPropertyProviderCustomizer {
    /**
     * Descriptor through which this customizer is offered, carrying its title, id and description
     * text.
     */
    public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(PublicPrivateCustomPropertyCustomizer.class,
            "Custom Properties", "customizer-dynamic-command", null, "Add and remove custom properties for the selected component.", null);

    private CustomPropertyEditPanel publicPanel;
    private CustomPropertyEditPanel privatePanel;

    protected void init() {
        DynamicPropertyDescriptor[] props = provider.getProperties();
        List<DynamicPropertyDescriptor> privateProps = new ArrayList<DynamicPropertyDescriptor>();
        List<DynamicPropertyDescriptor> publicProps = new ArrayList<DynamicPropertyDescriptor>();

        // Parse out the public and private properties
        for (DynamicPropertyDescriptor desc : props) {
            // A descriptor that is neither a private nor a public custom property ends up in
            // neither panel.
            if (desc instanceof PrivateCustomProperty) {
                privateProps.add(desc);
            } else if (desc instanceof PublicCustomProperty) {
                publicProps.add(desc);
            }
        }

        // Create new editors for the public and private properties
        publicPanel = new CustomPropertyEditPanel(context, provider, publicProps.toArray(new DynamicPropertyDescriptor[publicProps.size()]), ALL_CLASSES, true) {
            {
                // This instance initializer turns drag and drop on as soon as the anonymous panel
                // is built.
                enabledDragAndDrop();
            }
            @Override
            protected DPDCreator getCreator() {
                return new DPDCreator() {
                    public DynamicPropertyDescriptor create(String name, String desc, Class type, Object value, boolean dropTarget) {
                        PublicCustomProperty c = new PublicCustomProperty(name, desc, type, value);
                        // Public properties keep the drop-target flag taken from the panel. The
                        // private creator below ignores that flag.
                        c.setDropTarget(dropTarget);
                        return c;
                    }
                };
            }
        };

        privatePanel = new CustomPropertyEditPanel(context, provider, privateProps.toArray(new DynamicPropertyDescriptor[privateProps.size()]), ALL_CLASSES, false) {
            {
                enabledDragAndDrop();
            }
            @Override
            protected DPDCreator getCreator() {
                return new DPDCreator() {
                    public DynamicPropertyDescriptor create(String name, String desc, Class type, Object value, boolean dropTarget) {
                        return new PrivateCustomProperty(name, desc, type, value);
                    }
                };
            }
        };

        // Two columns, a 2px indent and a growing column. Headers span both columns, and the
        // panels use skip so they sit in the growing one.
        setLayout(new MigLayout("fill", "[2px!][grow]"));

        // Create a header for the top portion
        HeaderLabel publicLbl = new HeaderLabel(BundleUtil.get().getString("fpmi.PublicPrivateCustomizer.PublicTitle"));
        publicLbl.setToolTipText(BundleUtil.get().getString("fpmi.PublicPrivateCustomizer.PublicDesc"));

        HeaderLabel privateLbl = new HeaderLabel(BundleUtil.get().getString("fpmi.PublicPrivateCustomizer.PrivateTitle"));
        privateLbl.setToolTipText(BundleUtil.get().getString("fpmi.PublicPrivateCustomizer.PrivateDesc"));

        add(publicLbl, "spanx 2, wrap r");
        // push and grow on both panels let them share the extra height.
        add(publicPanel, "skip,wrap u, push, grow");
        add(privateLbl, "spanx 2, wrap r");
        add(privatePanel, "skip, push, grow");

        setPreferredSize(new Dimension(450, 400));
    }

    @Override
    protected void stopTableEditing() {
        // Tell the sub components to stop
        publicPanel.stop();
        privatePanel.stop();
    }

    @Override
    public void notifyDisplayed() {
        // The panel is null until init has run.
        if (publicPanel != null) {
            publicPanel.focus();
        }
    }

    @Override
    protected List<DPDProxy> getNewPropertyList() {
        // Public entries come first in the combined list, followed by private ones.
        List<DPDProxy> list = new ArrayList<DPDProxy>();
        list.addAll(publicPanel.getNewPropertyList());
        list.addAll(privatePanel.getNewPropertyList());
        return list;
    }

    @Override
    protected HashSet<DPDProxy> getRemovedPropertySet() {
        // Collected into a set, so a proxy reported by both panels appears only once.
        HashSet<DPDProxy> set = new HashSet<DPDProxy>();
        set.addAll(publicPanel.getRemovedPropertySet());
        set.addAll(privatePanel.getRemovedPropertySet());
        return set;
    }

    @Override
    protected ArrayList<CustomPropertyEditPanel.PropertyAdapterConfig> getRemovedPropertyAdapterList() {
        ArrayList<CustomPropertyEditPanel.PropertyAdapterConfig> list = new ArrayList<CustomPropertyEditPanel.PropertyAdapterConfig>();
        list.addAll(publicPanel.getRemovedPropertyAdapterList());
        list.addAll(privatePanel.getRemovedPropertyAdapterList());
        return list;
    }
}
