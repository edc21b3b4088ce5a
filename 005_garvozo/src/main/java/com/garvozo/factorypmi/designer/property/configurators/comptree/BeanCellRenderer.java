/*
 * Renders each node of the component/property tree as a panel with an icon, a text label and small
 * badge icons. Component nodes get their class's bean icon. They then get one badge for each kind
 * of binding adapter that targets them inside their enclosing binding root, plus badges for styles
 * and security settings. Property nodes show folder icons when they are folders and a vector
 * "tree-node" icon otherwise. Any other node shows folder icons if it allows children, or no icon.
 * The superclass call runs first, then the icon, badges and text are set on this same renderer,
 * which is returned for every cell.
 */
package com.garvozo.factorypmi.designer.property.configurators.comptree;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.BadgeFetcher;
import com.garvozo.ignition.client.util.gui.tree.BasicRenderer;
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.vision.api.client.binding.StyleProvider;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public class BeanCellRenderer extends PanelBasedTreeCellRenderer {
    /**
     * Badge images and tooltips are looked up once, when the class loads, and shared by every
     * renderer instance.
     */
    private static Badge dbBindingBadge = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.DB_BINDING);
    private static Badge propertyBindingBadge = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.PROP_BINDING);
    private static Badge tagBindingBadge = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.TAG_BINDING);
    private static Badge otherBindingBadge = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.OTHER_BINDING);
    private static Badge stylesBadge = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.STYLES);
    private static Badge securityBadge = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.SECURITY);

    /**
     * Folder icons are loaded from resources beside BasicRenderer; the expanded flag chooses
     * opened over closed.
     */
    private static Icon closed = new ImageIcon(BasicRenderer.class.getResource("folder_closed.png"));
    private static Icon opened = new ImageIcon(BasicRenderer.class.getResource("folder.png"));
    /**
     * Used only to reach the designer root's window cache when checking window permissions.
     */
    private VisionDesignerImpl fpmi;

    public BeanCellRenderer(VisionDesignerImpl fpmi) {
        this.fpmi = fpmi;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        TreeNode treeNode = (TreeNode) value;

        String displayName = value.toString();

        if (value instanceof ComponentPropertyTreeModel.ComponentNode) {
            JComponent component = ((ComponentPropertyTreeModel.ComponentNode) value).getComponent();
            Icon icon = BeanInfoFactory.getIcon(component.getClass());
            setIcon(icon);
            addBindingIcons(component, sel);

            if (isSecurityConfiguredForComponent(component)) {
                addIcon(securityBadge.getIcon(sel), securityBadge.getTooltip());
            }
        } else if (value instanceof ComponentPropertyTreeModel.PropertyTreeNode) {
            ComponentPropertyTreeModel.PropertyTreeNode ptn = (ComponentPropertyTreeModel.PropertyTreeNode) value;
            if (ptn.isFolder()) {
                setIcon(expanded ? opened : closed);
            } else {
                setIcon(VectorIcons.get("tree-node"));
            }
        } else {
            if (treeNode.getAllowsChildren()) {
                setIcon(expanded ? opened : closed);
            } else {
                setIcon(null);
            }
        }

        setText(displayName);

        return this;
    }

    /**
     * The window check comes first, so a window is judged only by its cached permissions, which
     * must exist and hold at least one restriction. Any other JComponent counts as secured when
     * either the "v.sec" or the "v.per" client property is set.
     */
    private boolean isSecurityConfiguredForComponent(Component bean) {
        if (bean instanceof FPMIWindow) {
            WindowInfo wi = wi((FPMIWindow) bean);
            return wi.getPermissions() != null && wi.getPermissions().getRestrictions().length > 0;
        } else if (bean instanceof JComponent) {
            JComponent component = (JComponent) bean;
            return component.getClientProperty("v.sec") != null || component.getClientProperty("v.per") != null;
        } else {
            return false;
        }
    }

    /**
     * Looks up the window's info in the designer's window cache, keyed by the window's resource
     * path.
     */
    private WindowInfo wi(FPMIWindow window) {
        return fpmi.getRoot().getWindowCache().getWindowInfo(window.getResourcePath());
    }

    private void addBindingIcons(Component bean, boolean selected) {
        // Without an enclosing BindingRoot, no binding or styles badges are added at all.
        BindingRoot window = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);

        if (window != null) {
            Adapter[] adapters = window.getInteractionController().getAllAdaptersForTarget(bean);
            // Only whether a count is non-zero matters. For example, two DB adapters and one TAG
            // adapter give sql=2 and tag=1, and each of those two badges is added exactly once.
            int sql = 0, local = 0, tag = 0, other = 0;

            for (Adapter adapter : adapters) {
                if (adapter instanceof PropertyAdapter) {
                    PropertyAdapter.PAType paType = ((PropertyAdapter) adapter).getReferenceType();
                    switch (paType) {
                    case DB:
                        sql++;
                        break;
                    case PROPERTY:
                        local++;
                        break;
                    case TAG:
                        tag++;
                        break;
                    // Adapters that are not PropertyAdapter are counted nowhere and add no badge;
                    // other reference types count toward the other-binding badge.
                    default:
                        other++;
                        break;
                    }
                }
            }

            if (sql > 0) {
                addIcon(dbBindingBadge.getIcon(selected), dbBindingBadge.getTooltip());
            }
            if (local > 0) {
                addIcon(propertyBindingBadge.getIcon(selected), propertyBindingBadge.getTooltip());
            }
            if (tag > 0) {
                addIcon(tagBindingBadge.getIcon(selected), tagBindingBadge.getTooltip());
            }
            // This badge covers property adapters whose reference type is none of the above.
            if (other > 0) {
                addIcon(otherBindingBadge.getIcon(selected), otherBindingBadge.getTooltip());
            }

            // The styles badge needs a StyleProvider whose styles dataset is non-null and has at
            // least one row.
            if (bean instanceof StyleProvider && ((StyleProvider) bean).getStyles() != null && ((StyleProvider) bean).getStyles().getRowCount() > 0) {
                addIcon(stylesBadge.getIcon(selected), stylesBadge.getTooltip());
            }
        }
    }
}
