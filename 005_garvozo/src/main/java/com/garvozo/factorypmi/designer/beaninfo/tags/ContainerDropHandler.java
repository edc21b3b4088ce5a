/*
 * Handles tags dropped onto a designer container and turns them into new components or template
 * instances bound to those tags. handleDrop checks that every dropped node has the same normalized
 * data type and stores the drop state in the current* fields. If a UDT drop matches exactly one
 * template, that template is created at once. Otherwise a popup is built from the per-type option
 * tree that initOptions makes at construction, plus a template submenu that fills itself the first
 * time it opens. Menu items read the stored fields when clicked and clear them afterwards.
 * setMultiDropBounds stacks items vertically when several are dropped.
 */
package com.garvozo.factorypmi.designer.beaninfo.tags;

import com.google.common.collect.Multimap;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.components.PMI2StateButton;
import com.garvozo.factorypmi.application.components.PMICheckBox;
import com.garvozo.factorypmi.application.components.PMIComboBox;
import com.garvozo.factorypmi.application.components.PMIControlButton;
import com.garvozo.factorypmi.application.components.PMICylindricalTank;
import com.garvozo.factorypmi.application.components.PMIDateTimePopupSelector;
import com.garvozo.factorypmi.application.components.PMIDigitalDisplay;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMIList;
import com.garvozo.factorypmi.application.components.PMIMultiStateIndicator;
import com.garvozo.factorypmi.application.components.PMINStateButton;
import com.garvozo.factorypmi.application.components.PMINumericLabel;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.application.components.PMIPasswordField;
import com.garvozo.factorypmi.application.components.PMIProgressBar;
import com.garvozo.factorypmi.application.components.PMISlider;
import com.garvozo.factorypmi.application.components.PMISpinner;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.PMITextArea;
import com.garvozo.factorypmi.application.components.PMITextField;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.TemplateNotFoundException;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.configurators.BindingContext;
import com.garvozo.factorypmi.designer.property.configurators.SimpleBoundTagConfigurator;
import com.garvozo.factorypmi.designer.workspace.DropHandler;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeEx;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.beans.TagDropHandler;
import com.garvozo.vision.api.designer.palette.JavaBeanPaletteItem;
import com.jidesoft.swing.JideMenu;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

/**
 * Serves as the tag drop handler for containers; the same instance keeps the option tree and the
 * pending drop state between the drop and the user's menu choice.
 */
public class ContainerDropHandler implements TagDropHandler {

    /**
     * Keyed by scalar type, each value is an ordered tree whose entries are either NamedList (a
     * submenu) or ComponentCreator (a leaf item); only Int4, Float4, String, DateTime, Boolean and
     * DataSet get entries, so any other scalar type gets only the template submenu.
     */
    EnumMap<DataType, List<Object>> dropOptionMap = new EnumMap<DataType, List<Object>>(DataType.class);

    /**
     * These four fields carry the drop from handleDrop to whichever menu item is clicked later,
     * because the popup returns before the user chooses; a menu item clears them after it runs.
     */
    protected DesignerContext currentContext;
    protected List<NodeBrowseInfo> currentNodeList;
    protected JComponent currentComponent;
    protected DropTargetDropEvent currentDropEvent;

    public ContainerDropHandler() {

        // The option tree is built once per handler and reused for every drop.
        initOptions();
    }

