/*
 * Hosts a DynamicDataConfigurator in a modal dialog with OK and Cancel buttons. showDialog checks
 * that the component and property can be bound, switches the workspace to design time if needed,
 * initializes the configurator and then blocks in setVisible until the dialog is hidden. OK hides
 * the dialog only when the configurator commits, and isCancelled then tells the caller which way
 * it closed. Hiding the dialog by any route also disposes it.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.gui.border.PartialEtchedBorder;
import com.garvozo.ignition.designer.gui.CommonUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class DynamicOptsDialog extends JDialog {
   
   JButton okButton;
   DynamicDataConfigurator configurator;

   /**
    * Starts true and is reset to true on each showDialog, so any close other than a successful OK
    * reads as cancelled.
    */
   boolean cancel = true;

   private Frame owner;
   /**
    * Centering happens only on the first show; later shows keep the dialog where it was.
    */
   private boolean firstShow = true;

   public DynamicOptsDialog(final Frame frame, DynamicDataConfigurator provider) {
      super(frame, "Property Binding", true);

      this.configurator = provider;

      this.owner = frame;
      this.setName("PropertyBindingDialog");

      Container contentPane = getContentPane();
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

      contentPane.setLayout(new BorderLayout());

      okButton = BaseAction.createButton("Actions.OK");
      okButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            doOK();
         }
      });

      // The Enter key triggers OK; showDialog sets this again on every show.
      getRootPane().setDefaultButton(okButton);
      okButton.setActionCommand("OK");
      okButton.setName("PropertyBindingDialog-OKButton");

      JButton cancelButton = BaseAction.createButton("Actions.Cancel");
      cancelButton.setActionCommand("cancel");
      cancelButton.setName("PropertyBindingDialog-CancelButton");

      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            doCancel();
         }
      });
     
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);

      buttonPanel.setBorder(BorderFactory.createCompoundBorder(new PartialEtchedBorder(true, false,false,false),
                                                               BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      // getControl is placed here before init has run; showDialog initializes the configurator
      // later, on each show.
      contentPane.add(configurator.getControl(), BorderLayout.CENTER);
      contentPane.add(buttonPanel, BorderLayout.SOUTH);

      setSize(800, 600);

      // The close box routes to doCancel, and every hide, whether from OK, Cancel or close,
      // disposes the dialog.
      this.addWindowListener(new Closer());
      this.addComponentListener(new DisposeOnClose());
   }
  
   private void doOK() {
      if (configurator.tryCommit()) {
         cancel = false;
         setVisible(false);
      }
   }
  
   private void doCancel() {
      cancel = true;
      setVisible(false);
   }


   /**
    * Because the dialog is modal, setVisible at the end returns only after the dialog is hidden,
    * and only then does isCancelled reflect the outcome. Each failed check shows an error and
    * returns without opening the dialog.
    */
   public void showDialog(VisionDesignerImpl fpmi, Component bean, String propName) {
      if (bean == null){
         ErrorUtil.showError("Cannot use property binding with multiple component selection.");
         return;
      }

      if (bean instanceof FPMIApp){
         ErrorUtil.showError("Cannot use property binding on the project, only on windows and components.");
         return;
      }

      if (BindUtilities.getFeatureDescriptor(bean,propName) == null){
         ErrorUtil.showError("Cannot use property binding for properties that don't exist.");
         return;
      }

      BindingRoot root = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
      if (root == null){
         ErrorUtil.showError("Cannot use property binding on this component, it is not in a binding-supported container.");
         return;
      }

      // Outside design time, the workspace is switched into design time and the whole call is
      // retried on a later event-queue pass, so all the checks and init run again after the
      // switch.
      if (!fpmi.getWorkspace().isDesignTime()){
         fpmi.getWorkspace().setDesignTime(true);

         EventQueue.invokeLater(new Runnable() {
            public void run() {
               showDialog(fpmi,bean,propName);
            }
         });

         return;
      }

      String path;
      // A binding root itself is titled as name.property; for a child component, the root's path
      // for that component is used instead.
      if (bean == root){
         path = bean.getName() + "." + propName;
      }
      else {
         path = root.getPathForComponent(bean);
      }      
      this.setTitle("Property Binding: " + path);

      InteractionController interactionController = root.getInteractionController();
      this.configurator.init(fpmi, bean, propName, interactionController.getPropertyAdapter(bean, propName), interactionController);
      
      cancel = true;
      this.getRootPane().setDefaultButton(okButton);

      // Centering is queued because setVisible blocks for a modal dialog. The queued task runs
      // from the modal event loop once the dialog is showing.
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            if (firstShow) {
               CommonUI.centerComponent(DynamicOptsDialog.this, owner);
               firstShow = false;
            }
         }
      });
      this.setVisible(true);
   }
  
   public boolean isCancelled(){
      return cancel;
   }

   class Closer extends WindowAdapter {
      public void windowClosing(WindowEvent e) {
         // The cast holds because the constructor adds this listener only to a DynamicOptsDialog.
         DynamicOptsDialog w = (DynamicOptsDialog)e.getWindow();
         w.doCancel();
      }
   }

   class DisposeOnClose extends ComponentAdapter {
      public void componentHidden(ComponentEvent e) {
         Window w = (Window)e.getComponent();
         w.dispose();
      }
   }
}
