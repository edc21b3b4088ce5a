/*
 * A context menu for palette groups with new, rename, delete, import and export entries. One
 * instance is shared by all panes; setGroup must be called before showing it so that the actions
 * work on that group and rename, delete and export are enabled only for mutable groups. These
 * three actions also check mutability again before acting. A new group is saved as a project
 * resource first and is added to the palette only if that succeeds.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.palette.model.CustomPaletteItemGroup;
import com.garvozo.factorypmi.designer.palette.model.PaletteImpl;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.import_export.ExportWizard;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;

public class PaletteItemGroupPopupMenu extends JPopupMenu {
    PaletteImpl palette;
    VisionDesignerImpl fpmi;

    AbstractAction newAction;
    AbstractAction renameAction;
    AbstractAction deleteAction;
    AbstractAction importAction;
    AbstractAction exportAction;

    PaletteItemGroup group;
    
    /**
     * Shows CustomPaletteItemGroup values with the palette icon and their name; other values keep
     * the default rendering.
     */
    ListCellRenderer exportRenderer = new DefaultListCellRenderer() {
        Icon icon = IconUtil.getIcon("palette");

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof CustomPaletteItemGroup) {
                CustomPaletteItemGroup p = (CustomPaletteItemGroup) value;
                setIcon(icon);
                setText(p.getName());
            }

            return this;
        }
    };


    public PaletteItemGroupPopupMenu(VisionDesignerImpl fpmi) {
        this.fpmi = fpmi;
        this.palette = fpmi.getPalette();

        newAction = new AbstractAction("New Custom Palette", IconUtil.getIcon("palette_new")) {
            public void actionPerformed(ActionEvent e) {
                doNew();
            }
        };
        renameAction = new AbstractAction("Rename", IconUtil.getIcon("palette_edit")) {
            public void actionPerformed(ActionEvent e) {
                doRename();
            }
        };
        deleteAction = new AbstractAction("Delete", IconUtil.getIcon("palette_delete")) {
            public void actionPerformed(ActionEvent e) {
                doDelete();
            }
        };
        importAction = new BaseAction("Actions.ImportResource", IconUtil.getIcon("import1")) {
            public void actionPerformed(ActionEvent e) {
                doImport();
            }
        };
        exportAction = new BaseAction("Actions.ExportResource", IconUtil.getIcon("export1")) {
            public void actionPerformed(ActionEvent e) {
                doExport();
            }
        };

        add(new JMenuItem(newAction));
        add(new JMenuItem(renameAction));
        add(new JMenuItem(deleteAction));
        addSeparator();
        add(new JMenuItem(importAction));
        add(new JMenuItem(exportAction));
    }

    void doExport() {
        if (group.isMutable()) {
            // Casts the group to CustomPaletteItemGroup, relying on mutable groups being of that
            // type, and exports just its resource path.
            List<ResourcePath> ids = Collections.singletonList(((CustomPaletteItemGroup)group).getResourcePath());
            fpmi.getDesignerContext().exportResources(ids);
        }
    }

    void doImport() {
        ExportWizard.runImport(fpmi.getDesignerContext(), palette.getImportExportHandler());
    }

    void doNew() {
        // The name is passed through sanitizeName before it is used for the resource path.
        CustomPaletteItemGroup newGroup = new CustomPaletteItemGroup("Custom Palette");
        palette.sanitizeName(newGroup);

        DesignerContext context = fpmi.getDesignerContext();
        try {
            ProjectResource resource = ProjectResource.newBuilder()
                .setProjectName(context.getProject().getName())
                .setResourcePath(PaletteImpl.PALETTE_RESOURCE_TYPE.subPath(newGroup.getName()))
                .setApplicationScope(2)
                .putData(fpmi.serializeProjectResource(newGroup))
                .build();
            context.getProject().createResource(resource);

            ResourcePath path = resource.getResourcePath();
            newGroup.setResourcePath(path);

            // The created resource's path name is used as the group name if it differs, so the
            // group and its resource stay matched.
            if (!newGroup.getName().equals(path.getName())) {
                newGroup.setName(path.getName());
            }

            palette.addGroup(newGroup);
        } catch (Exception ex) {
            // Any failure is shown in an error dialog, and the group is then not added to the
            // palette.
            ErrorUtil.showError("Error obtaining new resource lock.", ex);
        }
    }

    void doRename() {
        if (group.isMutable()) {
            String newName = ErrorUtil.showInput("New palette name:", group.getName());
            // A cancelled dialog (null), an empty name or an unchanged name does nothing; an
            // existing name gives a warning instead of renaming.
            if (newName != null && newName.length() > 0 && !newName.equals(group.getName())) {
                if (palette.getGroup(newName) != null) {
                    ErrorUtil.showWarning("Palette \"" + newName + "\" already exists.");
                } else {
                    palette.rename(group, newName);
                }
            }
        }
    }

    void doDelete() {
        if (group.isMutable()) {
            // Boolean.TRUE.equals treats a null answer like a refusal.
            if (Boolean.TRUE.equals(ErrorUtil.showConfirm("Are you sure you want to delete palette '" + group.getName() + "'?", "Confirm Delete"))) {
                palette.removeGroup(group);
            }
        }
    }

    /**
     * Must be called before the menu is shown, since each action reads the group field.
     */
    public void setGroup(PaletteItemGroup group) {
        renameAction.setEnabled(group.isMutable());
        deleteAction.setEnabled(group.isMutable());
        exportAction.setEnabled(group.isMutable());
        this.group = group;
    }

    public AbstractAction getImportAction() {
        return importAction;
    }

    public AbstractAction getNewAction() {
        return newAction;
    }
}