    protected void initOptions() {

        // Menu order follows call order; a name such as "Display/Tank" puts a ComponentCreator
        // named "Tank" inside a NamedList "Display", which find creates the first time it sees
        // that name.
        List<Object> opts = new ArrayList<Object>();

        // INTEGER
        addOption(opts, "Display/Numeric Label", PMINumericLabel.class);
        addOption(opts, "Display/LED Display", PMIDigitalDisplay.class);
        addOption(opts, "Display/Multistate Indicator", PMIMultiStateIndicator.class);
        addOption(opts, "Display/Progress Bar", PMIProgressBar.class);
        addOption(opts, "Display/Tank", PMICylindricalTank.class);
        addOption(opts, "Control/Numeric Text Field", PMINumericTextField.class);
        addOption(opts, "Control/Spinner", PMISpinner.class);
        addOption(opts, "Control/Slider", PMISlider.class);
        addOption(opts, "Control/1-Shot Button", PMIControlButton.class);
        addOption(opts, "Control/2-State Toggle Button", PMI2StateButton.class);
        addOption(opts, "Control/Multi-State Button", PMINStateButton.class);
        // handleDrop maps every non-floating numeric scalar to Int4, so this one list serves all
        // integer tag types.
        dropOptionMap.put(DataType.Int4, opts);

        // FLOAT
        opts = new ArrayList<Object>();
        addOption(opts, "Display/Numeric Label", PMINumericLabel.class);
        addOption(opts, "Display/LED Display", PMIDigitalDisplay.class);
        addOption(opts, "Display/Progress Bar", PMIProgressBar.class);
        addOption(opts, "Display/Tank", PMICylindricalTank.class);
        addOption(opts, "Control/Numeric Text Field", PMINumericTextField.class);
        addOption(opts, "Control/Spinner", PMISpinner.class);
        addOption(opts, "Control/Slider", PMISlider.class);
        // Every floating-point scalar is normalized to Float4 before lookup, so this list covers
        // all of them.
        dropOptionMap.put(DataType.Float4, opts);

        // STRING
        opts = new ArrayList<Object>();
        addOption(opts, "Display/Label", PMILabel.class);
        addOption(opts, "Control/Text Field", PMITextField.class);
        addOption(opts, "Control/Text Area", PMITextArea.class);
        addOption(opts, "Control/Password Field", PMIPasswordField.class);
        dropOptionMap.put(DataType.String, opts);

        // DATETIME
        opts = new ArrayList<Object>();
        addOption(opts, "Display/Label", PMILabel.class);
        addOption(opts, "Control/Calendar Popup", PMIDateTimePopupSelector.class);
        addOption(opts, "Control/Spinner", PMISpinner.class);
        dropOptionMap.put(DataType.DateTime, opts);

        // BOOLEAN
        opts = new ArrayList<Object>();
        addOption(opts, "Display/Multistate Indicator", PMIMultiStateIndicator.class);
        addOption(opts, "Control/1-Shot Button", PMIControlButton.class);
        addOption(opts, "Control/2-State Toggle Button", PMI2StateButton.class);
        addOption(opts, "Control/Checkbox", PMICheckBox.class);
        dropOptionMap.put(DataType.Boolean, opts);

        // DataSet
        opts = new ArrayList<Object>();
        // These names have no slash, so resolve returns the root list and the three items sit
        // directly in the popup with no submenu.
        addOption(opts, "Table", PMITable.class);
        addOption(opts, "Dropdown", PMIComboBox.class);
        addOption(opts, "List", PMIList.class);
        dropOptionMap.put(DataType.DataSet, opts);
    }

    /**
     * For a UDT drop, or a scalar type with no entry in the map, the menu holds only the template
     * submenu.
     */
    protected JPopupMenu createMenu(DesignerContext context, DataTypeEx tagType) {
        JPopupMenu menu = new JPopupMenu();
        if (!tagType.isUDTType()) {
            List<Object> root = dropOptionMap.get(tagType.getScalarType());
            if (root != null) {
                for (Object o : root) {
                    if (o instanceof ContainerDropHandler.NamedList) {
                        menu.add(createMenu((ContainerDropHandler.NamedList) o));
                    } else {
                        menu.add(new ComponentCreatorMenuItem((ContainerDropHandler.ComponentCreator) o));
                    }
                }
            }
        }

        // The JideMenu customizer fills this submenu when it is opened, so templates are not
        // looked up while the popup is being built.
        JideMenu templateItem = new JideMenu(BundleUtil.i18n("fpmi.ContainerDropHandler.TemplateSubMenu"));
        templateItem.setPopupMenuCustomizer(new TemplateDropTargetMenuInitializer(context, tagType));
        menu.add(templateItem);
        return menu;
    }

