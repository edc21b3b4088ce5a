/*
 * Shows one Swing component of a designed window as a node in the designer's navigation tree,
 * labelled with the component's name and its bean icon. The node listens to property changes on
 * its component: a rename updates the node and reselects it, and changes to the properties in
 * PROPS trigger a refresh. Badges are worked out from the binding adapters that the nearest
 * BindingRoot holds for the component, plus its styles, scripts and security settings. One context
 * popup is shared by all nodes and rebuilt when the designer context changes. uninstall must be
 * called when a node is dropped so the component stops holding it as a listener.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.designer.workspace.ComponentPopup;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.BadgeFetcher;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.garvozo.vision.api.client.components.model.CustomFunction;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class ComponentNode extends AbstractNavTreeNode implements PropertyChangeListener {
	
	static Badge DB_BINDING = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.DB_BINDING);
	static Badge PROP_BINDING = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.PROP_BINDING);
	static Badge TAG_BINDING = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.TAG_BINDING);
	static Badge OTHER_BINDING = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.OTHER_BINDING);
	static Badge STYLES = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.STYLES);	
	static Badge SCRIPT = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.SCRIPT);	
	static Badge SECURITY = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.SECURITY);	
	
	protected JComponent component;
	/**
	 * Shared by every ComponentNode; together with __popupContext it caches one popup per designer
	 * context.
	 */
	private static JPopupMenu popup;
	private static VisionDesignerInterface __popupContext;
	/**
	 * Property names whose changes can alter this node's label or badges; "name" is handled
	 * separately in propertyChange before this set is consulted.
	 */
	private static Set<String> PROPS = new HashSet<String>(
			Arrays.asList("name", "actionConfiguration", "scriptConfiguration", "securitySettings", "styleDataSet", "group"));
	
	public ComponentNode(JComponent component) {
		super();
		this.component = component;

        BeanInfo beanInfo = BeanInfoFactory.getBeanInfo(component.getClass());
        Image img = beanInfo.getIcon(BeanInfo.ICON_COLOR_16x16);
        if (img != null) {
            setIcon(new ImageIcon(img));
        }
		this.setName(component.getName());
		this.setText(component.getName());
		// The node stays registered on the component until uninstall removes it.
		component.addPropertyChangeListener(this);
	}

	@Override
	protected LoggerEx newLogger() {
		return VisionModule.getLogger("project-browser.component-node");
	}

	
	/**
	 * Adds at most one badge per binding kind, however many adapters of that kind exist. For
	 * example, two DB adapters and one TAG adapter give the DB and TAG badges only. Adapters that
	 * are not PropertyAdapters are not counted here. Binding and style badges need a BindingRoot
	 * ancestor, but the script badge is checked either way.
	 */
	static void addBadges(JComponent bean, BadgeTreeCellRenderer renderer, boolean selected) {
		BindingRoot root = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class,bean);
		if( root != null) {
			Adapter adapters[] = root.getInteractionController().getAllAdaptersForTarget(bean);
			int sql = 0;
			int local = 0;
			int tag = 0;
			int other = 0;
			
			for(Adapter a: adapters) {
				if( a instanceof PropertyAdapter) {
					PropertyAdapter.PAType paType = ((PropertyAdapter)a).getReferenceType();
					switch(paType) {
					case DB:
						sql ++;
						break;
					case PROPERTY:
						local++;
						break;
					case TAG:
						tag++;
						break;
					default: 
						other++;
						break;
					}
				} 
			}
			if( sql > 0 )
				renderer.addBadge(DB_BINDING,selected);
			if( local > 0 )
				renderer.addBadge(PROP_BINDING,selected);
			if( tag > 0 )
				renderer.addBadge(TAG_BINDING,selected);
			if( other > 0 )
				renderer.addBadge(OTHER_BINDING,selected);
			
			if( bean instanceof StyleProvider ) {
				// A styles dataset that is null or has zero rows adds no badge.
				if( ((StyleProvider)bean).getStyles()!=null && ((StyleProvider)bean).getStyles().getRowCount() > 0)
				    renderer.addBadge(STYLES,selected);
			}
		}
		
		if (hasScript(bean)) {
			renderer.addBadge(SCRIPT, selected);
		}		
	}
	
	/**
	 * Stops at the first source found: custom functions, then any ActionAdapter, then any enabled
	 * extension function.
	 */
	private static boolean hasScript(JComponent bean) {
		// first, check if there are any custom functions
		if (CustomFunction.hasCustomFunctions(bean)) {
			return true;
		}
		// next, check for registered actions
		if (isActionRegisteredForComponent(bean)) {
			return true;
		}

        if (isExtensionFunctionDefined(bean)) {
            return true;
        }
		
		return false;
	}
	
	
	@Override
	public void onSelected()
	{
		final DesignPanel iLayer =  (DesignPanel)SwingUtilities.getAncestorOfClass(DesignPanel.class, component);
		
		// Focus is requested only when the interaction layer lacks it. The request is delayed by
		// 150 so it runs after the tree has handled the selection.
		if( iLayer != null && !iLayer.getInteractionLayer().isFocusOwner() )
		{
			EDTUtil.invokeLater(new Runnable() {
				public void run()
				{
					iLayer.getInteractionLayer().requestFocusInWindow();
				}
			}, 150);
		}
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void onEdit(String newTextValue) {
		// Renaming the component fires its "name" property change, which propertyChange uses to
		// update and reselect this node.
		component.setName(newTextValue);
	}


	@Override
	public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
		addBadges(getComponent(),renderer,selected);
		if (isSecurityConfiguredForComponent()) {
			renderer.addBadge(SECURITY, selected);
		}
	}

	
	/**
	 * Walks up the parents until it reaches an AbstractTopLevelContainerNode, so this node must
	 * sit somewhere under one.
	 */
	protected VisionDesignerInterface getFactoryPMI() {
		AbstractNavTreeNode parent = this.getParent();
		while( !(parent instanceof AbstractTopLevelContainerNode ))
			parent = parent.getParent();
		
		return (VisionDesignerInterface)((AbstractTopLevelContainerNode)parent).getVision();
	}

	public JComponent getComponent() {
		return component;
	}

	private JPopupMenu getPopupMenu() {
		VisionDesignerInterface fpmi = getFactoryPMI();
		
		// Build the popup once, and again whenever the designer context changes.
		if( popup == null || __popupContext != fpmi ) {
			popup = new ComponentPopup(fpmi);
			__popupContext = fpmi;
			popup.setName("component-node-popup");
		}
				
		return popup;
	}
	
	public void showPopupMenu(Component source, int x, int y, int modifiers, TreePath[] paths, List<AbstractNavTreeNode> nodes) {
		getPopupMenu().show(source,x, y);
	}
	

	public void propertyChange(PropertyChangeEvent evt) {

		String propName = evt.getPropertyName();
		// Events from other sources are ignored.
		if (evt.getSource() == component) {
			if ("name".equals(propName)) {
				Object obj = evt.getNewValue();
				final String newName = (String) obj;
				setName(newName);
				if( parent !=null ) {
					// The lookup is deferred to the event queue so it runs after the current event
					// finishes. The node is looked up again by its new name in the parent rather
					// than reusing this one, and nothing is selected if no child matches.
					EventQueue.invokeLater( new Runnable(){
						public void run() {
							AbstractNavTreeNode newNode = parent.findChild(newName);
							if( newNode != null )
								newNode.select();
						}
					});

				}
				
			} else if( PROPS.contains( propName) ){
				refresh();
			}
		}

	}

	/**
	 * Reads the live component name, so the label follows the component even before setName runs.
	 */
	public String getText() {
		return component.getName();
	}

	public void uninstall() {
		component.removePropertyChangeListener(this);
	}
	
	
	/**
	 * True as soon as the BindingRoot holds any ActionAdapter for the component; false when there
	 * is no BindingRoot.
	 */
	public static boolean isActionRegisteredForComponent(Component bean) {
		BindingRoot root = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class,bean);
		if( root != null) {
			Adapter adapters[] = root.getInteractionController().getAllAdaptersForTarget(bean);
			for(Adapter a: adapters) {
				if( a instanceof ActionAdapter) {
					return true;
				}
			} 
		}
		return false;
	}

    private static boolean isExtensionFunctionDefined(JComponent bean) {
        // Disabled functions do not count, so a component whose extension functions are all
        // disabled gets no script badge from them.
        if (bean instanceof ExtensibleComponent) {
            Map<String, ExtensionFunction> functions = ((ExtensibleComponent)bean).getExtensionFunctions();
            if (functions != null && !functions.isEmpty()) {
                for (ExtensionFunction f : functions.values()) {
                    if (f.isEnabled()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


	/**
	 * True on the first PropertyAdapter of any reference type, which matches the case where
	 * addBadges adds at least one binding badge.
	 */
	public static boolean isBindingRegisteredForComponent(Component bean) {
		BindingRoot root = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
		if( root != null) {
			Adapter adapters[] = root.getInteractionController().getAllAdaptersForTarget(bean);
			for(Adapter a: adapters) {
				if( a instanceof PropertyAdapter) {
					return true;
				}
			} 
		}
		return false;
	}

	private boolean isSecurityConfiguredForComponent() {
		JComponent bean = getComponent();
		// The "v.sec" property counts as configured whenever it is present, whatever its value.
		// "v.per" counts only when its permissions do not inherit.
		ComponentPermissions p = (ComponentPermissions)bean.getClientProperty("v.per");
		final boolean legacy = bean.getClientProperty("v.sec") != null;
		final boolean modern = p != null && !p.isInheritPermissions();
		return legacy || modern;
	}

}
