/*
 * Shows the properties of the components selected in the designer as a categorized, filterable
 * JIDE property table inside a dockable frame. A workspace selection event calls setSelection,
 * which moves a change listener to the first selected component and rebuilds the BeanProperty list
 * from a MultiBeanInfo in setBeanInfo, sorted and grouped into ordered categories. That listener
 * refreshes single rows when the bean fires property changes, using propertyRowMap as a
 * name-to-row cache that is reset whenever rows may shift. The inner pane adds a filter split
 * button, a description panel and tag drag-and-drop binding, and a right-click popup copies and
 * pastes binding configurations through the clipboard. Customizers from the bean descriptor open
 * in a CustomizerDialog, and property editors are registered with PropertyEditorManager the first
 * time a panel is built.
 */
package com.garvozo.factorypmi.designer.property.propertytable;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.CustomizerDialog;
import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.factorypmi.designer.property.configurators.BindingContext;
import com.garvozo.factorypmi.designer.property.configurators.ColorStateConfig;
import com.garvozo.factorypmi.designer.property.configurators.SimpleBoundTagConfigurator;
import com.garvozo.factorypmi.designer.property.editors.ByteArrayEditor;
import com.garvozo.factorypmi.designer.property.editors.ColorArrayEditor;
import com.garvozo.factorypmi.designer.property.editors.CursorEditor;
import com.garvozo.factorypmi.designer.property.editors.DataSetEditor;
import com.garvozo.factorypmi.designer.property.editors.DateEditor;
import com.garvozo.factorypmi.designer.property.editors.DoubleEditor;
import com.garvozo.factorypmi.designer.property.editors.FloatEditor;
import com.garvozo.factorypmi.designer.property.editors.IntegerEditor;
import com.garvozo.factorypmi.designer.property.editors.LongEditor;
import com.garvozo.factorypmi.designer.property.editors.PaintPropertyEditor;
import com.garvozo.factorypmi.designer.property.editors.QualityCodeEditor;
import com.garvozo.factorypmi.designer.property.editors.ShortEditor;
import com.garvozo.factorypmi.designer.property.editors.StringPropertyEditor;
import com.garvozo.factorypmi.designer.property.editors.StrokePropertyEditor;
import com.garvozo.factorypmi.designer.property.editors.UDTPropertyEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingBooleanEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingBorderEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingColorEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingDimensionEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingFontEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingInsetsEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingObjectEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingPointEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingRectangleEditor;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.SerializableTransferable;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.DescriptorComparator;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.table.AbstractPropertyTableDropTargetListener;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.garvozo.ignition.designer.util.ClipboardUtil;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.Row;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.FeatureDescriptor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.TableModel;

/**
 * Property table for fpmi designer
 */
public class PropertyTablePanel extends DockableFrame implements ResourceWorkspaceFrame {

	/**
	 * Passed to the DockableFrame constructor as this frame's key.
	 */
	public static final String DOCKING_KEY = "PropertyTablePanel";
	/**
	 * A property change with this name, fired by the selected component, makes
	 * SelectedCompPropListener cancel any edit in progress instead of refreshing a row.
	 */
	public static final String CANCEL_EDITING_SYNTHETIC_PROPERTY = "cancel-editing";

	/**
	 * Sentinel value name passed to handleCustomizerAction; getCustomizer maps it to the first
	 * customizer descriptor instead of searching by name.
	 */
	private static final String DEFAULT_CUSTOMIZER_ACTION = "__default";
	/**
	 * The same flavor is used when copying a binding and when checking and reading the clipboard
	 * on paste, so only data placed by the copy action can be pasted.
	 */
	private static final DataFlavor BINDING_CONFIG_FLAVOR =
			SerializableTransferable.flavorForClass(BindingConfiguration.class);

	// Constants to standardize the filters to Vector Icons
	public static String BASIC_ICON_NAME = "funnelB";
	/**
	 * Icon names are resolved through IconUtil at 16 pixels by CustomPropertyPane.getIcon.
	 */
	public static String EXPERT_ICON_NAME = "funnelE";
	public static String STANDARD_ICON_NAME = "funnelS";
	public static String ALL_ICON_NAME = "funnelA";

	/**
	 * Built as a CustomPropertyTable over model; the popup listener, stopEditing and cancelEditing
	 * all act on it.
	 */
	PropertyTable table;
	protected PropertyPane pane;
	List<JComponent> selection = null; // currently selected elements
	MultiBeanInfo beanInfo = null; // metadata for selection

	/**
	 * The same list instance is handed to the model and cleared and refilled in place by
	 * setBeanInfo, so it must not be reassigned.
	 */
	List<BeanProperty> properties; // list of all BeanProperties to be displayed in the table
	PropertyTableModel model;