    /**
     * Collects template paths registered for a UDT drop target type that is an ancestor of the
     * dropped UDT path; handleDrop uses the count to decide whether to skip the menu and create
     * the template directly.
     */
    private List<String> getMatchingTemplates(DesignerContext context, TagPath dropType) {
        List<String> matches = new ArrayList<>();
        TemplateManager templateManager = ((VisionDesignerImpl) context.getModule("com.garvozo.vision")).getRoot().getTemplateManager();
        Multimap<DataTypeEx, String> templates = templateManager.getDropTargetTemplates();
        for (Map.Entry<DataTypeEx, String> entry : templates.entries()) {
            DataTypeEx tType = entry.getKey();
            if (tType.isUDTType() && context.getTagManager().isAncestorOf(tType.getUDTParentType(), dropType)) {
                matches.add(entry.getValue());
            }
        }
        return matches;
    }

    /**
     * Fills the template submenu on first open; the finished flag stops later openings of the same
     * submenu from adding the items again.
     */
    private class TemplateDropTargetMenuInitializer implements JideMenu.PopupMenuCustomizer {

        DesignerContext context;
        TemplateManager manager;
        DataTypeEx dropType;
        boolean finished = false;

        public TemplateDropTargetMenuInitializer(DesignerContext context, DataTypeEx dropType) {

            this.context = context;
            manager = ((VisionDesignerImpl) context.getModule("com.garvozo.vision")).getRoot().getTemplateManager();
            this.dropType = dropType;
        }

        public void customize(JPopupMenu menu) {

            if(finished) {
                return;
            }

            Multimap<DataTypeEx, String> templates = manager.getDropTargetTemplates();

            // These flags and javaType are set only for scalar drops; for a UDT drop javaType
            // stays null and only UDT targets are compared.
            boolean numeric = false;
            boolean bool = false;
            Class<?> javaType = null;

            if (!dropType.isUDTType()) {
                javaType = dropType.getScalarType().getJavaType();
                numeric = TypeUtilities.isProperNumber(javaType);
                bool = TypeUtilities.isBoolean(javaType);
            }

            ArrayList<TemplateMenuItem> menuItems = new ArrayList<>();
            HashMap<List<String>, TemplateFolder> seen = new HashMap<>();

            for (Map.Entry<DataTypeEx, Collection<String>> entry : templates.asMap().entrySet()) {

                DataTypeEx dropTargetType = entry.getKey();

                // A UDT drop matches a UDT target whose parent type is an ancestor of the dropped
                // parent type. A scalar drop matches when both are numbers, when both are boolean,
                // or when the target's Java type is assignable from the dropped one. A UDT drop
                // never matches a scalar target, and a scalar drop never matches a UDT target.
                boolean match = false;
                if (dropType.isUDTType() && dropTargetType.isUDTType()) {
                    match = context.getTagManager().isAncestorOf(dropTargetType.getUDTParentType(), dropType.getUDTParentType());
                } else if (!dropType.isUDTType() && !dropTargetType.isUDTType()) {

                    Class<?> dropJavaType = dropTargetType.getScalarType().getJavaType();

                    match |= numeric && TypeUtilities.isNumber(dropJavaType);
                    match |= bool && TypeUtilities.isBoolean(dropJavaType);
                    match |= dropJavaType.isAssignableFrom(javaType);
                }

                if (match) {
                    for (String templatePath : entry.getValue()) {

                        // To figure out how to nest a template to the appropriate menu item, we walk the template path from the root
                        TemplateFolder lastSeen = null;
                        List<String> currentLeadingPath = new ArrayList<>();
                        String[] split = templatePath.split("/");

                        // we don't want to traverse the last element, only the leading elements of the path
                        for (int i = 0; i < split.length - 1; i++) {
                            String part = split[i];
                            currentLeadingPath.add(part);
                            TemplateFolder foundFolder = seen.get(currentLeadingPath);
                            if (foundFolder == null) {
                                TemplateFolder newChild = new TemplateFolder(part);
                                if (lastSeen == null) {
                                    menuItems.add(newChild);
                                } else {
                                    lastSeen.addChild(newChild);
                                }
                                // A copy is stored because currentLeadingPath keeps growing;
                                // storing the live list would change the key after insertion and
                                // break later lookups.
                                seen.put(List.copyOf(currentLeadingPath), newChild);
                                foundFolder = newChild;
                            }
                            lastSeen = foundFolder;
                        }

                        // A path with no slash splits into one element, the loop above does
                        // nothing, and the node goes straight into the top level.
                        String lastPart = split[split.length - 1];
                        TemplateNode newChild = new TemplateNode(lastPart);
                        if (lastSeen == null) {
                            menuItems.add(newChild);
                        } else {
                            lastSeen.addChild(newChild);
                        }
                    }
                }
            }

            if (menuItems.isEmpty()) {
                // The placeholder item has no action listener, so clicking it does nothing.
                JMenuItem noMatches = new JMenuItem(BundleUtil.i18n("fpmi.ContainerDropHandler.NoTemplateMatches"));
                noMatches.setFont(noMatches.getFont().deriveFont(Font.ITALIC));
                menu.add(noMatches);
            } else {
                // Folders with more than one child sort before templates and collapsed folders,
                // then everything is ordered alphanumerically by its path part.
                menuItems.sort(TemplateMenuItem.COMPARATOR);
                for (TemplateMenuItem menuItem : menuItems) {
                    // Top-level items start with no collapsed prefix.
                    menu.add(menuItem.toMenuElement(null).getComponent());
                }
            }
            finished = true;
        }
    }

