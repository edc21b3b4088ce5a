/*
 * Describes the tree view component to the designer's bean introspection. The constructor passes
 * the component class and two customizer descriptors to the common base, then stores a
 * double-click customizer name on the bean descriptor. initProperties starts from the inherited
 * property set and removes two entries. It then adds the item data, selection, behaviour and
 * default-node appearance properties, each with its category. initDesc sets the names and short
 * description, and getIconPrefix returns the icon prefix string.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMITreeView;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.TreeViewCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.beans.IntrospectionException;

import javax.swing.tree.TreeSelectionModel;

public class PMITreeViewBeanInfo extends CommonBeanInfo {

	public PMITreeViewBeanInfo() {
		super(PMITreeView.class, TreeViewCustomizer.VALUE_DESCRIPTOR, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
		// Runs after super(...), so the bean descriptor already exists; the value is a plain
		// string stored under the "dbl-click-customizer" key.
		getBeanDescriptor().setValue("dbl-click-customizer", "Tree View Customizer");
	}

	@Override
	protected void initProperties() throws IntrospectionException {
		// Must run before the removeProp calls, because those calls act on the inherited entries
		// that this call creates.
		super.initProperties();

		removeProp("foreground");
		removeProp("opaque");

		addBoundProp("data", "Items", "Contains the items of the tree view", "Data", 16);
		// The descriptions state the no-selection values: -1 for the index and "" for the path.
		// This class only describes those values.
		addBoundProp("selectedItem", "Selected Item", "The index of the currently selected item, or -1 if no selection.", "Data", 16);
		addBoundProp("selectedPath", "Selected Path", "The path of the currently selected item, or \"\" if no selection.", "Data", 16);

		addProp("separationCharacter", "Separation Character", "The separation character for the path", "Behavior", 16);
		addProp("rowHeight", "Row Height", "The height of each row in the tree", "Appearance");
		addProp("autoSort", "Auto Sort", "Whether or not to automatically sort the tree", "Behavior");
		addProp("autoExpand", "Auto Expand", "If true, the tree will automatically expand the tree structure up to the level specified by Auto Expansion Level.", "Behavior");
		// Of the behaviour entries, only the expansion level is added as a bound property; its
		// description gives zero the meaning of expand-all.
		addBoundProp("autoExpansionLevel", "Auto Expansion Level", "If Auto Expand is true, this is the depth level that will be expanded. Zero means expand-all.", "Behavior");
		// The int array and the label array are parallel and must keep the same length and order.
		// The entry at each index shows the label at that index, so CONTIGUOUS_TREE_SELECTION
		// appears as "Multiple - Contiguous".
		addEnumProp("selectionMode", "Selection Mode", "What kind of selection regions does the tree allow.", "Behavior", new int[] {
				TreeSelectionModel.SINGLE_TREE_SELECTION, TreeSelectionModel.CONTIGUOUS_TREE_SELECTION, TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION}, new String[] {
				"Single Selection", "Multiple - Contiguous", "Multiple - Discontiguous"});

		addProp("showRootHandles", "Show Root Handles", "Whether or not to show handles next to parent nodes", "Appearance");
		addProp("defaultBackground", "Default Node Background", "The default background of a node if no background is set", "Appearance", 4);
		addProp("defaultForeground", "Default Node Foreground", "The default foreground of a node if no foreground is set", "Appearance", 4);
		addProp("defaultBorder", "Default Node Border", "The default border of a node if no border is set", "Appearance", 4);
		addProp("defaultSelectedBackground", "Default Node Selected Background", "The default selected background of a node if no background is set", "Appearance", 4);
		addProp("defaultSelectedForeground", "Default Node Selected Foreground", "The default selected foreground of a node if no foreground is set", "Appearance", 4);
		addProp("defaultSelectedBorder", "Default Node Selected Border", "The default selected border of a node if no border is set", "Appearance", 4);

		addProp("defaultLeafIconPath", "Default Leaf Icon", "The default leaf icon if no icon is set", "Appearance", 4, ImagePathEditor.class);
		addProp("defaultOpenIconPath", "Default Open Icon", "The default open icon if no icon is set", "Appearance", 4, ImagePathEditor.class);
		addProp("defaultClosedIconPath", "Default Closed Icon", "The default closed icon if no icon is set", "Appearance", 4, ImagePathEditor.class);

		// Only styles 0 and 2 are offered. Each label is read from PMITreeView.LINE_STYLES at the
		// same index as its value, so index 1 is left out of the choice list.
		addEnumProp("lineStyle", "Line Style", "The tree's line style", "Appearance", new int[] {
				0, 2}, new String[] {PMITreeView.LINE_STYLES[0], PMITreeView.LINE_STYLES[2]},
				4);

		// Listed with an empty description and no category argument, unlike the entries above.
		addProp("dynamicProps", "Dynamic Properties", "", 8);
		addDataQuality();
	}

	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("Tree View");
		getBeanDescriptor().setDisplayName("Tree View");
		getBeanDescriptor().setShortDescription("A tree view component.");
	}

	@Override
	protected String getIconPrefix() {
		return "JTree";
	}
}
