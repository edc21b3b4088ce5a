/*
 * Opens a designer window for editing the scripts attached to one component: event handlers,
 * extension functions and custom functions. A tree on the left has one top-level node per section,
 * and the right side shows the editor for whichever section the selection falls under. Selecting a
 * node sends the change through editorSwitcher to the section's parent node, which calls
 * selectEditor with its panel. OK and Apply call applyChanges, which compiles each changed script
 * with Jython and writes the results back to the component: adapters go to the binding root's
 * interaction controller, and the function maps go onto the component. The window closes itself
 * once a lifecycle-aware component reports it is no longer running.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.google.common.base.Preconditions;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.model.GlobalComponentChangeSupport;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.model.CustomFunction;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/**
 * One instance edits one component; initComponents builds its tree nodes and editor panels once,
 * and the panels receive this frame so they can reach the bean, the root and the tree.
 */
public class ComponentScriptEditor extends JFrame {
    private VisionDesignerImpl vision;
    private JComponent bean;
    /**
     * Found among the bean's ancestors at construction; Guava's checkNotNull throws
     * NullPointerException when there is none, before any UI is built.
     */
    private BindingRoot root;

    private JTree tree;
    private DefaultTreeModel treeModel;
    private EventsParentNode eventSets;
    private ExtensionFunctionsParentNode extensionFunctions;
    private CustomFunctionsParentNode customFunctions;

    /**
     * Static, so every editor window shares it: the bounds of the last closed window are reapplied
     * when the next window opens. It is only recorded for ComponentLifecycle beans, because the
     * window listener is only added for them.
     */
    private static Rectangle sizeOnClose = null;

    /**
     * Holds one editor at a time in its CENTER slot; selectEditor swaps it.
     */
    private JPanel editorHolder;

    private ActionConfigPanel actionConfigPanel;
    /**
     * This panel and the one below stay null when their section is disabled in initComponents.
     */
    private ExtensionFunctionEditor extensionFunctionPanel;
    private CustomFunctionEditor customFunctionPanel;

    /**
     * Keep track of when bean components cease to be valid.
     */
    private PropertyChangeListener lifecycleListener = new PropertyChangeListener() {
        // Closes only on an explicit false; a null or true new value is ignored.
        public void propertyChange(PropertyChangeEvent evt) {
            if (Boolean.FALSE.equals(evt.getNewValue())) {
                close();
            }
        }
    };

    /**
     * Chains to the main constructor, which builds and shows the frame, then queues the selection
     * on the event queue so that it runs after the frame's pending events have been handled.
     */
    public ComponentScriptEditor(VisionDesignerImpl vision, JComponent bean, Method toSelect) {
        this(vision, bean);
        EventQueue.invokeLater(new InitEvent(toSelect));
    }

    private class InitEvent implements Runnable{
        Method toSelect;

        public InitEvent(Method toSelect) {
            this.toSelect = toSelect;
        }

        /**
         * With no method given, event sets that are in use are expanded and the first registered
         * handler is selected; otherwise the node whose method equals toSelect is selected, and
         * nothing happens if there is none.
         */
        public void run() {
            if (toSelect == null) {
                eventSets.expandEventSets();
                eventSets.selectFirstRegisteredEvent();
            } else {
                eventSets.selectMethod(toSelect);
            }
        }
    }

    /**
     * Same pattern as the Method constructor; a null function leaves the default selection
     * untouched.
     */
    public ComponentScriptEditor(VisionDesignerImpl vision, JComponent bean, CustomFunction toSelect) {
        this(vision, bean);
        EventQueue.invokeLater(new InitCustomFunction(toSelect));
    }

    private class InitCustomFunction implements Runnable {
        CustomFunction toSelect;

        public InitCustomFunction(CustomFunction toSelect) {
            this.toSelect = toSelect;
        }

        public void run() {
            if (toSelect != null) {
                customFunctions.selectFunction(toSelect);
            }
        }

    }