    /**
     * Recursive counterpart of the popup builder: each NamedList becomes a JMenu and nesting
     * follows the option tree to any depth.
     */
    private JMenu createMenu(ContainerDropHandler.NamedList list) {
        JMenu menu = new JMenu(list.getName());
        for (Object o : list.getList()) {
            if (o instanceof ContainerDropHandler.NamedList) {
                menu.add(createMenu((ContainerDropHandler.NamedList) o));
            } else {
                menu.add(new ComponentCreatorMenuItem((ContainerDropHandler.ComponentCreator) o));
            }
        }
        return menu;
    }

    /**
     * Creates one instance of the template for each dropped node, stacks the instances with
     * setMultiDropBounds, and binds each instance's drop-target property to that node's full tag
     * path.
     */
    private class TemplateCreatorMenuItem extends JMenuItem implements ActionListener {

        String templatePath;

        TemplateCreatorMenuItem(String displayName, String templatePath) {
            super(displayName);
            this.templatePath = templatePath;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            // Only a VisionContainer target gets templates; any other component just has the drop
            // state cleared.
            if (currentComponent instanceof VisionContainer) {
                try {
                    VisionDesignerInterface vision = (VisionDesignerInterface) currentContext.getModule("com.garvozo.vision");
                    WindowWorkspace workspace = vision.getWorkspace();
                    ResourcePath templateId = workspace.getRoot().getTemplateManager().getId(templatePath);
                    // An unknown template path is turned into an exception so that it reaches the
                    // same error dialog as other failures below.
                    if (templateId == null) {
                        throw new TemplateNotFoundException(templatePath);
                    } else {
                        Rectangle oldTemplateBounds = null;
                        // Each iteration passes the previous bounds back in, so the second and
                        // later templates are placed below the one before.
                        for (NodeBrowseInfo node : currentNodeList) {
                            TemplateHolder template = DropHandler.addDroppedTemplate(workspace, (VisionContainer) currentComponent, templateId, (DropTargetDropEvent) currentDropEvent);
                            oldTemplateBounds = ContainerDropHandler.setMultiDropBounds(currentContext, currentComponent, currentDropEvent, template, oldTemplateBounds);

                            template.setBounds(oldTemplateBounds);
                            DynamicPropertyDescriptor targetProp = template.getDropTargetProperty();
                            BindingContext bindContext = BindingContext.create(vision.getDesignerContext(), template, targetProp.getName());
                            DirectTagBindingConfig config = new DirectTagBindingConfig(node.getFullPath().toStringFull(), true, 2500, false, null);
                            SimpleBoundTagConfigurator.bind(node, bindContext, config);
                        }
                    }

                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                }
            }
            // This runs after the catch as well, so the stored drop state is cleared whether or
            // not creation succeeded.
            clearDropVars();
        }
    }

