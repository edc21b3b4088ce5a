/*
 * Defines a property-binding editor as used by DynamicOptsDialog. The dialog places getControl in
 * its centre, calls init with the component, the property name, its adapter and the interaction
 * controller, and accepts OK only when tryCommit returns true. Editors can be nested through the
 * parent link and pass values through a shared map. Each editor reports a category whose icon and
 * localized title come from the enum below.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface DynamicDataConfigurator {

   public boolean tryCommit();

   public boolean handlesType(PropertyAdapter pa);
  
   public JComponent getControl();
  
   public void init(VisionDesignerImpl fpmi,
                    Component source,
                    String propertyName,
                    PropertyAdapter propertyAdapter,
                    InteractionController interactionController);
   
   public void displayed();
   
   public DynamicDataConfigurator getDDCParent();
   public void setDDCParent(DynamicDataConfigurator parent);
   
   /**
    * Allows for setting multiple properties that need to be communicated to the saving pane.
    */
   public Map<String,Object> getSharedNamespace();
   
   public String getTitleKey();
   public String getTooltipKey();
   
   public BindingCategory getBindingCategory();
   
   /**
    * Constant has no icon. Each title is looked up under a bundle key built from the constant's
    * name, so SQL reads fpmi.Configurators.Categories.SQL.
    */
   public static enum BindingCategory {
      Constant(null),
      Property(VectorIcons.get("property")),
      Tag(VectorIcons.get("tag")),
      SQL(VectorIcons.get("database")),
      Other(VectorIcons.get("dataset-browser"));
     
      Icon icon;
      BindingCategory(Icon icon){
         this.icon = icon;
      }
      
      Icon getIcon(){
         return icon;
      }

      String getTitle(){
         return BundleUtil.i18n("fpmi.Configurators.Categories."+name(),new Object[0]);
      }
   }

}
