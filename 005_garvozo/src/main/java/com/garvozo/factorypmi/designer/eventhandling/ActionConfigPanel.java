/*
 * Builds a vertical split pane for the designer's event-handling editor: the top half holds one
 * tab per JythonBuilder, and the bottom half shows documentation for the selected event. A
 * selection in the editor's tree calls setNodes. setNodes passes the method node to every builder,
 * selects the tab whose builder handles it, and fires a "methodNode" property change that the
 * inner DocumentationPanel listens to. A tree model listener recolors the tabs when a method node
 * changes, using modeToTab to turn the node's builder mode into a tab index. The divider position
 * is kept in a static field, so each new panel opens with the divider where the last one left it.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that gives the user an overview of the available methods to which they
 * can assign something to happen.  It includes documentation on the currently
 * selected event.  Implementations of JythonBuilder provide various options for different kinds
 * of actions.
 */
@SuppressWarnings("serial")
class ActionConfigPanel extends JSplitPane {

    /**
     * Shared by all instances and updated by the dividerLocation listener, so the next panel built
     * reuses the last user-chosen position; 460 applies only before any panel has been moved.
     */
    private static int lastKnownDividerLocation = 460;

    JythonBuilder[] builders;
    /** Active means the one shown in blue text, meaning this event is being scripted belonging to that builder */
    private int currentActiveTab = -1;
    // for going from MethodDescriptorNode.builderMode to tab index
    private final int[] modeToTab;
    private final JTabbedPane tabPane;
    private DocumentationPanel docPanel;
    private final ComponentScriptEditor editor;

    public ActionConfigPanel(final ComponentScriptEditor editor) {
		super(JSplitPane.VERTICAL_SPLIT);
		this.editor = editor;
		// Instance field initializers run right after super(), so treeListener and
		// treeSelectionListener are already assigned when they are registered here.
		editor.getTreeModel().addTreeModelListener(treeListener);
		editor.getTree().getSelectionModel().addTreeSelectionListener(treeSelectionListener);
		this.setName("EventHandler-ActionConfigPanel");
		builders = new JythonBuilder[]{
			new NavigationBuilder(editor),
			new TagSetBuilder(editor),
			new DBBrowserBuilder(editor),
			new PropertySetBuilder(editor),
			new ScriptEditorBuilder(editor)
		};

		// Maps a builder mode to a position in the builders array: mode 2 gives tab 0
		// (NavigationBuilder), 4 gives 1 (TagSetBuilder), 1 gives 2 (DBBrowserBuilder), 3 gives 3
		// (PropertySetBuilder) and 0 gives 4 (ScriptEditorBuilder); a mode outside 0 to 4 would
		// throw ArrayIndexOutOfBoundsException.
		modeToTab = new int[5];
		modeToTab[2] = 0;
		modeToTab[1] = 2;
		modeToTab[3] = 3;
		modeToTab[0] = 4;
		modeToTab[4] = 1;

		tabPane = new JTabbedPane();
		// Tabs are added in builders order, so a tab index equals a builders index;
		// setCurrentActiveTab and modeToTab both rely on this.
		for (JythonBuilder builder : builders) {
			tabPane.addTab(builder.getDisplayName(), builder.getSpacedIcon(), builder);
		}

		// Refreshes a builder each time its tab becomes the selected one, so it shows the state of
		// the current method node.
		tabPane.getModel().addChangeListener(e -> {
			JythonBuilder selectedBuilder = (JythonBuilder) tabPane.getSelectedComponent();
			if (selectedBuilder != null) {
				selectedBuilder.updateDisplay();
			}
		});

		// Must be created before setNodes(null, null) below so its methodNode listener receives
		// the initial null and shows the select-an-event message.
		docPanel = new DocumentationPanel();
		this.setTopComponent(tabPane);
		this.setBottomComponent(docPanel);
		this.setOneTouchExpandable(true);
		this.setDividerLocation(lastKnownDividerLocation);
		setNodes(null, null);
		addPropertyChangeListener("dividerLocation", evt -> lastKnownDividerLocation = (Integer) evt.getNewValue());
	}