	/**
	 * Cache from property name to model row index; CACHE_MISS means the row is unknown and must be
	 * found by a linear scan. Entries exist only for properties of the current bean info, so a
	 * name not in the map is ignored by the listener.
	 */
	Map<String, Integer> propertyRowMap = new HashMap<String, Integer>();

	PropertyChangeListener selectedComponentPropertyChangeListener = new SelectedCompPropListener();

	/**
	 * Created with new so it is a distinct object; the listener compares against it by reference,
	 * so only this sentinel, never an ordinary -1, counts as a miss.
	 */
	private static final Integer CACHE_MISS = new Integer(-1);

	Comparator<BeanProperty> beanPropertyComparator;

	VisionDesignerImpl fpmi;

	Action defaultCustomizerAction;

	/**
	 * One editor and one renderer are shared by every BeanProperty built in setBeanInfo, rather
	 * than one per row.
	 */
	PropertyValueEditor sharedEditor, sharedRenderer;

	private static final String[] CATS = new String[]{"Common", "Behavior", "Data", "Appearance", "Layout"};

	/**
	 * Editors are registered before any BeanProperty can ask PropertyEditorManager for one; the
	 * static flag keeps later panels from registering them again.
	 */
	public PropertyTablePanel(WindowWorkspace workspace) {
		super(DOCKING_KEY, IconUtil.getIcon("preferences"));
		fpmi = workspace.getVisionDesigner();
		if (!editorsRegistered) {
			registerPropertyEditors();
			editorsRegistered = true;
		}
		sharedEditor = new PropertyValueEditor(fpmi);
		sharedRenderer = new PropertyValueEditor(fpmi);

		properties = new ArrayList<BeanProperty>(32);

		model = createPropertyTableModel(workspace);
		table = new CustomPropertyTable(model);
		pane = new CustomPropertyPane(table);

		pane.setPreferredSize(new Dimension(350, 420));

		// Lets rows grow to fit editors or renderers taller than the default row height.
		table.setRowAutoResizes(true);

		// add right-click popup menu
		table.addMouseListener(new CommonMouseAdapter() {
			// The popup opens only when the clicked row is also the selected row; a right-click on
			// another row does nothing.
			protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
				int row = table.rowAtPoint(event.getPoint());
				if (row >= 0) {
					// Converts the view row under the mouse into the row index used by the
					// property table model.
					row = table.getActualRowAt(row);
					Property underMouse = table.getPropertyTableModel().getPropertyAt(row);
					Property selected = table.getSelectedProperty();
					if (selected != null && selected == underMouse && selected instanceof BeanProperty)
						showBindingPopup(event, (BeanProperty) selected, row);
				}

			}

		});

		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.add(pane, BorderLayout.CENTER);

		setContentPane(tablePanel);

		workspace.addDesignableWorkspaceListener(new DesignableWorkspaceAdapter() {
			public void itemSelectionChanged(List<JComponent> comps) {
				setSelection(comps);
				// enable or disable the default customizer action based on whether the selection has a customizer
				boolean en = (comps != null) && hasCustomizer();
				defaultCustomizerAction.setEnabled(en);
			}
		});

		// Orders properties by their FeatureDescriptors through DescriptorComparator, so the sort
		// in setBeanInfo does not depend on BeanProperty itself being comparable.
		beanPropertyComparator = new Comparator<BeanProperty>() {
			DescriptorComparator delegate = new DescriptorComparator();
            @Override
			public int compare(BeanProperty o1, BeanProperty o2) {
				FeatureDescriptor f1 = o1.getFeatureDescriptor();
				FeatureDescriptor f2 = o2.getFeatureDescriptor();
				return delegate.compare(f1, f2);
			}
		};

