/*
 * Lets the user pick a component property from a modal tree dialog rooted at the workspace's
 * selected container. After OK with a node chosen, it builds the parent component's path, a dot
 * and the property name, wraps it in the delimiters and passes it to setText. Subclasses override
 * setText to redirect the result. reset re-roots the tree and retargets the output before reuse.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.configurators.comptree.ComponentPropertyTreePanel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

class InsertPropertyAction extends AbstractAction {
    protected VisionDesignerImpl fpmi;
    protected ComponentPropertyTreePanel treePanel;
    protected TextlikeComponent comp;
    public static final String OPEN_DELIM = "{";
    public static final String CLOSE_DELIM = "}";
    /**
     * Braces by default; callers that add their own markup set both to "".
     */
    protected String openDelim = OPEN_DELIM;
    protected String closeDelim = CLOSE_DELIM;

    public void setOpenDelim(String openDelim) {
        this.openDelim = openDelim;
    }

    public void setCloseDelim(String closeDelim) {
        this.closeDelim = closeDelim;
    }

    public InsertPropertyAction(VisionDesignerImpl fpmi, TextlikeComponent area) {
        super("Insert Property", VectorIcons.get("property"));
        this.fpmi = fpmi;
        this.comp = area;
        init();
    }

    private void init() {
        putValue(SHORT_DESCRIPTION, "Insert property value");
        this.treePanel = new ComponentPropertyTreePanel(fpmi, fpmi.getWorkspace().getSelectedContainer());
    }

    protected void setText(String s) {
        if (comp != null) {
            comp.setText(s);
            comp.requestFocus();
        }
    }

    public void reset(TextlikeComponent area) {
        this.treePanel.setRoot(fpmi.getWorkspace().getSelectedContainer());
        this.comp = area;
    }
    
    /**
     * Hook for subclasses; this version accepts every node, and a rejected node is dropped without
     * a message.
     */
    protected boolean validateSelection(PropertyNode pn) {
        return true;
    }

    public void actionPerformed(ActionEvent evt) {
        // -1 and 2 are JOptionPane's PLAIN_MESSAGE and OK_CANCEL_OPTION.
        JOptionPane pane = new JOptionPane(this.treePanel, -1, 2, null, null, null);
        JDialog dialog = pane.createDialog(IgnitionDesigner.getFrame(), "Choose Property");

        dialog.setResizable(true);
        dialog.setVisible(true);
        dialog.dispose();

        // The value is null when the dialog is closed; 0 is OK_OPTION.
        if(pane.getValue() != null && ((Integer)pane.getValue()).intValue() == 0) {
            PropertyNode pn = this.treePanel.getSelectedNode();

            if(pn != null){
                if (validateSelection(pn)) {
                    String path = fpmi.getWorkspace().getSelectedContainer().
                            getPathForComponent(pn.getParent());
                    path += "." + pn.getProperty().getName();
                    setText(openDelim + path + closeDelim);
                }
            }
            else {
                // Only OK with no node selected shows this error.
                ErrorUtil.showError("You must choose a bound property in the tree.", "Error");
            }
        }
    }
}