    public void setNodes(EventSetDescriptorNode eventSetNode, MethodDescriptorNode methodNode) {
		// The old value is always null, and Component fires when either value is null, so the
		// documentation panel updates even when the same node is selected again or when both
		// values are null.
		this.firePropertyChange("methodNode", null, methodNode);

		JComponent builderToSelect = null;
		int toSelectIdx = -1;
		// Every builder receives the node, including the ones that do not handle it, and a null
		// node clears them; if several builders handle it, the last one in array order wins.
		for (int i = 0; i < builders.length; ++i) {
			builders[i].setBindingRoot(editor.getRoot());
			builders[i].setMethodNode(methodNode);
			if (methodNode != null && builders[i].handles(methodNode)) {
				builderToSelect = builders[i];
				toSelectIdx = i;
			}
		}
		// When no builder handles the node, for example when an event set or nothing is selected,
		// the visible tab is left as it was.
		if (builderToSelect != null) {
			tabPane.setSelectedComponent(builderToSelect);
		}

		setCurrentActiveTab(toSelectIdx);
	}

    private void setCurrentActiveTab(int idx) {
		// Repaints only on a real change; -1 matches no index, so every tab turns black.
		if (idx != currentActiveTab) {
			currentActiveTab = idx;
			for (int i = 0; i < builders.length; ++i) {
				if (i == idx) {
					tabPane.setForegroundAt(i, Color.BLUE);
				} else {
					tabPane.setForegroundAt(i, Color.BLACK);
				}
			}
		}
	}

    /**
	 * sets which builder shows command that responds to event defined
	 * by method node currently selected in left tree.
	 *
	 * For this we need to select the corresponding tab and set the
	 * builder being configured
	 */
	private final TreeSelectionListener treeSelectionListener = e -> {
        // The lead path is null when the selection is cleared, which falls through to
        // setNodes(null, null).
        TreePath leadPath = e.getNewLeadSelectionPath();
        if (leadPath != null) {
            if (leadPath.getLastPathComponent() instanceof MethodDescriptorNode) {
                MethodDescriptorNode mdn = (MethodDescriptorNode) leadPath.getLastPathComponent();
                // The parent event-set node is passed with the method node; any other kind of node
                // clears both.
                setNodes(mdn.getParent(), mdn);
                return;
            } else if (leadPath.getLastPathComponent() instanceof EventSetDescriptorNode) {
                setNodes((EventSetDescriptorNode) leadPath.getLastPathComponent(), null);
                return;
            }
        }

        // otherwise...
        setNodes(null, null);
    };

    /**
	 * listen for when something gets configured, if it is the current selection we show it as active
	 */
	private final TreeModelListener treeListener = new TreeModelListener() {

		@Override
		public void treeNodesChanged(TreeModelEvent e) {
			// For a change event the tree path names the parent, so the changed node is fetched
			// from the first child index; any later indices in the same event are ignored.
			Object lpc = e.getTreePath().getLastPathComponent();
			if (lpc != null && e.getChildIndices() != null && e.getChildIndices().length > 0) {
				Object nodeObj = editor.getTreeModel().getChild(lpc, e.getChildIndices()[0]);
				if (nodeObj instanceof MethodDescriptorNode) {
					MethodDescriptorNode node = (MethodDescriptorNode) nodeObj;
					// An in-use node turns its builder's tab blue through modeToTab, while a node
					// not in use clears all highlighting.
					if (node.isInUse()) {
						setCurrentActiveTab(modeToTab[node.getBuilderMode()]);
					} else {
						setCurrentActiveTab(-1);
					}
				}
			}
		}

		// Insertions, removals and structure changes do not affect the active tab.
		@Override
        public void treeNodesInserted(TreeModelEvent e) {
        }

		@Override
		public void treeNodesRemoved(TreeModelEvent e) {
		}

		@Override
		public void treeStructureChanged(TreeModelEvent e) {
		}
	};

    /**
	 * A mapping from event set to a list of the object hanging off of the actual event.
	 * This is used to document things like event.source in new script editor.
	 */
	static final Map<String, String[]> EVENT_OBJECTS = new HashMap<>();