    /**
     * Leaf item for a component choice; on click it hands the stored drop state to its
     * ComponentCreator and then clears that state.
     */
    private class ComponentCreatorMenuItem extends JMenuItem implements ActionListener {

        ComponentCreator creator;

        ComponentCreatorMenuItem(ComponentCreator creator) {
            super(creator.getName());
            this.creator = creator;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            creator.handleDrop(currentContext, currentNodeList, currentComponent, currentDropEvent);
            clearDropVars();
        }
    }

    /**
     * Drops the references to the pending drop so a later click cannot act on it; called after
     * each menu action.
     */
    private void clearDropVars() {

        currentContext = null;
        currentComponent = null;
        currentDropEvent = null;
        currentNodeList = null;
    }

    /**
     * Example: "Control/Spinner" makes resolve find or create the "Control" list, and a creator
     * named "Spinner" is appended to it.
     */
    private void addOption(List<Object> list, String name, Class<?> beanClass) {

        resolve(list, name).add(new ComponentCreator(last(name), beanClass));
    }

    /**
     * Example: "Display/Tank" gives "Tank"; "Table" has no slash and is returned unchanged.
     */
    private String last(String name) {

        int last = name.lastIndexOf("/");
        if (last == -1) {
            return name;
        }

        return name.substring(last + 1);
    }

    /**
     * Walks every token except the last and descends one NamedList per token. For "A/B/C", total
     * is 3: i goes 0 and 1 (both below 2) for A and B, then stops at 2, so C is left for the
     * caller.
     */
    private List<Object> resolve(List<Object> root, String name) {

        StringTokenizer tok = new StringTokenizer(name, "/");
        int total = tok.countTokens();
        int i = 0;
        while (tok.hasMoreTokens() && i++ < total - 1) {
            String s = tok.nextToken();
            root = find(root, s);
        }

        return root;
    }

    /**
     * Returns the child list of the first NamedList with this exact name, or appends a new empty
     * one, so items that share a prefix share one submenu.
     */
    private List<Object> find(List<Object> list, String name) {

        for (Object o : list) {
            if (o instanceof ContainerDropHandler.NamedList && ((ContainerDropHandler.NamedList) o).getName().equals(name)) {
                return ((ContainerDropHandler.NamedList) o).getList();
            }
        }

        ContainerDropHandler.NamedList l = new ContainerDropHandler.NamedList(name, new ArrayList<Object>());
        list.add(l);

        return l.getList();
    }

