package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.designer.model.CustomizerMenu;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * A popup menu for components. The menu shows any custom actions
 * passed in, then the rename action if one was passed in. Then it shows
 * cut, copy, paste, delete, the grouping, lock, layout and position actions,
 * the property customizers, and the events, security, translations and
 * quality diagnostics actions.
 */
public class ComponentPopup extends JPopupMenu {

    private JMenu customizerMenu;

    /**
     * Creates the menu
     *
     * @param context  access to menu items
     */
    public ComponentPopup(VisionDesignerInterface context) {
        // Passing null skips the custom-actions block, so the menu starts with cut, copy, paste
        // and delete.
        this(context, null);
    }

    /**
     * Builds the menu, putting the given custom actions first.
     *
     * @param context  access to menu items
     * @param customActions a list of actions to put in the menu
     */
    public ComponentPopup(VisionDesignerInterface context, final List<Action> customActions) {
        super();
        setName("Designer-Component-Popup");

        WindowWorkspace.Handler wHandler = context.getWorkspace().handler;

        Action renameAction = null;
        if (customActions != null && !customActions.isEmpty()) {
            for (Action a : customActions) {
                // The rename action is recognized only by its localized display name, so if the
                // bundle text and the action's Name differ it is added among the custom actions
                // instead of after the separator.
                if (BundleUtil.i18n("Actions.Rename.Name").equals(a.getValue("Name")))
                    renameAction = a;
                else
                    add(a);
            }
            // The count is taken after the loop, so a list holding only the rename action adds no
            // separator before it.
            if (getComponentCount() > 0)
                addSeparator();
        }

        // If several actions match the rename name, only the last one is shown and the earlier
        // ones are dropped.
        if (renameAction != null) {
            add(renameAction);
        }

        add(context.getDesignerContext().getCutAction());
        add(context.getDesignerContext().getCopyAction());
        add(context.getDesignerContext().getPasteAction());
        add(context.getDesignerContext().getDeleteAction());
        addSeparator();
        add(wHandler.makeGroup);
        add(wHandler.unGroup);
        add(wHandler.convertToContainer);
        add(wHandler.lock);
        add(wHandler.layout);
        add(wHandler.position);
        addSeparator();

        // A new customizer menu is built per popup, bound to the workspace's current property
        // table panel.
        customizerMenu = new CustomizerMenu(context.getWorkspace().getPropertyTablePanel());
        add(customizerMenu);
        add(wHandler.events);
        add(wHandler.security);
        add(wHandler.translations);
        add(wHandler.qualityDiagnostics);
    }
}
