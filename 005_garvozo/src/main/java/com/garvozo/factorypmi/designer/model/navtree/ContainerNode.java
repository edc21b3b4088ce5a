/*
 * Extends the component node for containers, giving it one child node per contained Swing
 * component. A child becomes a nested ContainerNode when it is a VisionContainer and a plain
 * ComponentNode otherwise. Children are sorted with BasicContainers first, then by name. The node
 * listens for components being added to or removed from its container and rebuilds its children.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.BadgeFetcher;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

public class ContainerNode extends ComponentNode implements ContainerListener
{
	static Badge GROUPED = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.GROUPED);	
	
	public ContainerNode(JComponent container)
    {
        super(container);
        // Registered alongside the property listener from the super constructor; uninstall removes
        // both.
        container.addContainerListener(this);
    }
    
	@Override
	protected LoggerEx newLogger() {
		return VisionModule.getLogger("project-browser.container-node");
	}

	
	public void uninstall() {
		super.uninstall();
		component.removeContainerListener(this);
	}
	
	public void addBadges( BadgeTreeCellRenderer renderer, boolean selected) {
		super.addBadges(renderer, selected);
		// A group is marked only when the component is a BasicContainer with isGroup set.
		if(  (component instanceof BasicContainer) && (((BasicContainer)component).isGroup()) )
			renderer.addBadge(GROUPED, selected);		
	}
	
    @Override
    protected List<AbstractNavTreeNode> loadChildren()
    {
        List<AbstractNavTreeNode> list = new ArrayList<AbstractNavTreeNode>();
        
        for (int i = 0; i < component.getComponentCount(); i++)
        {
            // Every child of the container must be a JComponent, or this cast fails.
            JComponent c = (JComponent) component.getComponent(i);
            if (isContainer(c))
                list.add(new ContainerNode(c));
            else
                list.add(new ComponentNode(c));
        }
        
        Collections.sort(list, SORT_ALPHABETICAL);
        return list;
    }
    
    
    
    /**
     * Every node compared must be a ComponentNode, since the comparator casts both to reach their
     * components. BasicContainers sort before everything else, and ties are broken by alphanumeric
     * name order. For example, a container "Group" plus labels "Label10" and "Label2" sort as
     * Group, Label2, Label10. A VisionContainer that is not a BasicContainer sorts among the plain
     * components.
     */
    public static final Comparator<AbstractNavTreeNode> SORT_ALPHABETICAL = new Comparator<AbstractNavTreeNode>()
    {
        AlphanumComparator strComp = new AlphanumComparator();
        
        public int compare(AbstractNavTreeNode o1, AbstractNavTreeNode o2)
        {
            JComponent c1 = ((ComponentNode)o1).component;
            JComponent c2 = ((ComponentNode)o2).component;
            
            if (isTrueContainer(c1) == isTrueContainer(c2))
                return strComp.compare(o1.getName(), o2.getName());
            else
                return isTrueContainer(c1) ? -1 : 1;
        }
    };
    
    private static boolean isTrueContainer(JComponent c)
    {
        return (c instanceof BasicContainer);
    }
    
    private static boolean isContainer(JComponent c)
    {
        return (c instanceof VisionContainer);
    }
    

    public void componentAdded(ContainerEvent e)
    {
        // Any added or removed child rebuilds this node's children so the tree keeps matching the
        // container.
        recreate(false);
    }


    public void componentRemoved(ContainerEvent e)
    {
        recreate(false);
    }
}