    /**
     * The order matters: root is checked before initComponents so that a missing binding root
     * fails before any UI is built, and the frame is shown before it is centered over the designer
     * frame.
     */
    public ComponentScriptEditor(VisionDesignerImpl vision, JComponent component) {
        super("Component Scripting");

        this.vision = vision;
        this.bean = component;
        this.root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
        Preconditions.checkNotNull(root, "Unable to find binding root.");

        initComponents();

        // The bundle string takes the component's name as its argument.
        setTitle(BundleUtil.get().getStringLenient("fpmi.ActionConfig.Handlers.Title", bean.getName()));
        setIconImage(IconUtil.getIcon("gears_scroll").getImage());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(825, 700);
        setVisible(true);
        CommonUI.centerComponent(this, vision.getDesignerContext().getFrame());


        // The property listener is removed when the window closes, so a closed editor no longer
        // reacts to the component stopping. The windowOpened handler overrides the 825x700 size
        // and the centering whenever earlier bounds were saved.
        if (bean instanceof ComponentLifecycle) {
            bean.addPropertyChangeListener("componentRunning", lifecycleListener);

            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    bean.removePropertyChangeListener("componentRunning", lifecycleListener);
                    sizeOnClose = getBounds();
                }

                @Override
                public void windowOpened(WindowEvent e) {
                    if (sizeOnClose != null) {
                        setBounds(sizeOnClose);
                    }
                }
            });
        }
    }

    public VisionDesignerImpl getVision() {
        return vision;
    }

    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    public JTree getTree() {
        return tree;
    }

    public JComponent getBean() {
        return bean;
    }

    public BindingRoot getRoot() {
        return root;
    }

    /**
     * Implemented by the tree nodes that hold a script.
     */
    public static interface ComponentScriptNode {
        boolean isInUse();

        boolean isChanged();
    }

    /**
     * Top-level tree nodes get a callback when one of their children is selected in the tree.
     */
    private static interface ParentNode {

        void onChildSelected();
    }

    /**
     * Installed only when the custom functions section exists. The root menu offers Add, and the
     * child menu offers Remove and Duplicate.
     */
    private class PopupListener extends MouseInputAdapter {
        JPopupMenu childPopup;
        JPopupMenu rootPopup;

        PopupListener() {
            rootPopup = new JPopupMenu() {{add(new JMenuItem(addAction));}};
            childPopup = new JPopupMenu() {{
                add(new JMenuItem(removeAction));
                add(new JMenuItem(duplicateAction));
            }
            };
        }

        /**
         * Presses outside any row are ignored. A double-click on the dummy custom function node
         * creates a new function copied from it. Any other press goes to the popup check, because
         * some platforms raise the popup trigger on press and others on release.
         */
        public void mousePressed(MouseEvent e) {
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if(path != null) { // short-circuit all operations if not on top of a tree item
                if (e.getClickCount() == 2) {
                    TreeNode node = (TreeNode) path.getLastPathComponent();
                    if (node instanceof CustomFunctionNode && ((CustomFunctionNode) node).isDummy()) {
                        createNewNodeFromExisting((CustomFunctionNode) node);
                    }
                } else {
                    handlePopup(e);
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            handlePopup(e);
        }

        /**
         * The row is selected before its menu is shown because removeAction and duplicateAction
         * read the tree's selection path. The dummy node gets no menu, so it can never be removed
         * or duplicated.
         */
        private void handlePopup(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();

            TreePath path = tree.getPathForLocation(x, y);
            if (path == null)
                return;

            TreeNode node = (TreeNode)path.getLastPathComponent();
            if(e.isPopupTrigger()) {
                if (node instanceof CustomFunctionNode) {
                    boolean modifiable = !((CustomFunctionNode) node).isDummy();
                    if(modifiable) {
                        tree.setSelectionPath(path);
                        childPopup.show(tree, x, y);
                    }
                }
                else if (node instanceof CustomFunctionsParentNode) {
                    tree.setSelectionPath(path);
                    rootPopup.show(tree, x, y);
                }
            }
        }
    }

    /**
     * Styles script nodes by state: dummy is italic light gray, in use is bold blue, anything else
     * is plain black. Nodes that hold no script are plain black.
     */
    private static class Renderer extends DefaultTreeCellRenderer
    {
        Font boldFont;
        Font italicFont;
        Font normalFont;

        public Renderer()
        {
            boldFont = new Font("Dialog", Font.BOLD, 12);
            italicFont = new Font("Dialog", Font.ITALIC, 12);
            normalFont = new Font("Dialog", Font.PLAIN, 12);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                      boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // The superclass call sets the text and the default icon first; the code below only
            // adjusts them.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            boolean dummyNode = value instanceof CustomFunctionNode
                    && ((CustomFunctionNode)value).isDummy();

            if (value instanceof ComponentScriptNode) {
                ComponentScriptNode node = (ComponentScriptNode)value;

                // Changed nodes get " *" appended, so "foo" shows as "foo *" until it is applied.
                if (node.isChanged())
                    setText(getText() + " *");

                // The dummy check comes before isInUse, so a dummy node is never drawn bold.
                if (dummyNode) {
                    setFont(italicFont);
                    setForeground(Color.lightGray);
                }
                else if (node.isInUse())
                {
                    setFont(boldFont);
                    setForeground(Color.blue);
                }
                else
                {
                    setFont(normalFont);
                    setForeground(Color.black);
                }
            } else {
                setForeground(Color.BLACK);
                setFont(normalFont);
            }

            // Event sets, methods and functions get their own icons; the dummy node gets the
            // "add2" icon scaled to 12 pixels instead of the functions icon.
            if (value instanceof EventSetDescriptorNode) {
                setIcon(IconUtil.getIcon("folder_gear"));
            } else if (value instanceof MethodDescriptorNode) {
                setIcon(IconUtil.getIcon("gear"));
            } else if (value instanceof ExtensionFunctionNode || value instanceof CustomFunctionNode) {
                if (dummyNode)
                    setIcon(IconUtil.scaleIcon(IconUtil.getIcon("add2"), 12, 1.0f));
                else
                    setIcon(VectorIcons.get("functions"));
            }

            return this;
        }
    }


    /**
     * The extension section is shown only when the bean info lists at least one extension
     * function. Custom functions are left out for TemplateHolder beans, which leaves
     * customFunctions null; applyChanges and the popup listener both depend on that null check.
     */
    private void initComponents() {
        eventSets = new EventsParentNode();
        extensionFunctions = new ExtensionFunctionsParentNode();

        boolean extensionFunctionsEnabled = extensionFunctions.getChildCount() > 0;
        boolean customFunctionsEnabled =  !(bean instanceof TemplateHolder);

        if (customFunctionsEnabled) {
            customFunctions = new CustomFunctionsParentNode();
        }

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        rootNode.add(eventSets);
        if (extensionFunctionsEnabled) {
            rootNode.add(extensionFunctions);
        }
        if (customFunctionsEnabled) {
            rootNode.add(customFunctions);
        }

        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.setCellRenderer(new Renderer());
        // With the root hidden, rows 0 to 2 are the top-level nodes. They are expanded from the
        // last to the first because expanding row 0 first would insert its children and push the
        // other sections to higher row numbers. JTree ignores rows that are out of range when
        // there are fewer sections.
        tree.expandRow(2);
        tree.expandRow(1);
        tree.expandRow(0);

        editorHolder = new JPanel(new BorderLayout());

        // The action panel is always created and is the editor shown before any selection.
        actionConfigPanel = new ActionConfigPanel(this);
        if (extensionFunctionsEnabled) {
            extensionFunctionPanel = new ExtensionFunctionEditor(this);
        }
        if (customFunctionsEnabled) {
            customFunctionPanel = new CustomFunctionEditor(this);
        }
        editorHolder.add(actionConfigPanel, BorderLayout.CENTER);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setLeftComponent(new JScrollPane(tree));
        splitPane.setRightComponent(editorHolder);
        splitPane.setDividerLocation(200);
        splitPane.setOneTouchExpandable(true);

        JButton cancelBtn = new JButton(cancelAction);
        cancelBtn.setName("EventHandlerDialog-closeButton");

        JButton okBtn = new JButton(okAction);
        okBtn.setName("EventHandlerDialog-OKButton");

        JButton applyBtn = new JButton(applyAction);
        applyBtn.setName("EventHandlerDialog-applyButton");

        JPanel buttons = new JPanel(new MigLayout("ins 0"));
        buttons.add(okBtn);
        buttons.add(applyBtn);
        buttons.add(cancelBtn);

        JPanel main = new JPanel(new MigLayout("fill"));
        main.add(splitPane, "push, grow, wrap");
        main.add(buttons, "pushx, ax 100%");
        setContentPane(main);

        // The selection listener is attached only after the tree and every panel exist, because
        // selecting a node calls selectEditor with one of those panels.
        tree.getSelectionModel().addTreeSelectionListener(editorSwitcher);
        if (customFunctionsEnabled) {
            tree.addMouseListener(new PopupListener());
        }
    }

    /**
     * path[0] is the hidden root and path[1] is the section, so any node at any depth routes to
     * its section. For example, [root, Event Handlers, event set, method] shows the action panel.
     * Selecting the section node itself also works, since its path has length 2. A cleared
     * selection leaves the current editor in place.
     */
    private TreeSelectionListener editorSwitcher = new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent e) {

            if (e.getNewLeadSelectionPath() != null) {
                Object[] path = e.getNewLeadSelectionPath().getPath();

                if (path.length >= 2 && path[1] instanceof ParentNode) {
                    ((ParentNode)path[1]).onChildSelected();
                }
            }
        }
    };

    /**
     * Show the given editor on the right side of the split pane. Called through the parent nodes when the tree
     * selection changes.
     * @param editor The editor associated with the selected tree node.
     */
    private void selectEditor(JComponent editor) {

        // Comparing by identity avoids removing and re-adding the panel that is already shown.
        if (editorHolder.getComponentCount() > 0 && editorHolder.getComponent(0) == editor) {
            return;  // already showing this editor
        }

        editorHolder.removeAll();
        editorHolder.add(editor, BorderLayout.CENTER);
        editorHolder.revalidate();
        editorHolder.repaint();
    }


    /**
     * dispose fires windowClosed, which detaches the lifecycle listener and saves the bounds.
     */
    private void close() {
        setVisible(false);
        dispose();
    }

    /**
     * The window stays open when applyChanges reports a failure, so the error can be corrected;
     * Apply below never closes it, and Cancel closes without applying anything.
     */
    private Action okAction = new BaseAction("Actions.OK") {
        public void actionPerformed(ActionEvent e) {
            if (applyChanges()) {
                close();
            }
        }
    };

    private Action applyAction = new BaseAction("Actions.Apply") {
        public void actionPerformed(ActionEvent e) {
            applyChanges();
        }
    };

    private Action cancelAction = new BaseAction("Actions.Cancel") {
        public void actionPerformed(ActionEvent e) {
            close();
        }
    };


    /**
     * Removes the node from the tree only; the stored functions change on the next apply, because
     * applyChanges rebuilds the function map from the tree. If the removed node was open in the
     * editor, the selection moves to the section node so that the panel stops showing a detached
     * node.
     */
    private Action removeAction = new BaseAction("Actions.Remove") {
        public void actionPerformed(ActionEvent e) {
            CustomFunctionNode node = (CustomFunctionNode)tree.getSelectionPath().getLastPathComponent();
            node.removeFromParent();
            boolean viewingNode = node.equals(customFunctionPanel.getNode());
            if (viewingNode) {
                selectNode(customFunctions);
            }
            treeModel.reload(customFunctions);
        }
    };

    /**
     * Setting the path on the selection model fires editorSwitcher, which also switches the
     * right-hand panel.
     */
    private void selectNode(DefaultMutableTreeNode node) {
        TreeNode[] path = node.getPath();
        tree.getSelectionModel().setSelectionPath(new TreePath(path));
    }


    /**
     * Duplicate is only available from the pop-up menu, and in the case pop-up menu the node will always exist.
     */
    private Action duplicateAction = new BaseAction("Actions.Duplicate") {
        public void actionPerformed(ActionEvent e) {
            CustomFunctionNode oldNode = (CustomFunctionNode)tree.getSelectionPath().getLastPathComponent();
            createNewNodeFromExisting(oldNode);
        }
    };

    /**
     * Addition is only possible from within the Custom Function parent node. The new node is copied from the dummy
     * node and selected.
     */
    private Action addAction = new BaseAction("Actions.Add") {
        public void actionPerformed(ActionEvent e) {
            // The last child is always the dummy: the section constructor adds it last and
            // appendNodeToTree puts it back at the end.
            CustomFunctionNode dummyNode = (CustomFunctionNode)customFunctions.getLastChild();
            createNewNodeFromExisting(dummyNode);
        }
    };

    /**
     * The copy is marked dirty so that it shows " *" and is written on the next apply. It goes in
     * before the dummy and is selected so that its editor opens.
     */
    private void createNewNodeFromExisting(CustomFunctionNode oldNode) {
        CustomFunctionNode newNode = copyNode(oldNode);
        newNode.setDirty(true);
        appendNodeToTree(newNode);
        selectNode(newNode);
    }

    /**
     * Only a script that begins with "def <old name>(" has its name replaced. For example, when
     * copying "foo" while "foo" and "foo1" already exist, the new name is "foo2" and "def
     * foo(self):" becomes "def foo2(self):". Other scripts are copied unchanged.
     */
    private CustomFunctionNode copyNode(CustomFunctionNode oldNode) {
        String oldId = oldNode.getFunction().getName();
        String validScript = oldNode.getFunction().getScript();

        String newId = nextCustomFunctionName(oldNode.bean, oldId);
        String newScript = validScript.replaceFirst("^def " + oldId + "\\(", "def " + newId + "(");
        CustomFunctionNode newNode = new CustomFunctionNode(this, newScript);
        return newNode;
    }

    /**
     * The map is used only as a set of the names of real nodes, so the dummy's name counts as
     * free. A number is appended, counting up from 1, until the name is unused. For base "foo"
     * with {foo, foo1} this returns "foo2"; for an unused base it returns the base unchanged.
     */
    private String nextCustomFunctionName(JComponent component, String base) {
        Map<String, Object> functions = new HashMap<String, Object>();
        for (CustomFunctionNode node : customFunctions) {
            if (!node.isDummy())
                functions.put(node.getFunction().getName(), null);
        }

        int next = 0;
        boolean found = functions.containsKey(base);

        while (found) {
            next++;
            found = functions.containsKey(base + Integer.toString(next));
        }

        return next == 0 ? base : base + Integer.toString(next);
    }

    /**
     * Append the node to the custom functions, keeping the dummy node last.
     */
    private void appendNodeToTree(CustomFunctionNode node) {
        // Moving the dummy out and back keeps it last; the reload redraws the section's whole
        // subtree.
        CustomFunctionNode dummyNode = (CustomFunctionNode)customFunctions.getLastChild();
        customFunctions.remove(dummyNode);
        customFunctions.add(node);
        customFunctions.add(dummyNode);
        treeModel.reload(customFunctions);
    }

    /**
     * Children are built from the bean info's event set descriptors, sorted by the node's own
     * ordering. With no bean info the section has no children.
     */
    private class EventsParentNode extends DefaultMutableTreeNode
            implements Iterable<EventSetDescriptorNode>, ParentNode {

        EventsParentNode() {
            super("Event Handlers");

            BeanInfo bi = BeanInfoFactory.getBeanInfo(bean.getClass());
            if (bi != null) {
                EventSetDescriptor[] descriptors = bi.getEventSetDescriptors();
                EventSetDescriptorNode[] eventSets = new EventSetDescriptorNode[descriptors.length];

                for (int i = 0; i < descriptors.length; i++) {
                    eventSets[i] = new EventSetDescriptorNode(descriptors[i], bean);
                }

                Arrays.sort(eventSets);

                for (EventSetDescriptorNode node : eventSets) {
                    add(node);
                }
            }
        }

        public Iterator<EventSetDescriptorNode> iterator() {
            return children.stream().map(child -> (EventSetDescriptorNode) child).iterator();
        }

        /**
         * Expands only the event sets that report being in use, using paths from the model.
         */
        public void expandEventSets() {
            for (int i = 0; i < getChildCount(); i++) {
                EventSetDescriptorNode eventSet = (EventSetDescriptorNode) getChildAt(i);
                if (eventSet.isInUse()) {
                    tree.expandPath(new TreePath(treeModel.getPathToRoot(eventSet)));
                }
            }
        }

        /**
         * Walks the event sets in tree order and hands the first method node with a registered
         * action to Later.select; when there is none, nothing is selected.
         */
        public void selectFirstRegisteredEvent() {
            for (int i = 0; i < getChildCount(); i++) {
                EventSetDescriptorNode eventSet = (EventSetDescriptorNode) getChildAt(i);
                MethodDescriptorNode method = eventSet.getFirstRegisteredMethod();
                if (method != null) {
                    TreePath toSelect = new TreePath(treeModel.getPathToRoot(method));
                    Later.select(tree, toSelect);
                    return;
                }
            }
        }

        /**
         * Matches with Method.equals across every event set and stops at the first hit.
         */
        public void selectMethod(Method method) {
            for (int i = 0; i < getChildCount(); i++) {
                EventSetDescriptorNode eventSet = (EventSetDescriptorNode) getChildAt(i);
                for (MethodDescriptorNode methodNode : eventSet) {
                    if (methodNode.getMethodDescriptor().getMethod().equals(method)) {
                        TreePath toSelect = new TreePath(treeModel.getPathToRoot(methodNode));
                        Later.select(tree, toSelect);
                        return;
                    }
                }
            }
        }

        public void onChildSelected() {
            selectEditor(actionConfigPanel);
        }
    }

    /**
     * The descriptors come from the bean descriptor's "vision-extension-functions" value, with one
     * node per descriptor. The node is always created, even when it is not added to the tree,
     * because its child count decides whether the section appears.
     */
    private class ExtensionFunctionsParentNode extends DefaultMutableTreeNode
    implements ParentNode, Iterable<ExtensionFunctionNode> {

        ExtensionFunctionsParentNode() {
            super("Extension Functions");

            BeanInfo bi = BeanInfoFactory.getBeanInfo(bean.getClass());

            if (bi != null) {

                @SuppressWarnings("unchecked")
                List<ExtensionFunctionDescriptor> descriptors =
                        (List<ExtensionFunctionDescriptor>) bi.getBeanDescriptor().getValue("vision-extension-functions");
                if (descriptors != null) {
                    for (ExtensionFunctionDescriptor descriptor : descriptors) {
                        add(new ExtensionFunctionNode(ComponentScriptEditor.this, descriptor));
                    }
                }
            }
        }

        public Iterator<ExtensionFunctionNode> iterator() {
            // children stays null until the first add, and applyChanges iterates this node even
            // when it has no children, hence the empty iterator.
            if (children == null) {
                return Collections.emptyIterator();
            }
            return children.stream().map(child -> (ExtensionFunctionNode) child).iterator();
        }


        public void onChildSelected() {
            selectEditor(extensionFunctionPanel);
        }
    }

    /**
     * Loads the component's stored functions sorted by name and adds the dummy node last, so that
     * the nodes that hold real functions always come before it.
     */
    private class CustomFunctionsParentNode extends DefaultMutableTreeNode
    implements ParentNode, Iterable<CustomFunctionNode> {

        CustomFunctionsParentNode() {
            super(BundleUtil.i18n("fpmi.ActionConfig.CustomFunction.TreeRoot"));

            Map<String, String> funMap = CustomFunction.get(bean);
            List<String> funNames = new ArrayList<String>(funMap.keySet());
            Collections.sort(funNames);

            for (String fun : funNames) {
                String script = funMap.get(fun);
                add(new CustomFunctionNode(ComponentScriptEditor.this, script));
            }

            add(CustomFunctionNode.getDummyNode());
        }

        public Iterator<CustomFunctionNode> iterator() {
            return children.stream().map(child -> (CustomFunctionNode) child).iterator();
        }

        public void onChildSelected() {
            selectEditor(customFunctionPanel);
        }

        /**
         * Matches by name and selects the first hit through Later.select; an unknown name selects
         * nothing.
         */
        public void selectFunction(CustomFunction f) {
            for (int i = 0; i < getChildCount(); i++) {
                CustomFunctionNode node = (CustomFunctionNode)getChildAt(i);
                if (node.getFunction().getName().equals(f.getName())) {
                    TreePath toSelect = new TreePath(treeModel.getPathToRoot(node));
                    Later.select(tree, toSelect);
                    return;
                }
            }
        }
    }

    /**
     * Apply changes in the configuration panel back to the selected component.
     */
    private boolean applyChanges() {
        boolean success = true;
        boolean scriptsChanged = false;

        for (EventSetDescriptorNode esNode : eventSets) {
            for (MethodDescriptorNode methodNode : esNode) {
                // Only changed handlers are touched. One in use is compiled, its old adapter is
                // dropped and a new one is registered; one no longer in use just has its adapters
                // removed.
                if (methodNode.isChanged()) {
                    if (methodNode.isInUse()) {
                        // make sure the code compiles before registering it as an action
                        try {
                            // Compiling only checks the syntax; the result is discarded. On
                            // failure the node is skipped without updated or nodeChanged, so it
                            // keeps its changed state.
                            Py.compile_flags(methodNode.getJythonCode(), "<string>", CompileMode.exec,
                                    CompilerFlags.getCompilerFlags());
                        }
                        catch (PyException pyE) {
                            ErrorUtil.showError(BundleUtil.i18n("fpmi.ActionConfig.Exception.EventHandler.ParseError",
                                    methodNode.getMethodDescriptor().getDisplayName(), pyE.toString()));
                            success = false;
                            continue;
                        }

                        // if there was previously an action registered, remove it first
                        doRemoveAction(methodNode);

                        try {
                            // Add an adapter for the new action
                            ActionAdapter adapter = new ActionAdapter();
                            adapter.setTarget(bean);

                            adapter.setJythonCode(methodNode.getJythonCode());
                            adapter.setBuilderMode(methodNode.getBuilderMode());
                            adapter.setBuilderInfo(methodNode.getBuilderInfo());
                            adapter.setScopeStyle(methodNode.getScopeStyle());
                            adapter.setInvokeLater(methodNode.isInvokeLater());

                            adapter.setEventSet(esNode.getEventSet());
                            adapter.setMethodDescriptor(methodNode.getMethodDescriptor());

                            BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(
                                    BindingRoot.class, bean);
                            root.getInteractionController().addAdapter(bean, adapter);

                            // Gives the node the adapter that is now registered, which is the
                            // node's applied state.
                            methodNode.updated(adapter);
                        } catch (Exception ex) {
                            ErrorUtil.showError("Error registering Jython action handler for action '" +
                                    methodNode.getMethodDescriptor().getDisplayName() + "'.", ex);
                            success = false;
                            continue;
                        }
                    } else {
                        doRemoveAction(methodNode);
                    }

                    // redraw node in order to indicate it has been applied.
                    treeModel.nodeChanged(methodNode);
                }
            }
        }

        // The map starts from the component's current functions, so entries whose nodes did not
        // change are kept. Disabled or null functions are not compiled but are still passed to
        // apply.
        if (bean instanceof ExtensibleComponent) {
            Map<String, ExtensionFunction> map = new HashMap<>();

            ExtensibleComponent extensible = (ExtensibleComponent)bean;
            if (extensible.getExtensionFunctions() != null) {
                map.putAll(extensible.getExtensionFunctions());
            }

            for (ExtensionFunctionNode node : extensionFunctions) {
                if (node.isChanged()) {
                    ExtensionFunction function = node.getFunction();
                    if (function != null && function.isEnabled()) {
                        // make sure the code compiles
                        try {
                            Py.compile_flags(function.getScript(), "<string>", CompileMode.exec,
                                    CompilerFlags.getCompilerFlags());
                        } catch (PyException pyE) {
                            ErrorUtil.showError(BundleUtil.i18n(
                                    "fpmi.ActionConfig.Exception.ExtensionFunction.ParseError",
                                    node.getDescriptor().getMethodName(), pyE.toString()));
                            success = false;
                            continue;
                        }
                    }

                    node.apply(map);
                }
            }

            // An empty map is stored as null. Dirty flags are cleared only after the write, so a
            // failed apply leaves every node marked as changed.
            if (success) {
                if (map.isEmpty()) {
                    extensible.setExtensionFunctions(null);
                } else {
                    extensible.setExtensionFunctions(map);
                }

                for (ExtensionFunctionNode node : extensionFunctions) {
                    node.setDirty(false);
                }
                scriptsChanged = true;
            }
        }

        // The map is rebuilt from the tree alone, so functions whose nodes were removed disappear
        // on write. Each real node must pass three checks in order: it must be valid, its name
        // must be unique, and it must compile.
        if (customFunctions != null) {
            Map<String, String> componentFunctions = new HashMap<>();

            for (CustomFunctionNode node : customFunctions) {

                // the dummy node holds no function to apply
                if (node.isDummy())
                    continue;

                CustomFunction function = node.getFunction();

                if (!node.isValid()) {
                    ErrorUtil.showError(BundleUtil.i18n("fpmi.ActionConfig.Messages.CustomFunction.InvalidFunction",
                            function.getName()));
                    success = false;
                    node.setDirty(true);
                    continue;
                }

                // avoid collisions with ourselves, or any existing functions
                boolean namingCollision = componentFunctions.containsKey(function.getName()) ||
                        CustomFunction.hasMethodName(node.bean, function.getName());
                if (namingCollision) {
                    ErrorUtil.showError(BundleUtil.i18n("fpmi.ActionConfig.Messages.CustomFunction.NamingCollision",
                        function.getName()));
                    success = false;
                    node.setDirty(true);
                    continue;
                }

                try {
                    Py.compile_flags(function.getScript(), "<string>", CompileMode.exec,
                            CompilerFlags.getCompilerFlags());
                } catch (PyException pyE) {
                    ErrorUtil.showError(BundleUtil.i18n("fpmi.ActionConfig.Exception.CustomFunction.ParseError",
                            function.getName(), pyE.toString()));
                    success = false;
                    node.setDirty(true);
                    continue;
                }

                componentFunctions.put(function.getName(), function.getScript());
            }

            // The map built here replaces the stored set of functions. It is written only when
            // everything has succeeded, so a failed node never drops a stored function, and the
            // other nodes stay marked as changed until it is written.
            if (success) {
                CustomFunction.put(bean, componentFunctions);
                for (CustomFunctionNode node : customFunctions) {
                    if (!node.isDummy()) {
                        node.setDirty(false);
                        scriptsChanged = true;
                    }
                }
            }

            // always clear the cache to reflect the proper error annotation before saving changes
            CustomFunction.clearCache(bean);
            // Reloading redraws every custom function node with its new dirty flag.
            treeModel.reload(customFunctions);
        }

        // Only one notification is sent, and only when the extension or custom functions were
        // written; event handler changes alone do not send it.
        if (scriptsChanged) {
            GlobalComponentChangeSupport.getInstance().firePropertyChange(
                bean, "scriptConfiguration", null, "");
        }

        return success;
    }

    /**
     * Removes any action adapters registered for the node's event.
     */
    private void doRemoveAction(MethodDescriptorNode methodNode) {
        MethodDescriptor methodDescriptor = methodNode.getMethodDescriptor();
        EventSetDescriptor eventSet = methodNode.getParent().getEventSet();
        while (EventSetDescriptorNode.isActionRegisteredForEvent(bean, eventSet, methodDescriptor)) {
            BindingRoot root = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
            root.getInteractionController().removeAdapter(bean,
                    EventSetDescriptorNode.getActionAdapter(bean, eventSet, methodDescriptor));
            methodNode.updated(null);
        }
    }
}
