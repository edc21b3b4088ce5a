/*
 * Records one edit of a component's custom properties as an undoable action. The constructor takes
 * the edited proxy list and the removed set, then builds an "old" list that describes the
 * properties as they were before the edit. execute() commits the edited list through the parent
 * customizer's tryCommit, and undo() commits the old list together with the removed binding
 * configs. Both then select the provider in the designer workspace. undoNeeded() reports false
 * when the edit changed nothing, and the caller then skips registering the action.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.components.chart.DataSetDescriptor;
import com.garvozo.factorypmi.application.components.template.PrivateCustomProperty;
import com.garvozo.factorypmi.application.components.template.PublicCustomProperty;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;

/**
 * <p>DynamicPropertyEditUndoAction is an undoable action that represents the
 * editing of dynamic properties.</p>
 *
 */
public class DynamicPropertyEditUndoAction extends Component implements UndoManager.UndoAction {
    private List<DPDProxy> newDpdProxies;
    private List<DPDProxy> oldDpdProxies;
    private MutableDynamicPropertyProvider provider;
    private DynamicPropertyProviderCustomizer parent;
    private DesignerContext context;
    private String desc;

    private HashSet<DPDProxy> removedDPDproxies;

    /**
     * Binding configs taken off during the edit; only undo() passes them to tryCommit, so it can
     * reinstall them.
     */
    private ArrayList<CustomPropertyEditPanel.PropertyAdapterConfig> removedPropertyAdapterConfigs;

    /**
     * Shared by every rebuild in initOldDpdProxies, which sets its descriptor class before each
     * construction.
     */
    private CustomDpdCreator creator = new CustomDpdCreator();

    /**
     * Constructs a new DynamicPropertyEditUndoAction.
     * @param context reference to the current designer context.
     * @param parent parent component in the GUI
     * @param newDpdProxies a list of new DynamicPropertyDescriptors that result
     * from a property edit
     * @param removedDPDproxies a set of DPDs that were deleted
     */
    DynamicPropertyEditUndoAction(DesignerContext context,
        DynamicPropertyProviderCustomizer parent,
        List<DPDProxy> newDpdProxies,
        HashSet<DPDProxy> removedDPDproxies,
        ArrayList<CustomPropertyEditPanel.PropertyAdapterConfig> removedPropertyAdapterConfigs,
        MutableDynamicPropertyProvider provider)
    {
        this.parent = parent;
        desc =  "edit of custom properties on " + BundleUtil.i18n("fpmi.Objects.Component");
        this.context = context;
        this.provider = provider;
        this.newDpdProxies = newDpdProxies;
        this.removedDPDproxies = removedDPDproxies;
        // This must come after newDpdProxies and removedDPDproxies are assigned, because
        // initOldDpdProxies reads both.
        oldDpdProxies = initOldDpdProxies();
        this.removedPropertyAdapterConfigs = removedPropertyAdapterConfigs;

    }

    public String getDescription() {
        return desc;
    }

    /**
     * A null old list means there were no removals and every proxy was unmodified.
     */
    public boolean undoNeeded() {
        return oldDpdProxies != null;
    }