	static {
		// Keys are event-set names as returned by getEventSet().getName(); each listed property is
		// shown in the documentation panel and combined into a bundle key such as
		// "eventobj.key.keyCode".
		EVENT_OBJECTS.put("action", new String[] {"source"});
		EVENT_OBJECTS.put("focus", new String[] {"source", "oppositeComponent"});
		EVENT_OBJECTS.put("item", new String[] {"source", "stateChange", "SELECTED", "DESELECTED"});
		EVENT_OBJECTS.put("key", new String[] {"source", "keyCode", "keyChar", "keyLocation", "altDown", "controlDown", "shiftDown"});
		EVENT_OBJECTS.put("mouse", new String[] {"source", "button", "clickCount", "x", "y", "popupTrigger", "altDown", "controlDown", "shiftDown"});
		// Mouse motion events expose the same fields, so both keys share one array instance.
		EVENT_OBJECTS.put("mouseMotion", EVENT_OBJECTS.get("mouse"));
		EVENT_OBJECTS.put("propertyChange", new String[] {"source", "newValue", "oldValue", "propertyName"});
		EVENT_OBJECTS.put("internalFrame", new String[] {"source"});
		EVENT_OBJECTS.put("paint", new String[] {"source", "graphics", "width", "height"});
		EVENT_OBJECTS.put("hyperlink", new String[] {"source", "URL", "description", "eventType"});
		EVENT_OBJECTS.put("cell", new String[] {"source", "oldValue", "newValue", "row", "column"});
		EVENT_OBJECTS.put("scheduleDrop", new String[] {"source", "eventId", "oldItemId", "newItemId", "oldStartDate", "oldEndDate", "newStartDate", "newEndDate"});
		EVENT_OBJECTS.put("visionWindow", new String[] {"source"});
	}

    private class DocumentationPanel extends JPanel {
		JTextPane eventDesc;
		JTextPane eventProps;
		/**
		 * Cached so that moving between methods of the same event set does not rebuild the
		 * property list; it is reset to null on a null node so the next selection always rebuilds.
		 */
		String lastEventSetName;

		public DocumentationPanel() {
			super(null);
			initComponents();

			ActionConfigPanel.this.addPropertyChangeListener("methodNode", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					MethodDescriptorNode node = (MethodDescriptorNode) evt.getNewValue();
					if (node == null) {
						eventDesc.setText(BundleUtil
							.get().getStringLenient("fpmi.ActionConfig.Messages.SelectEvent"));
						lastEventSetName = null;
						eventProps.setText("<HTML><BODY></BODY></HTML>");
					} else {
						String eventSetName = node.getParent().getEventSet().getName();
						// Looks up a key made of the event-set and method names, for example
						// "events.mouse.mouseClicked", and prefixes the result with an html tag so
						// the pane renders it as HTML.
						String descString = BundleUtil.get().getString("events." + eventSetName + "." +
								node.getMethodDescriptor().getName(), new Object[]{"<i>" + "(Documentation Missing)"});
						eventDesc.setText("<html>" + descString);

						// Only the description depends on the method, so the property list is
						// rebuilt only when the event set differs from the last one shown.
						if (!eventSetName.equals(lastEventSetName)) {
							lastEventSetName = eventSetName;
							StringBuilder propsString = new StringBuilder();
							propsString.append("<html><body><ul>");
							// Event sets missing from EVENT_OBJECTS get an empty list rather than
							// an error.
							if (EVENT_OBJECTS.containsKey(eventSetName)) {
								for (String prop : EVENT_OBJECTS.get(eventSetName)) {
									propsString.append("<li><b>").append(prop).append("</b><br>");
									propsString.append(BundleUtil.get().getString("eventobj." +
											eventSetName + "." + prop, new Object[]{""}));
									propsString.append("</li>");
								}
							}
							propsString.append("</ul></body></html>");
							eventProps.setText(propsString.toString());
						}

						// scroll both panes back to the top once the new text is laid out
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								eventDesc.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
								eventProps.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
							}
						});
					}
				}
			});
		}

		protected void initComponents() {
			// The two headers share the first row and wrap; the scrollers fill the second row with
			// grow weights 4 and 6, so extra width is split between them about 40 to 60.
			setLayout(new MigLayout("fill, ins 0"));

			eventDesc = new JTextPane() {
				@Override
				public boolean getScrollableTracksViewportWidth() {
					return true; // get the HTML to wrap nicely
				}
			};

			eventDesc.setContentType("text/html");
			// Only the description pane gets a preferred size; the properties pane sizes from its
			// content and the layout.
			eventDesc.setPreferredSize(new Dimension(325, 100));
			eventDesc.setEditable(false);

			JScrollPane eventDescScroller = new JScrollPane(eventDesc);


			eventProps = new JTextPane() {
				@Override
				public boolean getScrollableTracksViewportWidth() {
					return true; // get the HTML to wrap nicely
				}
			};

			eventProps.setContentType("text/html");
			eventProps.setEditable(false);

			JScrollPane eventPropsScroller = new JScrollPane(eventProps);

			add(HeaderLabel.forKey("fpmi.ActionConfig.EventDescription.Title"));
			add(HeaderLabel.forKey("fpmi.ActionConfig.EventObjectProperties.Title"), "wrap");
			add(eventDescScroller, "gapleft 1mm, push,grow 4");
			add(eventPropsScroller, "gapleft 1mm, push, grow 6");
		}

	}
}
