/*
 * Describes the tag browse tree to the designer. initProperties trims inherited colour and opacity
 * properties, registers data, behaviour and appearance properties, then builds two script
 * extension functions and stores them on the bean descriptor under "vision-extension-functions".
 * initDesc sets the names, and getIconPrefix supplies an icon name instead of an overridden
 * getIcon as in the other bean infos here.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.TagBrowseTree;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeSelectionModel;

public class TagBrowseTreeBeanInfo extends CommonBeanInfo {

    private static final String CAT_REALTIME_SETTINGS = "Realtime Tag Tree Settings";

    public TagBrowseTreeBeanInfo() {
        super(TagBrowseTree.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The removals follow super.initProperties(), so they act on what the superclass
        // registered.
        super.initProperties();
        removeProp("foreground");
        removeProp("background");
        removeProp("opaque");

        addBoundProp("rootNodePath", "Root Node Path", "The path of the root of this tree structure, or \"\" if no selection.", "Data", 48);

        addBoundProp("selectedPaths", "Selected Paths", "Contains the paths that should be selected on the tree " + "which should be in the format of a single string column.", "Data", 16);

        // Each TreeSelectionModel constant is paired by position with the label in the second
        // array, so the stored value is the Swing selection mode constant itself.
        addEnumProp("selectionMode", "Selection Mode", "What kind of selection regions does the tree allow.", "Behavior", new int[]{
                TreeSelectionModel.SINGLE_TREE_SELECTION,
                TreeSelectionModel.CONTIGUOUS_TREE_SELECTION,
                TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
        }, new String[]{
                "Single Selection",
                "Multiple - Contiguous",
                "Multiple - Discontiguous"
        });


        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // The two arrays pair by index: 0 stores the realtime tree and 1 the historical tree.
        addEnumProp("treeMode", "Tag Tree Mode", "Choose whether the tree is built using tags from the default provider or the " + "historical provider.", "Appearance", new int[]{0, 1}, new String[]{"Realtime Tag Tree", "Historical Tag Tree"});
        addProp("showRootNode", "Show Root Node", "Whether or not to show the root node of the tree.", "Appearance");
        addProp("showRootNodeHandles", "Show Root Handles", "Whether or not to show handles next to parent nodes.", "Appearance");
        addBoundProp("showHistorical", "Include Historical Tags", "Whether or not to display historical tags.", CAT_REALTIME_SETTINGS);
        addBoundProp("showRealtime", "Include Realtime Tags", "Whether or not to display non-historical tags.", CAT_REALTIME_SETTINGS);
        addDataQuality();

        // Extension functions are attached to the bean descriptor here rather than in initDesc;
        // the list holds filterTag first and createPopupMenu second.
        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<ExtensionFunctionDescriptor>();
        extensionFunctionList.add(createFilterTagExtension());
        extensionFunctionList.add(createPopupMenuExtension());
        VisionBeanDescriptor bean = getBeanDescriptor();
        bean.setValue("vision-extension-functions", extensionFunctionList);
    }


    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Tag Browse Tree");
        getBeanDescriptor().setDisplayName("Tag Browse Tree");
        getBeanDescriptor().setShortDescription("A tag browse tree component.");
    }

    @Override
    protected String getIconPrefix() {
        return "tagtree";
    }

    private ExtensionFunctionDescriptor createFilterTagExtension() {
        // filterTag runs once for each loaded tag and must return a Boolean; the default returns
        // True, so with no user script every tag stays in the tree.
        return ExtensionFunctionDescriptor.newFunction("filterTag").returns(Boolean.class).description("Called for each tag loaded into tag browse tree. Return false to hide this tag from the tree.").arg("tag", "The tag itself.").defaultImpl("return True").build();
    }

    private ExtensionFunctionDescriptor createPopupMenuExtension() {
        // The popup script receives the clicked tag and the selected tags and must return a
        // JyPopupMenu; the default returns None.
        return ExtensionFunctionDescriptor.newFunction("createPopupMenu").returns(WindowUtilities.JyPopupMenu.class).description("Returns a popup menu that will be displayed when the user triggers a popup menu " +
                "(right click) on the tree. Use system.gui.createPopupMenu to create the popup menu.").arg("clickedTag", "The Tag of the clicked on tree path. ").arg("selectedTags", "The Tags of the selected paths of the tree.").defaultImpl("return None").build();
    }
}
