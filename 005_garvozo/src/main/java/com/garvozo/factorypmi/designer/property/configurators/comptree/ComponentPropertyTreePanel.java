/*
 * Combines the component/property tree with an editable combo box of recently chosen property
 * paths. Selecting a non-folder property in the tree puts its path, the component path plus "."
 * plus the property name, at the front of the history. It also fires a "selectedNode" property
 * change carrying that PropertyNode, or null for any other selection. Typing or choosing a path in
 * the combo resolves it against the current root and selects the matching tree node; if resolution
 * throws, a warning is shown and the selection is cleared. The history list is static, so every
 * panel shares it.
 */
package com.garvozo.factorypmi.designer.property.configurators.comptree;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.gui.SearchUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ComponentPropertyTreePanel extends JPanel {
  protected JTree tree;
  protected ComponentPropertyTreeModel model;
  protected JComboBox recentPathsBox;
  protected RecentPathsList comboModel;
  /**
   * A private sentinel as the old value differs from every new value, so each selection change
   * produces an event, even a repeat of the same node.
   */
  private static final Object fakeOldValue = new Object();

  protected BindingRoot root;

  public ComponentPropertyTreePanel(VisionDesignerImpl fpmi, BindingRoot window) {
    // Defaults to showing only bound properties, unlike the model's two-argument constructor.
    this(fpmi, window, true);
  }

  public ComponentPropertyTreePanel(VisionDesignerImpl fpmi, BindingRoot window, boolean onlyBound) {
    super(new BorderLayout());

    root = window;

    model = new ComponentPropertyTreeModel(fpmi.getDesignerContext(), window, onlyBound);
    tree = new JTree(model);
    tree.setCellRenderer(new BeanCellRenderer(fpmi));
    // Single selection makes the lead path the whole selection, which the listener relies on.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    comboModel = new RecentPathsList(this, onlyBound);
    recentPathsBox = new JComboBox(comboModel);
    recentPathsBox.setEditable(true);
    recentPathsBox.setFont(new Font("Monospaced", Font.PLAIN, 12));

    JPanel treePanel = new JPanel(new BorderLayout());
    treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);

    add(treePanel, BorderLayout.CENTER);
    add(recentPathsBox, BorderLayout.SOUTH);

    SearchUtility.install(tree, treePanel);

    // Runs on every selection change, including clearing. Components, folders and empty selections
    // all fire null.
    tree.addTreeSelectionListener(e -> {
      PropertyNode newNode = null;
      if (e.getNewLeadSelectionPath() != null) {
        Object selected = e.getNewLeadSelectionPath().getLastPathComponent();
        if (selected instanceof ComponentPropertyTreeModel.PropertyTreeNode &&
          !((ComponentPropertyTreeModel.PropertyTreeNode) selected).isFolder()) {

          newNode = ((ComponentPropertyTreeModel.PropertyTreeNode) selected).getProperty();
          // putItem sets the combo's selected index directly instead of calling setSelectedItem,
          // so the path is not resolved again and the tree selection is not reset.
          comboModel.putItem(root.getPathForComponent(newNode.getParent()) + "." +
            newNode.getProperty().getName());
        }
      }

      firePropertyChange("selectedNode", fakeOldValue, newNode);
    });
  }

  /** Names the tree and the recent paths box after the property, for UI automation. */
  public void setAutomationNames(String prop) {
    tree.setName(prop + "-tree");
    recentPathsBox.setName(prop + "-recent-paths");
  }

  /**
   * Selects and scrolls to the component's node; setSelectedNode below selects without scrolling.
   */
  public void highlightComponent(Component comp) {
    TreePath path = model.getPathToRoot(comp);
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  public void setSelectedNode(PropertyNode pn) {
    TreePath path = model.getPathToRoot(pn);
    tree.setSelectionPath(path);
  }

  /**
   * Returns null for no selection, for component nodes and for UDT folders.
   */
  public PropertyNode getSelectedNode() {
    if (tree.getSelectionPath() != null) {
      Object o = tree.getSelectionPath().getLastPathComponent();
      if (o instanceof ComponentPropertyTreeModel.PropertyTreeNode) {
        ComponentPropertyTreeModel.PropertyTreeNode node = (ComponentPropertyTreeModel.PropertyTreeNode) o;
        if (!node.isFolder()) {
          return node.getProperty();
        }
      }
    }
    return null;
  }


  public void setRoot(BindingRoot window) {
    this.root = window;
    model.setRoot(window);
    // Because setSelectedItem skips resolution for the instructions string, this only resets the
    // combo's displayed text.
    recentPathsBox.setSelectedItem(RecentPathsList.INSTRUCTIONS);
  }


  /**
   * Combo model whose entries are the shared path history. Choosing or typing an item drives the
   * tree selection through the owning panel.
   */
  protected static class RecentPathsList extends AbstractListModel<Object> implements ComboBoxModel<Object> {
    static final String INSTRUCTIONS = "(type or choose a path)";

    ComponentPropertyTreePanel panel;
    static final int MAX_HISTORY = 10;
    /**
     * Static, so the history is shared by every panel and holds at most MAX_HISTORY paths, newest
     * first.
     */
    static List<Object> list = new ArrayList<>(MAX_HISTORY);
    /**
     * -1 means the combo shows mutableValue, which is typed text or the instructions, rather than
     * a history entry.
     */
    int selected = -1;
    String mutableValue = INSTRUCTIONS;
    boolean onlyBound;

    public RecentPathsList(ComponentPropertyTreePanel panel, boolean onlyBound) {
      this.panel = panel;
      this.onlyBound = onlyBound;
    }

    public void putItem(Object obj) {


      // Put at front

      int idx = list.indexOf(obj);
      // A new path drops the last, oldest entry when the list is full; an existing path is moved
      // rather than duplicated. For example, putting "b" into [a, b, c] gives [b, a, c].
      if (idx == -1) {
        if (list.size() == MAX_HISTORY)
          list.remove(MAX_HISTORY - 1);
      } else {
        list.remove(idx);
      }

      list.add(0, obj);

      selected = 0;
      fireContentsChanged(this, -1, -1);
    }


    public Object getSelectedItem() {
      return selected == -1 ? mutableValue : list.get(selected);
    }

    public void setSelectedItem(Object anItem) {
      // Get property for path, set it if valid

      if (anItem != INSTRUCTIONS) {
        try {

          PropertyNode pn = BindUtilities.getPropertyNodeForPath(panel.root, anItem.toString(), onlyBound);
          panel.setSelectedNode(pn);

        } catch (RuntimeException e) {
          // The combo text is still updated below, even when the path fails to resolve.
          ErrorUtil.showWarning(e.getMessage(), "Bad Path");
          panel.tree.clearSelection();
        }
      }

      // A history entry is tracked by its index; any other text is kept as the editable value.
      selected = list.indexOf(anItem);
      if (selected == -1) {
        mutableValue = anItem.toString();
      }

      fireContentsChanged(this, -1, -1);
    }

    public int getSize() {
      return list.size();
    }

    public Object getElementAt(int index) {
      return list.get(index);
    }

  }

}
