/*
 * Lets the designer bind a component property directly to another property picked from a component
 * property tree, with options for bidirectional binding and overlay opt-out. init builds or
 * re-roots the tree and checkboxes and restores the state of an existing
 * SimpleBoundPropertyAdapter. tryCommit packs the selected path and checkbox states into a
 * PropertyBindingConfig for the static bind. bind checks that a property is chosen, that it is not
 * the target itself and that its type is assignable to the target's, then replaces the
 * controller's adapter for that property.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.SimpleBoundPropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.PropertyBindingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.configurators.comptree.ComponentPropertyTreePanel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Configurator used for basic property-to-property bindings without conversions.
 */
@SuppressWarnings("serial")
public class SimpleBoundPropertyConfigurator extends AbstractConfigurator implements BindingNamspaceKeys
{
   /**
    * Built once by initTree; later init calls only re-root it.
    */
   ComponentPropertyTreePanel treePanel;
   JCheckBox bidirectional;
   JCheckBox overlayOptOut;

   /**
    * Builds the tree and option checkboxes on first use. Later calls only point the existing tree
    * at the current binding root and leave the checkbox states for init to set.
    */
   protected void initTree()
   {
      if (treePanel == null)
      {
         treePanel = new ComponentPropertyTreePanel(getVisionContext(), getBindingRoot());
         treePanel.addPropertyChangeListener("selectedNode",
                                             new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
               // Every selection change, including a cleared one (null), is written to the shared
               // namespace under "selectedProperty".
               getSharedNamespace().put("selectedProperty", evt.getNewValue());
            }
         });
         bidirectional = new JCheckBox(BundleUtil.get().getString("fpmi.Configurators.Bidirectional.Name"));
         bidirectional.setToolTipText(BundleUtil.get().getString("fpmi.Configurators.Bidirectional.Tooltip"));
         
         overlayOptOut = new JCheckBox(BundleUtil.get().getString("fpmi.Configurators.OverlayOptOut.Name"));
         overlayOptOut.setToolTipText(BundleUtil.get().getString("fpmi.Configurators.OverlayOptOut.Tooltip"));
         
         // The first column is a fixed 2-pixel gutter: headers span both columns while the tree
         // and checkboxes skip it, which indents them under their headers. "split" puts both
         // checkboxes in one cell.
         setLayout(new MigLayout("ins 16, fill", "[2px!][]"));
         add(HeaderLabel.forKey("fpmi.Configurators.SimpleBoundPropertyConfigurator.PropertyHeader"), "spanx 2, wrap r");
         add(treePanel, "skip, grow, push, wrap u");
         add(HeaderLabel.forKey("words.options"), "spanx 2, wrap r");
         add(bidirectional, "skip, split");
         add(overlayOptOut);
      }
      else
      {
         treePanel.setRoot(getBindingRoot());
      }
   }
   
   @Override
   public void init(VisionDesignerImpl context, Component bean, String propName, PropertyAdapter adapter,
         InteractionController controller)
   {
      super.init(context, bean, propName, adapter, controller);
      
      // Must come first, since the checkboxes and tree used below are created here on first use.
      initTree();
      
      if (adapter instanceof SimpleBoundPropertyAdapter)
      {
         SimpleBoundPropertyAdapter sbpa = (SimpleBoundPropertyAdapter)adapter;
         // Restores the options and the source selection from the existing binding; if the source
         // node cannot be rebuilt, the tree selection is left as it was.
         bidirectional.setSelected(sbpa.isBidirectional());
         overlayOptOut.setSelected(sbpa.isOverlayOptOut());
         
         Component parent = sbpa.getInteraction().getSource();
         PropertyNode pn = BindUtilities.getPropertyNode(parent, BindUtilities.getFeatureDescriptor(parent, sbpa.getInteraction().getSourceProperty()));
         if (pn != null)
         {
            treePanel.setSelectedNode(pn);
         }
      }
      else
      {
         // With no existing property binding, the tree only highlights the bean being edited.
         treePanel.highlightComponent(bean);
      }
   }
   
   @Override
   public boolean tryCommit()
   {
      PropertyNode pn = treePanel.getSelectedNode();
      // A null path, when nothing is selected, is rejected by bind with an error.
      String selectedPath = pn == null ? null : pn.getPath();
      return bind(getBindContext(), new PropertyBindingConfig(selectedPath, bidirectional.isSelected(), overlayOptOut.isSelected()));
   }
   
   /**
    * Static so a PropertyBindingConfig can be applied without this panel; each failure shows an
    * error and returns false.
    */
   public static boolean bind(BindingContext context, PropertyBindingConfig config)
   {
      if (StringUtils.isBlank(config.propertyPath))
      {
         ErrorUtil.showError("You must choose a bound property in the tree.", "Error");
         return false;
      }
      
      Component bean = context.getComponent();
      String propName = context.getProperty().getName();
      
      // The path is resolved against the nearest BindingRoot ancestor; a RuntimeException from
      // that lookup is shown by its message and ends the bind.
      BindingRoot window = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);

      PropertyNode pn;
      try {
         pn = BindUtilities.getPropertyNodeForPath(window, config.propertyPath, true);
      } catch(RuntimeException ex) {
         ErrorUtil.showError(ex.getMessage());
         return false;
      }
      // Rejects binding a property to itself, meaning the same bean and the same property name.
      if ((pn.getParent() == bean) && pn.getProperty().getName().equals(propName)) {
         ErrorUtil.showError("Cannot bind a property to itself.");
         return false;
      }
               
      Class<?> propType = pn.getType();
      Class<?> destType = BindUtilities.getPropertyType(context.getProperty());
      // TypeUtilities.isAssignable gets the target type first and the chosen source type second;
      // on failure, the message names both simple type names.
      if (TypeUtilities.isAssignable(destType, propType))
      {
         QualifiedValue initValue = pn.getQValue();
         // Here the old adapter is removed before the new one is built. The binder is seeded with
         // the source's current value and wired to the source component and property before it is
         // set on the controller.
         context.getController().removePropertyAdapter(bean, propName);
         SimpleBoundPropertyAdapter binder = new SimpleBoundPropertyAdapter();
         initializeNewPropertyAdapter(binder, context.getProperty(), bean);
         binder.setQValue(initValue);
         binder.setBidirectional(config.isBidirectional());
         binder.setOverlayOptOut(config.isOverlayOptOut());
         
         binder.getInteraction().setSourceProperty(pn.getProperty().getName());
         binder.getInteraction().setSource(pn.getParent());
         context.getController().setPropertyAdapter(bean, propName, binder);
         return true;
      }
      else
      {
         ErrorUtil.showError("<HTML>The type of the property you chose (<B>" + propType.getSimpleName() +
                                   "</B>) is not assignment-compatible" +
                                   "<BR>with the type of the property you are binding to (<B>"+
                                   destType.getSimpleName() +
                                   "</B>).",
                                   "Error");
         return false;
      }
   }
   
   
   @Override
   public boolean handlesType(PropertyAdapter adapter)
   {
      // Picks this configurator for existing bindings whose adapter is a
      // SimpleBoundPropertyAdapter.
      return adapter instanceof SimpleBoundPropertyAdapter;
   }

   
   @Override
   public DynamicDataConfigurator.BindingCategory getBindingCategory()
   {
      return DynamicDataConfigurator.BindingCategory.Property;
   }
}
