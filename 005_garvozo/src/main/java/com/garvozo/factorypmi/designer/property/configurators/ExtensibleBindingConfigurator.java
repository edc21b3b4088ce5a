/*
 * Builds a Swing configurator panel where a designer picks an extensible binding function from a
 * category tree, fills in its parameters as text, and commits the result as an ExtensibleBinding
 * adapter on a component property. init calls initComponents, which builds the widgets once and
 * resets the polling settings, and then selects the binding type named by any existing adapter.
 * Every selection change, from code or from the combo box, goes through setSelectedBindingImpl,
 * which rebuilds the parameter editors and registers each one by parameter name in the editors
 * map. tryCommit reads that map back into strings and passes them, with the polling options, to
 * the static bind, which installs the new adapter only if every parameter compiles.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.ExtensibleBinding;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.QueryHolder;
import com.garvozo.factorypmi.application.binding.interchange.ExtensibleBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.designer.gui.RateOptionsPanel;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.garvozo.plaf.ComboListCellRenderer;
import com.garvozo.vision.api.client.binding.BindingParameter;
import com.garvozo.vision.api.client.binding.BindingType;
import com.garvozo.vision.api.client.binding.EmptyParameter;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.combobox.TreeComboBox;
import com.jidesoft.swing.JideButton;
import com.jidesoft.tree.TreeUtils;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ExtensibleBindingConfigurator extends AbstractConfigurator {
	/**
	 * Guards the one-time widget build; later calls to initComponents reuse the existing widgets
	 * and only reset their values.
	 */
	boolean initialized = false;
	TreeComboBox bindingSelector;
	ScrollablePanel paramsPanel;
    RateOptionsPanel updatePanel;
	/**
	 * Editors keyed by parameter name: filled by createEditor, cleared at the start of each
	 * rebuild, and read by tryCommit. Empty placeholder parameters never get an entry.
	 */
	Map<String, TextlikeComponent> editors = new HashMap<String, TextlikeComponent>();

    @Override
    public DynamicDataConfigurator.BindingCategory getBindingCategory() {
        return DynamicDataConfigurator.BindingCategory.Other;
    }

    @Override
    public boolean handlesType(PropertyAdapter adapter) {
        return adapter instanceof ExtensibleBinding;
    }

    /**
     * Must run before any selection is made, because setSelectedBindingImpl and rebuildParamsPanel
     * use bindingSelector, paramsPanel and updatePanel.
     */
    protected void initComponents() {
		if (!initialized) {
		    Collection<BindingType> bindings = fpmi.getExtensibleBindings();
		    bindingSelector = createBindingTypeSelector(bindings);

		    setLayout(new MigLayout("ins 16, fill"));
		    paramsPanel = new ScrollablePanel();
		    paramsPanel.setScrollableTracksViewportWidth(true);

		    JScrollPane scrollPane = new JScrollPane(paramsPanel);
		    scrollPane.setBorder(null);
		    scrollPane.getViewport().setBackground(UIManager.getColor("Panel.background"));

            updatePanel = new RateOptionsPanel();
            updatePanel.setRate(0);

		    add(new HeaderLabel("Binding Function"), "wrap");
		    add(bindingSelector, "gapleft 5px, width pref + 50px, grow 0, wrap");
		    add(scrollPane, "push, grow, wrap");
            add(updatePanel, "pushx, growx");


		    // A user pick passes updateComboBox false, so the combo is not set again from inside
		    // its own event. Only leaf nodes can be selected (see isValidSelection), so the last
		    // path component always holds a BindingType.
		    bindingSelector.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					TreePath path = (TreePath)bindingSelector.getSelectedItem();
					BindingType type = null;
					if (path!=null) {
						type = (BindingType)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
					}
					setSelectedBindingImpl(type, false);
				}

			});

			initialized = true;
		} else {
            updatePanel.setRate(0);
        }

        updatePanel.setPollingMode(0);
        // setSelectedBindingImpl does nothing when the type is unchanged, so clearing to null here
        // means a following setSelectedBinding with the previous type still rebuilds the editors
        // against the new adapter.
        setSelectedBinding(null);
	}

	/**
	 * Discards all editors and lays out the selected type's parameters two per row. Each half uses
	 * a 2px indent column plus a fill column. With three parameters, row one holds headers p0 and
	 * p1 followed by their editors; row two holds p2 alone, ending with the related or unrelated
	 * gap wraps.
	 */
	private void rebuildParamsPanel() {
		editors.clear();
		paramsPanel.removeAll();
		paramsPanel.setLayout(new MigLayout("ins 0, fillx", "[2px!][fill]20px[2px!][fill]", ""));
		BindingType binding = getSelectedBinding();
		if (binding!=null) {
			List<BindingParameter<?>> params = binding.getParameters();
			for (int i=0; params!=null && i<params.size(); i+=2) {
				BindingParameter<?> param1 = params.get(i);
				BindingParameter<?> param2 = i+1<params.size()?params.get(i+1):null;
				String wrap = param2!=null?"":", wrap r";
				// A header spans both the indent column and the field column, while an editor
				// skips the indent column, so editors sit slightly inset under their headers.
				paramsPanel.add(createHeader(param1), "spanx 2"+wrap);
				if (param2!=null) {
					paramsPanel.add(createHeader(param2), "spanx 2, wrap r");
				}
				wrap = param2!=null?"":", wrap u";
				paramsPanel.add(createEditor(param1), "skip"+wrap);
				if (param2!=null) {
					paramsPanel.add(createEditor(param2), "skip, wrap u");
				}
			}

			// When the existing adapter is an ExtensibleBinding with the same key, its stored
			// queries are turned back into text for the matching editors, and keys with no editor
			// are ignored. Otherwise each editor shows the parameter's default value.
			if (handlesType(oldAdapter) && ((ExtensibleBinding)oldAdapter).getBindingKey().equals(binding.getTypeKey())) {
				ExtensibleBinding eb = (ExtensibleBinding)oldAdapter;
				for (Map.Entry<String,QueryHolder> e : eb.getParameters().entrySet()) {
					String txt = SQLConfigurator.initQueryString(e.getValue().getNodes(), getBindingRoot(), getThisPath());
					if (editors.containsKey(e.getKey())) {
						editors.get(e.getKey()).setText(txt);
					}
				}
			}
			else if (params!=null) {
				for (BindingParameter<?> param : params) {
					// Placeholder parameters have no editor entry, so looking them up would return
					// null.
					if (EmptyParameter.NAME.equals(param.getParameterName())) continue;
					editors.get(param.getParameterName()).setText(TypeUtilities.toString(param.getDefaultValue()));
				}
			}
		}

		// Components were swapped after the last layout, so the panel must lay out and paint again
		// to show them.
		paramsPanel.revalidate();
		paramsPanel.repaint();
	}

	static Font EDITOR_FONT = new Font("Monospaced", Font.PLAIN, 11);

	/**
	 * A placeholder parameter gets a blank label that keeps the two-column grid aligned without
	 * showing a title.
	 */
	private JComponent createHeader(BindingParameter<?> param) {
		if (EmptyParameter.NAME.equals(param.getParameterName())) {
			return new JLabel();
		}
		return new HeaderLabel(BundleUtil.get().getStringLenient(param.getTitleKey()));
	}

	/**
	 * Picks one editor per parameter, in this priority: browse helper tree, option list, Boolean
	 * combo, Date combo, then a plain text field. Each editor is wrapped in a TextlikeComponent so
	 * the rest of the class reads and writes all of them as strings.
	 */
	private JComponent createEditor(BindingParameter<?> param) {
		if (EmptyParameter.NAME.equals(param.getParameterName())) {
			return new JLabel();
		}
		Class<?> type = param.getParameterType();
		JPanel panel = new JPanel(new MigLayout("ins 0, fillx, gap 0"));
		boolean bindingAllowed = param.isBindingAllowed();
		TextlikeComponent tc=null;
		BindingParameter.BrowseHelper browse = param.getBrowseHelper();
		List<StringPair> optionMap = param.getOptionMap();
		Component component;

		if (browse!=null) {
			BrowseHelperEditor bhe = new BrowseHelperEditor(browse);
			bhe.setEditable(true);
			bhe.setFont(EDITOR_FONT);
			component = bhe;
			tc = new TreeComboBoxTC(bhe);
		}
		else if (optionMap!=null) {
			JComboBox cb = new JComboBox(opts(optionMap));
			cb.setRenderer(new OptionRenderer());
			cb.setEditable(true);
			cb.getEditor().getEditorComponent().setFont(EDITOR_FONT);
			component = cb;
			tc = TextlikeComponent.of(cb);
		}
		else if (type==Boolean.class) {
			JComboBox cb = new JComboBox(new Object[] { Boolean.TRUE.toString(), Boolean.FALSE.toString() } );
			cb.setFont(EDITOR_FONT);
			cb.setEditable(true);
			// Selecting the empty string leaves the Boolean combo blank instead of preselecting
			// "true".
			cb.setSelectedItem(StringUtils.EMPTY);
			component = cb;
			tc = TextlikeComponent.of(cb);
		}
		else if (type==Date.class) {
			DateComboBox cb = new DateComboBox();
			cb.setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
			// Allowing invalid values lets the box hold non-date text, which DateComboTC.setText
			// falls back to when parsing fails.
			cb.setInvalidValueAllowed(true);
			cb.setFont(EDITOR_FONT);
			cb.setSelectedItem(null);
			component = cb;
			tc = new DateComboTC(cb);
		}
		else {
			component = new JTextField();
			((JComponent)component).setFont(EDITOR_FONT);
			tc = TextlikeComponent.of((JTextField)component);
		}


		if (StringUtils.isNotBlank(param.getTooltipKey())) {
			((JComponent)component).setToolTipText(BundleUtil.get().getStringLenient(param.getTooltipKey()));
		}

		panel.add(component, "pushx, growx");

		// Parameters that allow binding get two icon buttons that insert a property reference or
		// an expression-style tag reference into the same text editor.
		if (tc!=null && bindingAllowed) {
			JButton bindProp = accessory(new InsertPropertyAction(fpmi, tc));
			InsertTagAction tagAction = new InsertTagAction(fpmi.getDesignerContext(), tc);
			tagAction.setStyle(TagReferenceAction.ReferenceStyle.Expression);
			JButton bindTag = accessory(tagAction);

            panel.add(bindProp);
            panel.add(bindTag);
		}

		editors.put(param.getParameterName(), tc);
		return panel;
	}

	/**
	 * Wraps each name/value pair in an Option so the combo can show one string and store another.
	 */
	private Object[] opts(List<StringPair> list) {
		Object[] ret = new Object[list.size()];
		for (int i=0; i<list.size(); i++) {
			ret[i] = new Option(list.get(i));
		}
		return ret;
	}

	/**
	 * toString returns the pair's name, which becomes the editable combo's text and therefore the
	 * committed value. The renderer shows the pair's value in the drop-down list instead.
	 */
	private static class Option {
		StringPair sp;
		private Option(StringPair sp) {
			this.sp = sp;
		}
		public String toString() { return sp.getName(); }
		public String getDisplayString() { return sp.getValue(); }
	}

	private static class OptionRenderer extends ComboListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
													  boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setFont(EDITOR_FONT);
			if (value instanceof Option) {
				setText(((Option)value).getDisplayString());
			}
			return this;
		}
	}

    /**
     * Clears the action's text so the button shows only its icon, if it has one.
     */
    private JButton accessory(Action a) {
        JideButton btn = new JideButton(a);
        btn.setText("");
        return btn;
    }

	public BindingType getSelectedBinding() {
		return selectedBinding;
	}
	public void setSelectedBinding(BindingType selectedBinding) {
		setSelectedBindingImpl(selectedBinding, true);
	}

	BindingType selectedBinding=null;
	/**
	 * The comparison is by identity, so reselecting the same type neither rebuilds nor resets the
	 * editors. The field is assigned before rebuilding because rebuildParamsPanel reads it through
	 * getSelectedBinding.
	 */
	private void setSelectedBindingImpl(BindingType selectedBinding, boolean updateComboBox) {
		if (this.selectedBinding != selectedBinding) {
			this.selectedBinding = selectedBinding;
			rebuildParamsPanel();
			if (updateComboBox) {
				if (selectedBinding == null) {
					bindingSelector.setSelectedItem(null);
				}
				else {
					// The combo's items are tree paths, so the type must be located in the tree
					// before it can be selected. If it is not found, the path is null and the
					// selection is cleared.
					DefaultMutableTreeNode root = (DefaultMutableTreeNode)bindingSelector.getTreeModel().getRoot();
					TreePath path = findInTree(root, selectedBinding);
					bindingSelector.setSelectedItem(path);
				}
			}
		}
	}

	/**
	 * Depth-first search comparing each node's user object to the type by identity. It returns the
	 * path from the root to the first match, or null.
	 */
	private TreePath findInTree(DefaultMutableTreeNode node, BindingType type) {
		if (node.getUserObject()==type) {
			return new TreePath(((DefaultTreeModel)bindingSelector.getTreeModel()).getPathToRoot(node));
		}
		for (int i=0; i<node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
			TreePath path = findInTree(child, type);
			if (path!=null) {
				return path;
			}
		}
		return null;
	}


	/**
	 * Groups the types by their localized category name and sorts the categories alphabetically.
	 * Types inside a category keep their input order, because ArrayListMultimap preserves
	 * insertion order per key. Each category node has at least one child, so only type nodes are
	 * leaves.
	 */
	private TreeComboBox createBindingTypeSelector(Collection<BindingType> bindings) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		ArrayListMultimap<String,BindingType> multimap = ArrayListMultimap.create();
		for (BindingType type : bindings) {
			String category = BundleUtil.get().getStringLenient(type.getCategoryKey());
			multimap.put(category, type);
		}

		List<String> sortedCategories = new ArrayList<String>(multimap.keySet());
		Collections.sort(sortedCategories);
		for (String category : sortedCategories) {
			DefaultMutableTreeNode catNode = new DefaultMutableTreeNode(category);
			for (BindingType type : multimap.get(category)) {
				// Leaf nodes do not allow children, and toString shows the localized title. The
				// tree and the combo text both display this title.
				DefaultMutableTreeNode typeNode = new DefaultMutableTreeNode(type, false) {
					public String toString() {
						BindingType type = (BindingType)getUserObject();
						return BundleUtil.get().getStringLenient(type.getTitleKey());
					}
				};
				catNode.add(typeNode);
			}
			root.add(catNode);
		}

		TreeComboBox bindingSelector = new TreeComboBox(new DefaultTreeModel(root, true)) {
			@Override
			protected void setupTree(final JTree tree) {
				super.setupTree(tree);
				tree.setRootVisible(false);
				tree.setShowsRootHandles(false);
				// Expanding is posted to the event queue, so it runs after setupTree and the
				// caller's own setup have finished.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						TreeUtils.expandAll(tree);
					}
				});
			}

			// Blocks selection of category nodes, so the item listener always finds a BindingType.
			protected boolean isValidSelection(TreePath path) {
				return ((TreeNode)path.getLastPathComponent()).isLeaf();
			}
		};

		bindingSelector.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
					boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				// Removes the default folder and leaf icons, leaving the tree as plain text.
				setIcon(null);
				return this;
			}
		});
		bindingSelector.setEditable(false);
		return bindingSelector;
	}

	@Override
    public void init(VisionDesignerImpl fpmi, Component bean, String propName, PropertyAdapter adapter, InteractionController controller) {
        super.init(fpmi, bean, propName, adapter, controller);

        initComponents();
        BindingType type = null;
        if (handlesType(adapter)) {
            ExtensibleBinding binding = (ExtensibleBinding)adapter;
            String bindingKey = binding.getBindingKey();
            type = fpmi.getBindingType(bindingKey);
            
            updatePanel.setPollingMode(binding.getPollingMode());
            updatePanel.setRate(binding.getUpdateRate());
            updatePanel.setSerializableDataset(binding.isSerializableDataset());
        } else {
            updatePanel.setSerializableDataset(false);
        }

        setSelectedBinding(type);
    }

    @Override
    public boolean tryCommit() {
        BindingType bindingType = getSelectedBinding();

        if (bindingType == null) {
            ErrorUtil.showError("No binding function is selected.");
            return false;
        }

        //collect the editor text, one entry per param
        Map<String, String> paramMap = new HashMap<String, String>();
        for (Map.Entry<String, TextlikeComponent> entry : editors.entrySet()) {
            paramMap.put(entry.getKey(), entry.getValue().getText());
        }

        PollingConfig pollRate = new PollingConfig(updatePanel.getPollingRate());

        return bind(getBindContext(), new ExtensibleBindingConfig(bindingType.getTypeKey(), paramMap, pollRate, updatePanel.isSerializableDataset()));
    }


    /**
     * Every parameter is compiled into a QueryHolder owned by the new adapter before anything
     * changes. On the first failure an error names the parameter and false is returned, so the
     * property keeps its previous adapter. Only after all parameters succeed is the old adapter
     * removed and the configured new one installed.
     */
    public static boolean bind(BindingContext context, ExtensibleBindingConfig config) {
        BindingRoot bindingRoot = context.getBindingRoot();
        TagManager tagManager = context.getTagManager();

        ExtensibleBinding newAdapter = new ExtensibleBinding();

        Map<String, QueryHolder> holders = new HashMap<String, QueryHolder>();

        for (Map.Entry<String, String> entry : config.params.entrySet()) {
            try {
                String txt = entry.getValue();
                QueryHolder qh = BindUtilities.createQueryHolder(txt, tagManager, bindingRoot, newAdapter, getThisPath(context.getComponent(), context.getProperty().getName()));
                holders.put(entry.getKey(), qh);
            }
            catch (Exception ex) {
                ErrorUtil.showError(String.format("Error binding \"%s\": %s", entry.getKey(), ex.getMessage()), ex);
                return false;
            }
        }

        context.getController().removePropertyAdapter(context.getComponent(), context.getProperty().getName());

        newAdapter.setBindingKey(config.bindingKey);
        newAdapter.setUpdateRate(config.polling.rate);
        newAdapter.setPollingMode(config.polling.mode);
        newAdapter.setSerializableDataset(config.serializableDataset);
        newAdapter.setParameters(holders);

        initializeNewPropertyAdapter(newAdapter, context.getProperty(), context.getComponent());

        context.getController().setPropertyAdapter(context.getComponent(), context.getProperty().getName(), newAdapter);

        return true;
    }


    /**
     * Adapts a DateComboBox to text. getText converts a Calendar selection to a Date before
     * formatting. setText clears the box on blank input, and falls back to the raw string when
     * conversion throws ClassCastException.
     */
    private static class DateComboTC extends TextlikeComponent {
		DateComboBox box;
		DateComboTC(DateComboBox box) {
			this.box = box;
		}
		public Component getInternalComponent() {return box;}
		public String getText() {
			Object sel = box.getSelectedItem();
			if (sel instanceof Calendar) {
				sel = ((Calendar)sel).getTime();
			}
			return TypeUtilities.toString(sel);
		}
		public void setText(String text) {
			if (StringUtils.isBlank(text)) {
				box.setSelectedItem(null);
			}
			else {
				try {
					Date d = TypeUtilities.toDate(text);
					box.setSelectedItem(d);
				} catch (ClassCastException ex) {
					box.setSelectedItem(text);
				}
			}
		}

		@Override
		public void requestFocus() {
			box.requestFocusInWindow();
		}
	}

	/**
	 * Adapts a browse tree combo to text. A selected tree path is converted by the helper, and no
	 * selection reads as an empty string. setText stores the raw string as the selected item, and
	 * getText then returns it through TypeUtilities.toString.
	 */
	private static class TreeComboBoxTC extends TextlikeComponent {
		BrowseHelperEditor comp;
		private TreeComboBoxTC(BrowseHelperEditor comp) {
			this.comp = comp;
		}
		public Component getInternalComponent() {
			return comp;
		}
		@Override
		public String getText() {
			Object item = comp.getSelectedItem();
			if (item==null) return StringUtils.EMPTY;
			if (item instanceof TreePath) {
				return comp.helper.convertElementToString((TreePath)item);
			}
			return TypeUtilities.toString(item);
		}

		@Override
		public void requestFocus() {
			comp.requestFocusInWindow();
		}

		@Override
		public void setText(String text) {
			comp.setSelectedItem(text);
		}
	}

	/**
	 * A tree combo whose model, tree setup, valid selections and path-to-string conversion all
	 * come from the parameter's browse helper.
	 */
	private static class BrowseHelperEditor extends TreeComboBox {
		BindingParameter.BrowseHelper helper;
		private BrowseHelperEditor(BindingParameter.BrowseHelper helper) {
			super(helper.getTreeModel());
			this.helper = helper;
		}
		@Override
		protected void setupTree(JTree tree) {
			super.setupTree(tree);
			helper.setupTree(tree);
		}
		protected boolean isValidSelection(TreePath path) {
			return helper.isValidSelection(path);
		}
		protected String convertElementToString(Object obj) {
			if (obj==null) return StringUtils.EMPTY;
			if (obj instanceof TreePath) return helper.convertElementToString((TreePath)obj);
			return obj.toString();
		}

	}
}