		// The listener registered above reads this field when a selection event arrives, enabling
		// the action only while the selection's bean descriptor has customizer descriptors.
		defaultCustomizerAction = new BaseAction("fpmi.Actions.DefaultCustomizer", VectorIcons.get("customizer")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleCustomizerAction(DEFAULT_CUSTOMIZER_ACTION);
            }
        };
        defaultCustomizerAction.setEnabled(false);
	}

	/**
	 * Builds a two-item menu for the given row: Copy Binding is enabled only when the property is
	 * bound, Paste Binding only when the clipboard holds a BindingConfiguration flavor.
	 */
	private void showBindingPopup(MouseEvent event, final BeanProperty property, final int row) {

		JPopupMenu popup = new JPopupMenu();

		Action copyBinding = new AbstractAction(BundleUtil.i18n("fpmi.PropertyTable.CopyBinding")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With a multi-component selection only the first component's binding is copied.
                JComponent bean = property.getComponents().get(0);
                String propName = property.getFeatureDescriptor().getName();

				// Finds the BindingRoot containing the component and asks its interaction
				// controller for the adapter bound to this property name.
				BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
                PropertyAdapter binding = root.getInteractionController().getPropertyAdapter(bean, propName);

				// Only searchable adapters expose a BindingConfiguration; for any other adapter
				// the action does nothing.
				if (binding instanceof SearchablePropertyAdapter) {
                    BindingConfiguration config = ((SearchablePropertyAdapter) binding).getBindingConfiguration();

                    try {
                        // A clipboard failure surfaces as IllegalStateException, whose message is
                        // shown in the status bar instead of the success message.
                        ClipboardUtil.doCopyTransferableToClipboard(new SerializableTransferable(config, BindingConfiguration.class));
                        fpmi.getDesignerContext().getStatusBar().setMessage(BundleUtil.i18n("fpmi.PropertyTable.BindingCopied"));
                    }
                    catch (IllegalStateException ex) {
                        fpmi.getDesignerContext().getStatusBar().setMessage(ex.getMessage());
                    }

                }
            }
        };
        Action pasteBinding = new AbstractAction(BundleUtil.i18n("fpmi.PropertyTable.PasteBinding")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Returns null when the clipboard no longer holds a binding configuration, in
                // which case nothing is changed.
                BindingConfiguration config = (BindingConfiguration) ClipboardUtil.doPasteTransferableFromClipboard(BINDING_CONFIG_FLAVOR);

                if (config != null) {
                    // The pasted binding is applied to the first selected component only.
                    JComponent bean = property.getComponents().get(0);
                    String propName = property.getFeatureDescriptor().getName();

                    try {
                        // Any failure while applying the configuration is reported in an error
                        // dialog rather than propagated to the menu.
                        fpmi.configureBinding(bean, propName, config);
                    }
                    catch (Exception e1) {
                        ErrorUtil.showError(e1);
                    }
                }
            }
        };

        copyBinding.setEnabled(property.isBound());
        pasteBinding.setEnabled(ClipboardUtil.isDataFlavorAvailable(BINDING_CONFIG_FLAVOR));

		popup.add(copyBinding);
		popup.add(pasteBinding);

		popup.show(table, event.getX(), event.getY());
	}

	/**
	 * Overridable factory; the returned model wraps the shared properties list, and its
	 * collapseAll resets every cached row to CACHE_MISS because collapsing categories shifts the
	 * row indices of the properties below them.
	 */
	protected PropertyTableModel createPropertyTableModel(WindowWorkspace workspace) {
		return new PropertyTableModel(properties, workspace.getDesignerContext()) {
			@Override
			public void collapseAll() {
				super.collapseAll();
				for (Map.Entry<String, Integer> entry : propertyRowMap.entrySet()) {
					entry.setValue(CACHE_MISS);
				}
			}
		};
	}

	@Override
    public boolean isInitiallyVisible() {
		return true;
	}

	/**
	 * Opens a dialog for the chosen customizer over the whole current selection; when no
	 * customizer can be created nothing is shown.
	 */
	public void handleCustomizerAction(String valueName) {
		Component comp = getCustomizer(valueName);
		if (comp != null) {
			CustomizerDialog dlg = new CustomizerDialog(fpmi.getDesignerContext(), comp, selection, this);
			dlg.setVisible(true);
		}
	}

	@SuppressWarnings("unchecked")
	private Component getCustomizer(String valueName) {
		Component customizer = null;
		if (beanInfo != null && beanInfo.getBeanDescriptor() != null) {
			List<CustomizerDescriptor> customizers = beanInfo.getBeanDescriptor().getCustomizerDescriptors();

			Class cls = null;

			if (!valueName.equals(DEFAULT_CUSTOMIZER_ACTION)) {
				for (int i = 0; i < customizers.size(); i++) {
					if (valueName.equals(customizers.get(i).getValueName())) {
						cls = customizers.get(i).getValueClass();
						break;
					}
				}
			} else {
				cls = customizers.get(0).getValueClass();
			}

			if (cls != null)
				try {
					customizer = (Component) cls.newInstance();
				}
				catch (Exception ex) {
					ErrorUtil.showError("Instantiation exception creating Customizer.", ex);
				}
		}
		return customizer;
	}

	private boolean hasCustomizer() {
		if (beanInfo != null && beanInfo.getBeanDescriptor() != null)
			return beanInfo.getBeanDescriptor().hasCustomizerDescriptors();

		return false;
	}

	@SuppressWarnings("unchecked")
	protected void setSelection(List<JComponent> newSelection) {
		stopEditing();

		if (selection != null && selection.size() > 0)
			((JComponent) selection.get(0)).removePropertyChangeListener(selectedComponentPropertyChangeListener);

		if (newSelection == null || newSelection.size() < 1) { // null or empty
			selection = null;
			setBeanInfo(null);
		} else {
			selection = new ArrayList<JComponent>(newSelection);
			setBeanInfo(new MultiBeanInfo(selection));
		}

		if (selection != null && selection.size() > 0)
			((JComponent) selection.get(0)).addPropertyChangeListener(selectedComponentPropertyChangeListener);

		// Rows start fully expanded after every selection change, which also invalidates nothing
		// in propertyRowMap since setBeanInfo has just reset it.
		table.expandAll();
	}

	/**
	 * Builds the category order: the five fixed categories first, then any other category in the
	 * order first met in the sorted properties, and Custom Properties always last. For example
	 * properties in Data, Style and Custom Properties yield Common, Behavior, Data, Appearance,
	 * Layout, Style, Custom Properties.
	 */
	private String[] getCategories() {
		List<String> cats = new ArrayList<String>();

		for (String s : CATS) {
			cats.add(s);
		}
		for (BeanProperty prop : properties) {
			String cat = prop.getCategory();
			// track all ordered categories and all new categories
			// don't add the catch-all category since it needs to be appended to the end
			if (!"Custom Properties".equals(cat) && !cats.contains(cat))
				cats.add(cat);
		}

		// append the catch-all category
		cats.add("Custom Properties");

		return cats.toArray(new String[cats.size()]);
	}

	protected void setBeanInfo(MultiBeanInfo bi) {
		// Requires the table to sit inside a JScrollPane; the current view rectangle is captured
		// before the rows are rebuilt so the scroll position can be restored.
		final JScrollPane jsp = (JScrollPane) IgnitionSwingUtilities.getAncestorOfClass(JScrollPane.class, table);
		final Rectangle viewRect = jsp.getViewport().getViewRect();

		MultiBeanInfo oldBi = beanInfo;
		beanInfo = bi;

		// The properties list and the row cache are emptied first; with a null bean info the table
		// ends up with no properties.
		properties.clear();
		propertyRowMap.clear();

		if (bi != null) {
			FeatureDescriptor[] features = bi.getFeatureDescriptors();
			for (FeatureDescriptor fd : features) {
				properties.add(new BeanProperty(fpmi, selection, fd, sharedEditor, sharedRenderer));
			}

			// Sorting happens before getCategories so new categories appear in the order of the
			// sorted properties.
			Collections.sort(properties, beanPropertyComparator);

			model.setCategories(getCategories());
			model.setCategoryOrder(0);
		}

		model.setOriginalProperties(properties);

		// Listeners outside the panel are told which bean info is now shown, with the old value
		// for comparison.
		firePropertyChange("multibeaninfo", oldBi, bi);

		// The scroll position is restored only when the old and new bean info compare equal, i.e.
		// the same selection was reloaded; it is deferred so the table has laid out its new rows
		// first.
		if (TypeUtilities.equals(oldBi, bi)) {
			EventQueue.invokeLater(new Runnable() {
                public void run() {
                    jsp.getViewport().setViewPosition(viewRect.getLocation());
                }
            });
		}

		// Every displayed property starts as a cache miss; its row is found on the first change
		// event that names it.
		for (BeanProperty prop : properties) {
			propertyRowMap.put(prop.getFeatureDescriptor().getName(), CACHE_MISS);
		}
	}

	public MultiBeanInfo getBeanInfo() {
		return beanInfo;
	}

	/**
	 * Rebuilds the rows for the current selection and reselects the row at the same index, which
	 * is the same property only if the row order did not change.
	 */
	public void reloadBean() {
		int r = table.getSelectedRow();
		setSelection(selection);

		Row row = table.getRowAt(r);
		if (row != null)
			table.setSelectedRow(row);
	}

	/**
	 * Refreshes table rows when the first selected component fires property changes. A change to
	 * actionConfiguration rebuilds the whole table; the synthetic cancel property only cancels
	 * editing; any other change repaints the matching row, but never while a cell is being edited,
	 * so an open editor is not overwritten.
	 */
	private class SelectedCompPropListener implements PropertyChangeListener {
        @Override
        @SuppressWarnings("unchecked")
		public void propertyChange(PropertyChangeEvent evt) {
			String propName = evt.getPropertyName();

			if ("actionConfiguration".equals(propName)) {
				cancelEditing();
				reloadBean();
			} else if (CANCEL_EDITING_SYNTHETIC_PROPERTY.equals(propName))
                cancelEditing();
            else if (!table.isEditing()) {
                // A name with no entry is not a displayed property and is ignored.
                Integer row = propertyRowMap.get(propName);
                if (row == null)
                    return;
                else if (row == CACHE_MISS) {
                    // On a miss, model rows are scanned, skipping category rows, until one has
                    // this property name; the found index is cached for later events.
                    for (int r = 0; r < model.getRowCount(); r++) {
                        if (!model.isCategoryRow(r)) {
                            if (((BeanProperty) model.getPropertyAt(r)).getFeatureDescriptor().getName().equals(propName)) {
                                row = new Integer(r);
                                propertyRowMap.put(propName, row);
                                break;
                            }
                        }
                    }
                }

                // If the scan found nothing, for example because the property is filtered out or
                // its category is collapsed, the entry stays a miss and no row is updated.
                if (row != null && row != CACHE_MISS) {
                    model.fireTableRowsUpdated(row.intValue(), row.intValue());
                }
            }
        }

	}

	/**
	 * Tries to commit the current edit; if the editor refuses its value, the edit is cancelled so
	 * the table never stays in editing state.
	 */
	private void stopEditing() {
		if (table.isEditing()) {
			if (!table.getCellEditor().stopCellEditing()) {
				table.getCellEditor().cancelCellEditing();
			}
		}
	}

	/**
	 * Discards the current edit without committing its value.
	 */
	private void cancelEditing() {
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
	}

	/**
	 * Property table that supports autoscroll while dragging near its visible edges and shows
	 * property descriptions as HTML tooltips.
	 */
	private static class CustomPropertyTable extends PropertyTable implements Autoscroll {
		/**
		 * Target scroll position computed by autoscroll and applied later by
		 * scheduleViewportUpdate; it keeps its last value between calls.
		 */
		protected Point viewLocation;

		public CustomPropertyTable(TableModel model) {
			super(model);
		}

		/**
		 * Applies viewLocation on a later event-queue pass by setting both scrollbars, reading the
		 * field at run time so the latest computed position wins.
		 */
		protected void scheduleViewportUpdate() {
			SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    final Point p = viewLocation;

                    if (p == null)
                        return;

                    JScrollPane jsp = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, CustomPropertyTable.this);

                    JScrollBar scrollBar = jsp.getHorizontalScrollBar();
                    if (scrollBar != null)
                        scrollBar.setValue(p.x);

                    scrollBar = jsp.getVerticalScrollBar();
                    if (scrollBar != null)
                        scrollBar.setValue(p.y);
                }
            });
		}

		/**
		 * Moves the target position one scroll unit toward whichever edge zone the point lies in.
		 * The checks run in order, so when a point is in two zones the later check wins; for
		 * example a point near both the top and left edges scrolls only left.
		 */
		public synchronized void autoscroll(Point p) {
			Insets insets = getAutoscrollInsets();
			Rectangle rect = getViewableRect();
			JViewport jvp = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
			if (jvp != null) {
				Point oldLocation = jvp.getViewPosition();

				if (p.y < insets.top) {
					int offset = getScrollableUnitIncrement(rect, SwingConstants.VERTICAL, -1);
					viewLocation = new Point(oldLocation.x, oldLocation.y - offset);
				}

				if (p.x < insets.left) {
					int offset = getScrollableUnitIncrement(rect, SwingConstants.HORIZONTAL, -1);
					viewLocation = new Point(oldLocation.x - offset, oldLocation.y);
				}

				if (p.y > getHeight() - insets.bottom) {
					int offset = getScrollableUnitIncrement(rect, SwingConstants.VERTICAL, 1);
					viewLocation = new Point(oldLocation.x, oldLocation.y + offset);
				}

				if (p.x > getWidth() - insets.right) {
					int offset = getScrollableUnitIncrement(rect, SwingConstants.HORIZONTAL, 1);
					viewLocation = new Point(oldLocation.x + offset, oldLocation.y);
				}

				// A viewport update is scheduled only when the target differs from the current
				// position.
				if (viewLocation != null && !oldLocation.equals(viewLocation))
					scheduleViewportUpdate();
			}
		}

		/**
		 * Each inset is the distance from the table edge to the visible edge plus 20 pixels. For a
		 * visible rect at y 100 with height 300 in a 1000-pixel-high table, top is 120 and bottom
		 * is 620, so autoscroll starts when the pointer is above 120 or below 380.
		 */
		public Insets getAutoscrollInsets() {
			Insets insets = new Insets(0, 0, 0, 0);
			Rectangle rect = getViewableRect();
			if (rect != null) {
				insets.top = rect.y + 20;
				insets.left = rect.x + 20;
				insets.bottom = getHeight() - (rect.y + rect.height) + 20;
				insets.right = getWidth() - (rect.x + rect.width) + 20;
			}

			return insets;
		}

		protected Rectangle getViewableRect() {
			JViewport view = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
			return view == null ? null : view.getViewRect();
		}

		/**
		 * Returns a tooltip only for the name column of a row whose property has a non-empty
		 * description.
		 */
		public String getToolTipText(MouseEvent event) {
			if (event == null)
				return null;

			Point cell = getCellAt(event.getPoint());
			if (cell == null || getPropertyTableModel() == null)
				return null;

			int column = cell.x;
			int row = cell.y;

			Property p = getPropertyTableModel().getPropertyAt(row);

			if (column != 0 || p == null || TypeUtilities.isNullOrEmpty(p.getDescription()))
				return null;

			String desc = p.getDescription();

			// Prefixes html case-insensitively when missing so Swing renders the description as
			// HTML; for example Sets the fill becomes <html>Sets the fill.
			if (!desc.regionMatches(true, 0, "<html>", 0, 6))
				desc = "<html>" + desc;

			return desc;
		}

	}

	/**
	 * Property pane with a filter split button on its toolbar, a custom name and description
	 * panel, and a drop target that binds dropped tags to properties.
	 */
	protected class CustomPropertyPane extends PropertyPane {
		protected JideSplitButton expertSwitch;
		JLabel nameLabel, descLabel;

		public CustomPropertyPane(PropertyTable table) {
			super(table);

			// The pane's built-in description area is hidden; createDescriptionPanel supplies the
			// labels instead.
			setShowDescription(false);

			// Registering the drop target for link actions lets tag nodes dragged from a tag tree
			// be dropped onto property rows.
			new DropTarget(table, DnDConstants.ACTION_LINK, new PropertyTableDropTargetListener(table));
		}

		@Override
		protected JideButton createButton(Action action) {
			JideButton btn = super.createButton(action);
			// Toolbar buttons do not take focus, so clicking them does not pull focus from an
			// active cell editor.
			btn.setFocusable(false);
			return btn;
		}

		@Override
		protected JComponent createToolBar() {

			JToolBar tbar = (JToolBar) super.createToolBar();

			tbar.addSeparator();

			// The split button starts with the icon of the model's current filter, and each menu
			// item later copies its own icon onto it.
			expertSwitch = new JideSplitButton(null, getPersistedFilterIcon());
			expertSwitch.setFocusable(false);

			expertSwitch.setToolTipText("Filter properties");
			JMenuItem basic = new JMenuItem("Basic", (getIcon(BASIC_ICON_NAME)));
			JMenuItem standard = new JMenuItem("Standard", (getIcon(STANDARD_ICON_NAME)));
			JMenuItem expert = new JMenuItem("Expert", (getIcon(EXPERT_ICON_NAME)));
			JMenuItem all = new JMenuItem("All", (getIcon(ALL_ICON_NAME)));

			expertSwitch.add(basic);
			expertSwitch.add(standard);
			expertSwitch.add(expert);
			expertSwitch.add(all);

			basic.addActionListener(new FilterActionListener(PropertyTableModel.Filter.BASIC));
			standard.addActionListener(new FilterActionListener(PropertyTableModel.Filter.STANDARD));
			expert.addActionListener(new FilterActionListener(PropertyTableModel.Filter.EXPERT));
			all.addActionListener(new FilterActionListener(PropertyTableModel.Filter.ALL));
			tbar.add(expertSwitch);

			IgnitionLookAndFeel.setOpaque(tbar, false);
			return tbar;
		}

		/**
		 * Returns the icon representing the persisted filter value
		 */
		protected Icon getPersistedFilterIcon() {

			PropertyTableModel.Filter peristedFilter = model.getFilter();
			Icon ret = null;
			// STANDARD and any other filter value share the standard icon.
			switch (peristedFilter) {
				case ALL:
					ret = (getIcon(ALL_ICON_NAME));
					break;
				case EXPERT:
					ret = (getIcon(EXPERT_ICON_NAME));
					break;
				case BASIC:
					ret =  (getIcon(BASIC_ICON_NAME));
					break;
				case STANDARD:
				default:
					ret = (getIcon(STANDARD_ICON_NAME));
					break;
			}
			return ret;
		}

		protected Icon getIcon(String name) {
			return IconUtil.getIcon(name, IconUtil.S_16);
		}
		@Override
		protected JPanel createDescriptionPanel() {
			nameLabel = new JLabel();
			nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
			descLabel = new JLabel();
			descLabel.setVerticalAlignment(SwingConstants.TOP);

			JPanel panel = new JPanel(new BorderLayout(0, 0));
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(getBorderColor()), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
			panel.add(nameLabel, BorderLayout.PAGE_START);
			panel.add(descLabel, BorderLayout.CENTER);
			panel.setPreferredSize(new Dimension(50, 100));
			return panel;
		}

		/**
		 * Blanks the placeholder texts (Name) and (Description), then prefixes HTML
		 * case-insensitively so the description label wraps as HTML.
		 */
		protected void updateDescription(String name, String desc) {
			if (name.equals("(Name)"))
				name = "";
			if (desc.equals("(Description)"))
				desc = "";

			nameLabel.setText(name);
			if (!desc.toUpperCase().startsWith("<HTML>"))
				desc = "<HTML>" + desc;
			descLabel.setText(desc);
		}

		/**
		 * Turns a drop of tag nodes onto a property row into a tag binding for every selected
		 * component behind that property.
		 */
		private class PropertyTableDropTargetListener extends AbstractPropertyTableDropTargetListener {
			public PropertyTableDropTargetListener(PropertyTable table) {
				super(table);
			}

			protected DataFlavor getExpectedDataFlavor() {
				return NodeListTransferable.FLAVOR_NODE_INFO_LIST;
			}

			/**
			 * Shows the color-state popup at the drop point; only when the user confirms does the
			 * callback bind each target to the tag with a ColorStateTable built from the chosen
			 * table and refresh the row.
			 */
			private void configureColorBinding(final NodeBrowseInfo node, final List<JComponent> targets,
											   final InteractionController controller, final BeanProperty prop, final int row,
											   Transferable t, DropTargetDropEvent event) {
				Component dropComponent = event.getDropTargetContext().getComponent();

				ColorStateConfig.ConfigTableSetter setterCallback = new ColorStateConfig.ConfigTableSetter() {
					public void setConfigTable(ColorStateTable tbl) {
						for (JComponent bean : targets) {
							BindingContext bindContext = BindingContext.create(fpmi.getDesignerContext(),
									bean, prop.getFeatureDescriptor().getName());
							DirectTagBindingConfig config = new DirectTagBindingConfig(node.getFullPath().toStringFull(), false,
									2500, false, new ColorStateTable(tbl));
							SimpleBoundTagConfigurator.bind(node, bindContext, config);
						}
						((PropertyTableModel) PropertyTablePanel.this.table.getModel()).notifyRowUpdated(row);
					}
				};

				ColorStateConfig.showPopup(dropComponent, event.getLocation(), setterCallback, fpmi.getCurrentPrefs());
			}

			protected boolean importData(Property property, final int row, Transferable t, DropTargetDropEvent event) {
				try {
					// Only the first dropped node is used; an empty or missing list rejects the
					// drop.
					List<NodeBrowseInfo> paths = (List<NodeBrowseInfo>) t.getTransferData(NodeListTransferable.FLAVOR_NODE_INFO_LIST);
					if (paths == null || paths.size() <= 0)
						return false;

					NodeBrowseInfo node = paths.get(0);
					if (node == null || property == null || !(property instanceof BeanProperty))
						return false;

					// never bind to a tag folder.
					TagObjectType objType = node.getObjectType();
					// Folders hold no value, so dropping one shows an error and rejects the drop.
					if (objType == TagObjectType.Folder) {
						ErrorUtil.showError("Cannot bind a property to a tag folder.");
						return false;
					}

					BeanProperty prop = (BeanProperty) property;

					List<JComponent> targets = prop.getComponents();
					if (targets == null || targets.size() <= 0)
						return false;

					BindingRoot root = (BindingRoot) IgnitionSwingUtilities
							.getAncestorOfClass(BindingRoot.class, targets.get(0));
					// Components outside a BindingRoot cannot hold bindings, so the drop is
					// rejected with an error.
					if (root == null) {
						ErrorUtil.showError("Can only bind to properties on components in windows.");
						return false;
					}

					// Whether the property is bindable decides if the tag binding is created
					// bidirectional.
					final boolean bidirectional = BindUtilities.isPropertyBindable(prop.getFeatureDescriptor());

					// A numeric tag dropped on a Paint-typed property goes through the color-state
					// popup instead of a direct binding; the drop is reported accepted before the
					// user has chosen.
					if (TypeUtilities.isNumber(node.getDataType().getJavaType()) && Paint.class.isAssignableFrom(property.getType())) {
						configureColorBinding(node, targets, root.getInteractionController(), prop, row, t, event);
						return true;
					} else {
						for (JComponent bean : targets) {
							BindingContext bindContext = BindingContext.create(fpmi.getDesignerContext(),
									bean, prop.getFeatureDescriptor().getName());
							DirectTagBindingConfig config = new DirectTagBindingConfig(node.getFullPath().toStringFull(), bidirectional,
									2500, false, null);
							SimpleBoundTagConfigurator.bind(node, bindContext, config);
						}

						((PropertyTableModel) PropertyTablePanel.this.table.getModel()).notifyRowUpdated(row);
						return true;
					}
				}
				catch (UnsupportedFlavorException e) {
					// Flavor or IO failures are printed and fall through to reject the drop.
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				return false;
			}
		}

		/**
		 * Applies one filter level when its menu item is chosen.
		 */
		private class FilterActionListener implements ActionListener {
			PropertyTableModel.Filter filter;

			public FilterActionListener(PropertyTableModel.Filter filter) {
				this.filter = filter;
			}

            @Override
            public void actionPerformed(ActionEvent e) {
                // Set the icon of the JButton to the icon of the menu item selected.
                JMenuItem source = (JMenuItem) e.getSource();
                expertSwitch.setIcon(source.getIcon());

                // Any running edit is finished first because reloading the properties replaces the
                // rows under the editor.
                stopEditing();

                // since bulk-changing the filter can potentially render lots of
                // stale references to row indicies, we need to empty the row map
                for (Map.Entry<String, Integer> entry : propertyRowMap.entrySet()) {
                    entry.setValue(CACHE_MISS);
                }

                // The categories are recomputed after the filter changes, and the properties
                // reloaded after both, so the model rebuilds its rows with the new filter and
                // category order.
                model.setFilter(filter);
                model.setCategories(getCategories());
                model.setCategoryOrder(0);

                model.reloadProperties();


                table.expandAll();
            }
        }
    }

	/**
	 * Shared by all panels; set by the constructor after the first registration.
	 */
	private static boolean editorsRegistered = false;

	/**
	 * Registers editors with the JVM-wide PropertyEditorManager, so they apply to every later
	 * editor lookup, not just this table. Numeric and boolean types are registered for both
	 * wrapper and primitive classes, and Object gets a general editor for any type without a more
	 * specific one.
	 */
	private static void registerPropertyEditors() {
		// editors for JDK types
		PropertyEditorManager.registerEditor(Color.class, SwingColorEditor.class);
		PropertyEditorManager.registerEditor(Paint.class, PaintPropertyEditor.class);
		PropertyEditorManager.registerEditor(Stroke.class, StrokePropertyEditor.class);
		PropertyEditorManager.registerEditor(Font.class, SwingFontEditor.class);
		PropertyEditorManager.registerEditor(Border.class, SwingBorderEditor.class);

		PropertyEditorManager.registerEditor(Boolean.class, SwingBooleanEditor.class);
		PropertyEditorManager.registerEditor(Boolean.TYPE, SwingBooleanEditor.class);
		PropertyEditorManager.registerEditor(Integer.class, IntegerEditor.class);
		PropertyEditorManager.registerEditor(Integer.TYPE, IntegerEditor.class);
		PropertyEditorManager.registerEditor(Float.class, FloatEditor.class);
		PropertyEditorManager.registerEditor(Float.TYPE, FloatEditor.class);
		PropertyEditorManager.registerEditor(Double.class, DoubleEditor.class);
		PropertyEditorManager.registerEditor(Double.TYPE, DoubleEditor.class);
		PropertyEditorManager.registerEditor(Long.class, LongEditor.class);
		PropertyEditorManager.registerEditor(Long.TYPE, LongEditor.class);
		PropertyEditorManager.registerEditor(Short.class, ShortEditor.class);
		PropertyEditorManager.registerEditor(Short.TYPE, ShortEditor.class);

		// Default editors for Java2D objects
		PropertyEditorManager.registerEditor(Dimension.class, SwingDimensionEditor.class);
		PropertyEditorManager.registerEditor(Point.class, SwingPointEditor.class);
		PropertyEditorManager.registerEditor(Rectangle.class, SwingRectangleEditor.class);
		PropertyEditorManager.registerEditor(Insets.class, SwingInsetsEditor.class);

		PropertyEditorManager.registerEditor(String.class, StringPropertyEditor.class);

		// Ignition-flavored editors
		PropertyEditorManager.registerEditor(Object.class, SwingObjectEditor.class);
		PropertyEditorManager.registerEditor(Date.class, DateEditor.class);
		PropertyEditorManager.registerEditor(Dataset.class, DataSetEditor.class);
		PropertyEditorManager.registerEditor(BasicDataset.class, DataSetEditor.class);
		PropertyEditorManager.registerEditor(OptimizedDataSet.class, DataSetEditor.class);
		PropertyEditorManager.registerEditor(UDTProperty.class, UDTPropertyEditor.class);
		PropertyEditorManager.registerEditor(Color[].class, ColorArrayEditor.class);
		PropertyEditorManager.registerEditor(Cursor.class, CursorEditor.class);
		PropertyEditorManager.registerEditor(byte[].class, ByteArrayEditor.class);
		PropertyEditorManager.registerEditor(QualityCode.class, QualityCodeEditor.class);
	}

	/**
	 * Exposed so other UI can invoke the same action; it is enabled only while the selection has a
	 * customizer.
	 */
	public Action getDefaultCustomizerAction() {
		return defaultCustomizerAction;
	}

}
