/*
 * Lets the designer bind a Color property of a component to another property picked from a
 * component property tree. A numeric source can also be mapped to colors through a color state
 * table. init builds or resets the tree and color panel, then restores the selection and table
 * from an existing SimpleBoundColorAdapter. tryCommit packs the selected path and table into a
 * PropertyColormapBindingConfig for the static bind, which validates it, picks an adapter mode
 * from the source type and installs a new SimpleBoundColorAdapter on the controller.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.SimpleBoundColorAdapter;
import com.garvozo.factorypmi.application.binding.interchange.PropertyColormapBindingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.configurators.comptree.ComponentPropertyTreePanel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.designer.gui.CommonUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.commons.lang3.StringUtils;

/**
 * A configurator for bound Colors. 
 */
@SuppressWarnings("serial")
public class SimpleBoundColorConfigurator extends AbstractConfigurator
{
   /**
    * Created once by initComponents and reused on later init calls; null marks the components as
    * not yet built.
    */
   ComponentPropertyTreePanel treePanel = null;
   /**
    * Editor for the number-to-color mapping; tryCommit reads its table only when a numeric
    * property is selected.
    */
   ColorStateConfig colorConfig;

   /**
    * Builds the UI on the first call. Later calls only point the tree at the current binding root
    * and reset the color table to the default mapping from the current preferences.
    */
   protected void initComponents()
   {
      if (treePanel == null)
      {
         treePanel = new ComponentPropertyTreePanel(getVisionContext(), getBindingRoot());
         
         colorConfig = new ColorStateConfig(true, true, getVisionContext().getCurrentPrefs());
         // Starts from the mapping stored under "color.mapping.default" in the preferences, and
         // stays disabled until a numeric source is picked.
         colorConfig.setColorStateTable(new ColorStateTable((ColorStateTable)getVisionContext().getCurrentPrefs().getObject("color.mapping.default")));
         colorConfig.setEnabled(false);
         
         JPanel top = CommonUI.wrapInTitledPanel(treePanel, "fpmi.Configurators.SimpleBoundPropertyConfigurator.PropertyHeader");
         JPanel bottom = CommonUI.wrapInTitledPanel(colorConfig, "fpmi.ColorStateConfig.Header");
         
         JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
         split.setTopComponent(top);
         split.setBottomComponent(bottom);
         // The tree gets the upper 250 pixels of the split and the color panel takes the rest.
         split.setDividerLocation(250);
         
         setLayout(new BorderLayout());
         setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
         add(split, BorderLayout.CENTER);
         
         // Keeps the color panel in step with the tree: a numeric property enables it, while a
         // non-numeric one or a cleared selection (null) disables it.
         treePanel.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
               if (evt.getPropertyName().equals("selectedNode"))
               {
                  PropertyNode pn = (PropertyNode)evt.getNewValue();
                  if (pn != null)
                  {
                     Class<?> propType = pn.getType();
                     colorConfig.setEnabled(TypeUtilities.isNumber(propType));
                  }
                  else
                  {
                     colorConfig.setEnabled(false);
                  }
               }
            }
         });
      }
      else
      {
         treePanel.setRoot(getBindingRoot());
         // Drops any table left from an earlier binding, so a reused configurator starts from the
         // defaults.
         colorConfig.setColorStateTable(new ColorStateTable((ColorStateTable)getVisionContext().getCurrentPrefs().getObject("color.mapping.default")));
      }
   }

   @Override
   public void init(VisionDesignerImpl context, Component bean, String propName, PropertyAdapter adapter, InteractionController controller)
   {
      super.init(context, bean, propName, adapter, controller);
      
      // Must run before the adapter is examined, since treePanel and colorConfig are created here
      // on first use.
      initComponents();
      
      if (adapter instanceof SimpleBoundColorAdapter)
      {
         SimpleBoundColorAdapter sbca = (SimpleBoundColorAdapter)adapter;
         
         // Rebuilds the tree node of the currently bound source from the interaction's source
         // component and property name; if no node is found, the tree selection is left unchanged.
         Component parent = sbca.getInteraction().getSource();
         PropertyNode pn = null;
         pn = BindUtilities.getPropertyNode(parent,
                                            BindUtilities.getFeatureDescriptor(parent, sbca.getInteraction().getSourceProperty()));
         if (pn != null)
         {
            treePanel.setSelectedNode(pn);
         }
         
         // mode 2: number-to-color mapping
         if (sbca.getMode() == 2)
         {
            // Enabled explicitly here rather than through the tree selection, and then loaded with
            // the adapter's stored table.
            colorConfig.setEnabled(true);
            
            ColorStateTable tbl = sbca.getTranslationTable();
            if (tbl == null)
            {
               ErrorUtil.showWarning("Color mapping information missing.");
            }
            colorConfig.setColorStateTable(new ColorStateTable(tbl));
         }
      }
      else
      {
         // With no existing color binding, the tree only highlights the bean being edited.
         treePanel.highlightComponent(bean);
      }
   }

   @Override
   public boolean tryCommit()
   {
      // The path stays null when nothing is selected, and bind rejects that. The table is sent
      // only for numeric sources, so a table edited earlier is ignored once a non-numeric property
      // is chosen.
      PropertyNode selected = treePanel.getSelectedNode();
      String path = null;
      ColorStateTable colorTable = null;
      if (selected != null)
      {
         path = selected.getPath();
         if (TypeUtilities.isNumber(selected.getType()))
         {
            colorTable = colorConfig.getColorStateTable();
         }
      }
      PropertyColormapBindingConfig config = new PropertyColormapBindingConfig(path, colorTable);
      return bind(getBindContext(), config);
   }
   
   
   /**
    * Static so a binding can be applied from a config without this panel. Each failure shows an
    * error and returns false before the controller is touched, so the existing adapter stays in
    * place until the new one is fully set up.
    */
   public static boolean bind(BindingContext context, PropertyColormapBindingConfig config)
   {
      if (StringUtils.isBlank(config.propertyPath))
      {
         ErrorUtil.showError("You must choose a bound property in the tree.");
         return false;
      }
      
      Component bean = context.getComponent();
      String propName = context.getProperty().getName();
      
      // The path is resolved against the nearest BindingRoot ancestor of the bean; a
      // RuntimeException from that lookup is shown and ends the bind.
      BindingRoot window = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
      PropertyNode pn;
      try {
         pn = BindUtilities.getPropertyNodeForPath(window, config.propertyPath, true);
      } catch(RuntimeException ex) {
         ErrorUtil.showError(ex);
         return false;
      }
      QualifiedValue initValue = pn.getQValue();
      // Rejects a binding whose source is the same bean and the same property being bound.
      if ((pn.getParent() == bean) && pn.getProperty().getName().equals(propName))
      {
         ErrorUtil.showError("Cannot bind a property to itself.");
         return false;
      }
               
      // Numbers are tested first, so a numeric source always gets mode 2. For example, an Integer
      // source with a null table fails below, a String source gets mode 3, a Color source gets
      // mode 1, and any other type is refused.
      Class<?> propType = pn.getType();
      SimpleBoundColorAdapter newAdapter = new SimpleBoundColorAdapter();
      initializeNewPropertyAdapter(newAdapter, context.getProperty(), bean);
      
      // modes: 1 = color, 2 = number-to-color mapping, 3 = string
      if (TypeUtilities.isNumber(propType))
      {
         newAdapter.setMode(2);
         if (config.colorTable == null) {
            ErrorUtil.showError("No color mapping defined for number-to-color binding.");
            return false;
         }
         newAdapter.setTranslationTable(config.colorTable);
      }
      else if (propType.equals(String.class))
      {
         newAdapter.setMode(3);
      }
      else if (propType.equals(Color.class))
      {
         newAdapter.setMode(1);
      }
      else
      {
         ErrorUtil.showError("<HTML><P>The property you chose cannot be bound to a color." +
                                   "<P>You can only bind another Color, a Number, a Boolean, or a String to a color.</HTML>");
         return false;
      }

      // Seeds the adapter with the source's current value and wires its interaction to the source
      // component and property; any exception here aborts the bind.
      try {
         newAdapter.setQValue(initValue);
         newAdapter.getInteraction().setSourceProperty(pn.getProperty().getName());
         newAdapter.getInteraction().setSource(pn.getParent());
      } catch(Exception e) {
         ErrorUtil.showError(e);
         return false;
      }

      // The old adapter is removed only after all checks pass, then the new one is set for the
      // same bean and property.
      context.getController().removePropertyAdapter(bean, propName);
      context.getController().setPropertyAdapter(bean, propName, newAdapter);
      return true;
   }
   

   /**
    * Picks this configurator for existing bindings whose adapter is a SimpleBoundColorAdapter.
    */
   @Override
   public boolean handlesType(PropertyAdapter adapter)
   {
      return adapter instanceof SimpleBoundColorAdapter;
   }

   
   @Override
   public DynamicDataConfigurator.BindingCategory getBindingCategory()
   {
      return DynamicDataConfigurator.BindingCategory.Property;
   }
}