    /**
     * Returns false for a null or empty node list, a folder, or nodes of differing types, each
     * after any message. It throws for a property type it cannot map. Otherwise it returns true
     * once the menu is shown or a template is created directly.
     */
    public boolean handleDrop(DesignerContext context, List<NodeBrowseInfo> nodes, JComponent bean, DropTargetDropEvent dropEvent) {

        if (nodes == null || nodes.isEmpty()) {
            return false;
        }

        DataTypeEx dataTypeEx = null;
        TagPath udtParent = null;
        NodeBrowseInfo oldTag = null;
        for (NodeBrowseInfo node : nodes) {
            TagPath path = node.getFullPath();
            final TagObjectType tagType = node.getObjectType();
            // Reset for each node, so after the loop udtParent reflects the last node; every node
            // must have the same type string, so that is enough for the checks below.
            udtParent = null;

            if (TagObjectType.Folder == tagType) {
                ErrorUtil.showError(BundleUtil.i18n("fpmi.TagDragAndDrop.Exceptions.InvalidFolderDrop",
                        BundleUtil.i18n("fpmi.Objects.Container")));
                return false;
            }

            DataTypeEx type;
            // With no property or the Value property, the type comes from the node itself. A UDT
            // keeps its parent type path, and a non-array numeric scalar is collapsed to Float4 or
            // Int4 so it matches the keys of dropOptionMap.
            if (path.getProperty() == null || WellKnownTagProps.Value.equals(path.getProperty())) {
                type = new DataTypeEx(node);
                if (type.isUDTType()) {
                    udtParent = TagPathParser.parseSafe(node.getFullPath().getSource(), node.getSubTypeId());
                } else if (!type.getScalarType().isArray()) {
                    if (type.getScalarType().isFloatingPoint()) {
                        type.setScalarType(DataType.Float4);
                    } else if (type.getScalarType().isNumeric()) {
                        type.setScalarType(DataType.Int4);
                    }
                }
            } else {
                // When a specific property is dropped, the type comes from that property's Java
                // class; DataQuality is treated as a String, and any unlisted class throws.
                final Class<?> jType = path.getProperty().getType();

                if (TypeUtilities.isFractional(jType)) {
                    type = new DataTypeEx(DataType.Float4);
                } else if (TypeUtilities.isProperNumber(jType)) {
                    type = new DataTypeEx(DataType.Int4);
                } else if (jType == Boolean.class || jType == boolean.class) {
                    type = new DataTypeEx(DataType.Boolean);
                } else if (jType == String.class || jType == DataQuality.class) {
                    type = new DataTypeEx(DataType.String);
                } else if (jType == Date.class) {
                    type = new DataTypeEx(DataType.DateTime);
                } else {
                    throw new RuntimeException("Unknown property type: " + jType);
                }
            }

            // The first node sets the reference type; each later node is compared by string form,
            // and the message names the previous node and the one that differs.
            if (dataTypeEx != null) {
                if (!type.toString().equals(dataTypeEx.toString())) {
                    ErrorUtil.showError("You can only add multiple tags of the same data type. "
                            + oldTag.getName() + " is of data type " + oldTag.getDataType() + ", "
                            + "and " + node.getName() + " is of data type " + node.getDataType() + ".");
                    return false;
                }
            } else {
                dataTypeEx = type;
            }
            oldTag = node;
        }

        // The drop state is stored before any menu is shown, because both the direct template path
        // below and the later menu clicks read these fields.
        currentContext = context;
        if (currentNodeList != null) {
            currentNodeList.clear();
        }
        currentNodeList = nodes;
        currentComponent = bean;
        currentDropEvent = dropEvent;

        // The UDT parent is set on the type before the menu is built because the template submenu
        // matches UDTs through getUDTParentType. With exactly one matching template, the menu is
        // skipped and the template item is run at once.
        if (udtParent != null) {
            List<String> matchingTemplates = getMatchingTemplates(context, udtParent);
            dataTypeEx.setUDTParentType(udtParent);
            if (matchingTemplates.size() == 1) {
                String templatePath = matchingTemplates.get(0);
                TemplateCreatorMenuItem creator = new TemplateCreatorMenuItem(templatePath, templatePath);
                creator.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
                return true;
            }
        }

        // The popup appears at the drop location, in the coordinates of the drop target's
        // component.
        JPopupMenu menu = createMenu(context, dataTypeEx);
        menu.show(dropEvent.getDropTargetContext().getComponent(),
                dropEvent.getLocation().x, dropEvent.getLocation().y);

        return true;
    }

    /**
     * Submenu node in the option tree: a label plus an ordered list of NamedList or
     * ComponentCreator children.
     */
    protected static class NamedList {

        List<Object> list;
        String name;

        public NamedList(String name, List<Object> list) {
            this.name = name;
            this.list = list;
        }