    /**
     * Unmodified proxies are copied into a buffer, and new modified ones are skipped. Each other
     * modified proxy is rebuilt as a fresh descriptor of the same class from its original name,
     * description, type, value and drop-target flag. The list is ordered as rebuilt edits, then
     * restored removals, then unmodified copies.
     */
    private List<DPDProxy> initOldDpdProxies() {
        List<DPDProxy> oldDpdProxies = new ArrayList<DPDProxy>();

        List<DPDProxy> unModifiedBuffer = new ArrayList<DPDProxy>();


        for (DPDProxy newProxy: newDpdProxies) {

            if(!newProxy.isModified()) {
                unModifiedBuffer.add(new DPDProxy(newProxy));
                continue;
            }
            if (newProxy.isNew()) {
                //was created during the edit - do not want to add to 'old' list
                continue;
            }

            DynamicPropertyDescriptor original = newProxy.original;
            creator.setDescriptorClass(original.getClass());

            DPDProxy proxy = new DPDProxy(creator,original.getName(),original.getShortDescription(),original.getPropertyType(),original.getValue(),original.isDropTarget());

            // Links the rebuilt proxy to the edited descriptor, which tryCommit reaches through
            // proxy.original when it decides renames.
            proxy.setOriginal(newProxy.modified);
            oldDpdProxies.add(proxy);
        }

        // For example, with three proxies, none modified and nothing removed, the buffer holds 3
        // of 3 and null is returned.
        if (removedDPDproxies.size() == 0 && unModifiedBuffer.size() == newDpdProxies.size())
            return null;

        DPDProxy [] removedProxies = new DPDProxy[0];
        removedProxies = removedDPDproxies.toArray(removedProxies);

        // Removed proxies that have no original descriptor are skipped and produce no old entry.
        for(DPDProxy removedProxy : removedProxies)
        {
            DynamicPropertyDescriptor original = removedProxy.original;
            if(original != null)
            {
                creator.setDescriptorClass(original.getClass());

                oldDpdProxies.add(new DPDProxy(creator,original.getName(),original.getShortDescription(),original.getPropertyType(),original.getValue(),original.isDropTarget()));
            }
        }

        oldDpdProxies.addAll(unModifiedBuffer);
        return oldDpdProxies;
    }

    public boolean undo() {
        // Committing the old list makes tryCommit delete the names that are absent from it and
        // re-set the values that are present.
        boolean success = parent.tryCommit(provider, oldDpdProxies, parent, context,removedPropertyAdapterConfigs);

        // The module registered under this id is cast to VisionDesignerImpl, and the provider is
        // cast to JComponent.
        VisionDesignerImpl visionContext = (VisionDesignerImpl) context.getModule(
            "com.garvozo.vision");

        //set the selected item to 'provider'
        visionContext.getWorkspace().setSelectedItems(new JComponent[]{(JComponent) provider});
        return success;
    }

    public boolean execute() {
        // A redo passes no binding configs, so the bindings removed by the edit are not restored
        // here.
        boolean success = parent.tryCommit(provider, newDpdProxies, parent, context,null);

        VisionDesignerImpl visionContext = (VisionDesignerImpl) context.getModule(
            "com.garvozo.vision");

        //set the selected item to 'provider'
        visionContext.getWorkspace().setSelectedItems(new JComponent[]{(JComponent) provider});
        return success;
    }

    public boolean isGroupSequenceIndependent() {
        return false;
    }


     	/**
     	 * Chooses the descriptor subclass by exact class match, so a rebuilt descriptor has the
     	 * same type as the original. Any other class, including subclasses of these three, becomes
     	 * a plain DynamicPropertyDescriptor. It returns null when no class has been set.
     	 */
     	private class CustomDpdCreator implements DPDCreator {
           Class<?> descriptorClass;

           public DynamicPropertyDescriptor create(String name, String shortDesc, Class type, Object value, boolean dropTarget) {
               Object o = null;
              if(descriptorClass!=null) {
                  if(descriptorClass==DataSetDescriptor.class) {
                  o = new DataSetDescriptor(name, shortDesc, type, value);
                  } else if (descriptorClass==PrivateCustomProperty.class) {
                        o = new PrivateCustomProperty(name, shortDesc, type, value);
                  } else if (descriptorClass==PublicCustomProperty.class) {
                        o = new PublicCustomProperty(name, shortDesc, type, value);
                  } else {
                  o = new DynamicPropertyDescriptor(name, shortDesc, type, value);
                  }
                  ((DynamicPropertyDescriptor)o).setDropTarget(dropTarget);
              }
               return (DynamicPropertyDescriptor)o;
           }

          public void setDescriptorClass(Class<?> clazz){
              descriptorClass = clazz;
          }
          public Class<?> getDescriptorClass(){
              return descriptorClass;
          }
        }
}