        public List<Object> getList() {
            return list;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Leaf of the option tree, pairing a menu label with the component class to instantiate.
     */
    protected static class ComponentCreator {

        String name;
        Class<?> componentClass;

        public String getName() {
            return name;
        }

        public ComponentCreator(String name, Class<?> componentClass) {
            this.name = name;
            this.componentClass = componentClass;
        }

        /**
         * For each node it creates the bean, places it, adds it to the selected window, then
         * passes that single node to the tagDropHandler from the bean's descriptor so the new
         * component binds itself. A missing BeanInfo or an exception returns false and stops the
         * loop; components already added stay.
         */
        public boolean handleDrop(DesignerContext context, List<NodeBrowseInfo> nodes, JComponent droppedOn, DropTargetDropEvent dropEvent) {

            Rectangle lastComponentBounds = null;
            VisionDesignerInterface vision = (VisionDesignerInterface) context.getModule("com.garvozo.vision");
            DesignableContainer window = vision.getWorkspace().getSelectedContainer();

            for (NodeBrowseInfo node : nodes) {
                try {
                    JComponent newComp = JavaBeanPaletteItem.createJavaBean(componentClass);
                    // The result is fed back in on the next iteration, so each new component is
                    // placed below the previous one.
                    lastComponentBounds = setMultiDropBounds(context, droppedOn, dropEvent, newComp, lastComponentBounds);
                    vision.getWorkspace().getItemDelegate(window).addObject(droppedOn, newComp, lastComponentBounds);
                    BeanInfo bi = BeanInfoFactory.getBeanInfo(newComp.getClass());
                    if (bi != null) {
                        TagDropHandler handler = (TagDropHandler) bi.getBeanDescriptor().getValue("tagDropHandler");
                        if (handler != null) {
                            handler.handleDrop(context, Arrays.asList(node), newComp, dropEvent);
                        }
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    ErrorUtil.showError(e);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Computes the bounds for a dropped component, stacking it below the previously dropped one and keeping it
     * within the selected window.
     */
    public static Rectangle setMultiDropBounds(DesignerContext context, JComponent droppedOn, DropTargetDropEvent dropEvent, JComponent newComp, Rectangle lastComponentBounds) {

        // Returns null when no container is selected in the workspace.
        VisionDesignerInterface vision = (VisionDesignerInterface) context.getModule("com.garvozo.vision");
        DesignableContainer window = vision.getWorkspace().getSelectedContainer();
        if (window != null) {
            int windowHeight = ((JComponent) window).getHeight();
            Rectangle newBounds;
            if (lastComponentBounds != null) {
                newBounds = new Rectangle(lastComponentBounds);
                Dimension preferredSize = newComp.getPreferredSize();
                // Example: previous bounds y=100, height=20, new preferred height 30: y becomes
                // 100 + 10 + 15 + 5 = 130.
                newBounds.y += ((lastComponentBounds.height / 2) + (preferredSize.height / 2) + 5);

                // If the new item's midpoint would pass the window's height, the previous bounds
                // are reused, so further items land on the last position that fit.
                if (((preferredSize.height / 2) + newBounds.y) > windowHeight) {
                    newBounds = lastComponentBounds;
                }

            } else {
                // For the first item, the drop point is converted from zoomed view coordinates and
                // then into the coordinates of the component dropped on.
                Point pt = vision.getWorkspace().getSelectedDesignPanel().unzoom(dropEvent.getLocation());
                pt = SwingUtilities.convertPoint(dropEvent.getDropTargetContext().getComponent(), pt, droppedOn);

                // If the item's midpoint would fall below the window, y is set so the bottom edge
                // meets the window's height.
                if (((newComp.getPreferredSize().height / 2) + pt.y) > windowHeight) {
                    pt.y = windowHeight - newComp.getPreferredSize().height;
                }

                newBounds = new Rectangle(pt);
            }

            int windowWidth = ((JComponent) window).getWidth();
            // The same midpoint test applies horizontally: the item is shifted so its right edge
            // meets the window's width.
            if (((newComp.getPreferredSize().width / 2) + newBounds.x) > windowWidth) {
                newBounds.x = windowWidth - newComp.getPreferredSize().width;
            }

            // The size always comes from the preferred size; only the location depends on the drop
            // point or the previous bounds.
            newBounds.setSize(newComp.getPreferredSize());
            return newBounds;
        }
        return null;
    }

    private interface TemplateMenuItem {

        /**
         * isFolder is reversed so true sorts first, then ties are ordered by
         * Comparators.alphaNumeric on the path part.
         */
        Comparator<TemplateMenuItem> COMPARATOR = Comparator.comparing(TemplateMenuItem::isFolder).reversed().thenComparing(Comparators.alphaNumeric(TemplateMenuItem::getPathPart, false));

        String getPathPart();

        @Nullable
        TemplateMenuItem getParent();

        void setParent(TemplateMenuItem parent);

        boolean isFolder();

        /**
         * omittedParentPath carries folder names collapsed into this item's label, joined with
         * "/"; null means no prefix.
         */
        MenuElement toMenuElement(@Nullable String omittedParentPath);
    }

    /**
     * Inner rather than static because it creates TemplateCreatorMenuItem, which needs the
     * enclosing handler's drop state.
     */
    private class TemplateNode implements TemplateMenuItem {

        private final String templateName;
        private TemplateMenuItem parent;

        private TemplateNode(String templateName) {
            this.templateName = templateName;
        }

        @Override
        public String getPathPart() {
            return templateName;
        }

        @Override
        public @Nullable TemplateMenuItem getParent() {
            return parent;
        }

        @Override
        public void setParent(TemplateMenuItem parent) {
            this.parent = parent;
        }

        @Override
        public boolean isFolder() {
            return false;
        }

        @Override
        public JMenuItem toMenuElement(String omittedParentPath) {
            // Example: a chain A -> B -> T where each folder has one child yields
            // T.toMenuElement("A/B") and the label "A/B/T".
            String displayName;
            if (omittedParentPath != null) {
                displayName = omittedParentPath + "/" + templateName;
            } else {
                displayName = templateName;
            }
            // The real template path is rebuilt from the parent chain rather than the label,
            // because inside a multi-child submenu the label is only the last part. For T under B
            // under A, the parts collected are [T, B, A] and are joined in reverse as "A/B/T".
            ArrayList<String> pathParts = new ArrayList<>();
            pathParts.add(templateName);
            TemplateMenuItem parentNode = getParent();
            while (parentNode != null) {
                pathParts.add(parentNode.getPathPart());
                parentNode = parentNode.getParent();
            }
            StringJoiner templatePath = new StringJoiner("/");
            for (int i = pathParts.size() - 1; i >= 0; i--) {
                templatePath.add(pathParts.get(i));
            }
            return new TemplateCreatorMenuItem(displayName, templatePath.toString());
        }
    }

    /**
     * Folder made only for a leading part of some template path, so it always has at least one
     * child once the tree is built.
     */
    private static class TemplateFolder implements TemplateMenuItem {
        private final List<TemplateMenuItem> children = new ArrayList<>();
        private final String path;
        private TemplateMenuItem parent;

        TemplateFolder(String path) {
            this.path = path;
        }

        public String getPathPart() {
            return path;
        }

        public void addChild(TemplateMenuItem child) {
            children.add(child);
            child.setParent(this);
        }

        public @Nullable TemplateMenuItem getParent() {
            return parent;
        }

        public void setParent(TemplateMenuItem parent) {
            this.parent = parent;
        }

        // a folder with a single child is collapsed into that child, so it doesn't sort as a folder
        @Override
        public boolean isFolder() {
            return children.size() > 1;
        }

        /**
         * Example: ("A", "B") gives "A/B"; (null, "B") gives "B".
         */
        private static String safeParentPath(@Nullable String parentPath, String path) {
            if (parentPath != null) {
                return parentPath + "/" + path;
            } else {
                return path;
            }
        }

        @Override
        public MenuElement toMenuElement(String omittedParentPath) {
            // A folder with one child is not shown as a submenu; its name is passed down and
            // prefixed to the child's label.
            if (children.size() == 1) {
                TemplateMenuItem lonelyChild = children.get(0);
                return lonelyChild.toMenuElement(safeParentPath(omittedParentPath, path));
            } else {
                // A multi-child folder's label includes any collapsed prefix, and its children
                // start again with no prefix.
                JMenu menu = new JMenu(safeParentPath(omittedParentPath, path));
                children.sort(TemplateMenuItem.COMPARATOR);
                for (TemplateMenuItem child : children) {
                    menu.add(child.toMenuElement(null).getComponent());
                }
                return menu;
            }
        }
    }
}
