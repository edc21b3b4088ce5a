/*
 * Shows the designer's palette in a dockable frame with one tab per item group, each tab holding a
 * scrollable group view. The frame listens to the palette as a list model and repeats each added,
 * removed or changed group range on the tabs at the same indices, which keeps tab i showing group
 * i. Docking on the west or east side switches all tabs to a vertical layout with the tabs placed
 * on the right; other sides and floating use the horizontal layout. The frame also uses a
 * crosshair cursor while a palette item is selected, renames a tab when a mutable group's name
 * changes, and shows a group popup menu on a tab's popup trigger.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.palette.model.PaletteImpl;
import com.garvozo.ignition.client.util.gui.VerticalFlowLayout;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;
import com.jidesoft.docking.DockContext;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class TabbedPanePalette extends DockableFrame 
		implements ResourceWorkspaceFrame, ListDataListener {

	public final static String DOCKING_KEY = "Palette - Tabbed";
	
	
    VisionDesignerImpl fpmi;
    PaletteImpl palette;
    JTabbedPane tabPane;
    /**
     * Starts as true to match the layout built by createGroupViewForGroup: a centered FlowLayout
     * with no vertical scrollbar.
     */
    boolean horizontal = true;
    PaletteItemGroupPopupMenu popupMenu;
    
    public TabbedPanePalette(VisionDesignerImpl fpmi) {
        super(DOCKING_KEY, IconUtil.getIcon("palette"));
        setUndockedBounds(new Rectangle(200,100,550,130));
        setAutohideHeight(100);	//tall for horizontal, narrow for vertical
        setAutohideWidth(120);
        setDockedHeight(100);	//tall for horizontal, narrow for vertical
        setDockedWidth(120);
        this.fpmi = fpmi;
        
        this.palette = fpmi.getPalette();
        initComponents();
        // Switches to a crosshair cursor over the frame while the palette has a selected item, and
        // back to the default cursor otherwise.
        palette.getSelectionModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (palette.isItemSelected()) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        
        // Registered after initComponents has built one tab per group, so list events index into
        // tabs that already exist.
        palette.addListDataListener(this);
        addDockableFrameListener(new DockingHandler());
        popupMenu = new PaletteItemGroupPopupMenu(fpmi);
        tabPane.addMouseListener(new TabPopupMouseListener());
    }
    
    protected void initComponents() {
        tabPane = new JTabbedPane(JTabbedPane.TOP,JTabbedPane.SCROLL_TAB_LAYOUT);

        //initialize the tabs
        for(int i=0;i<palette.getSize();i++){
            PaletteItemGroup group = palette.getGroupAt(i);
            JComponent view = createGroupViewForGroup(group);
            
            // Tabs are added in palette order, so tab index equals group index.
            tabPane.addTab(group.getName(), group.getIcon(), view);
        }
        setContentPane(tabPane);
    }
    
    
    public boolean isInitiallyVisible() {
        return true;
    }
    
    /**
     * Mutable groups get a CustomGroupView with a capture button and serialized item buttons; all
     * other groups get toggle buttons. Each view is wrapped in a SimpleScrollPane. setHorizontal
     * and getPanelAt cast every tab component to that type.
     */
    private JComponent createGroupViewForGroup(PaletteItemGroup group) {
        JComponent view;
        if (group.isMutable()) {
            view = new CustomGroupView(fpmi,group);
        } else {
            view = new GroupView(fpmi,group);
        }
        SimpleScrollPane ssp = new SimpleScrollPane(view,
        		ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        if (group.isMutable()) {
            // Only mutable groups get a name listener, since only they can be renamed.
            group.addPropertyChangeListener("name", new GroupNameChangeListener(ssp));
        }
        return ssp;
    }
    
    private class GroupNameChangeListener implements PropertyChangeListener {
        
        Component view;
        
        public GroupNameChangeListener(Component view) {
            this.view = view;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // Looks up the tab by its scroll pane on each event rather than storing an index, so
            // the right tab is renamed even after other tabs are inserted or removed.
            int index = tabPane.indexOfComponent(view);
            // Returns -1 once this scroll pane is no longer in the pane, for example after
            // contentsChanged has replaced the group's tab.
            if (index != -1) {
                tabPane.setTitleAt(index, evt.getNewValue().toString());
            }
        }
    }
    
    protected void setHorizontal(boolean horiz){
        // Does nothing when the orientation is unchanged. Otherwise it relays out every tab's
        // panel and sets its scroll policy, then moves the tab strip.
        if (horiz != horizontal) {
            horizontal = horiz;
            if (horizontal) {
                for(int i=0;i<tabPane.getTabCount();i++) {
                	JPanel panel = getPanelAt(i);
                	panel.setLayout(new FlowLayout(FlowLayout.CENTER));
                	SimpleScrollPane ssp = (SimpleScrollPane)tabPane.getComponentAt(i);
                	ssp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                	ssp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                }
                tabPane.setTabPlacement(JTabbedPane.TOP);
                // 52 is the cross-axis limit: 52 pixels tall when horizontal, and 52 wide in the
                // vertical branch below.
                setMaximumSize(new Dimension(32767,52));
            }else {
                for(int i=0;i<tabPane.getTabCount();i++) {
                	JPanel panel = getPanelAt(i);
                	panel.setLayout(new VerticalFlowLayout(FlowLayout.CENTER));
                	SimpleScrollPane ssp = (SimpleScrollPane)tabPane.getComponentAt(i);
                	ssp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                	ssp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                }
                tabPane.setTabPlacement(JTabbedPane.RIGHT);
                setMaximumSize(new Dimension(52,32767));
            }        
        }
    }

    private JPanel getPanelAt(int tabLocation) {
    	SimpleScrollPane ssp = (SimpleScrollPane)tabPane.getComponentAt(tabLocation);
    	// The cast requires each group view to be a JPanel placed directly as the viewport view.
    	return (JPanel)ssp.getViewport().getView();
    }
    
    private class DockingHandler extends DockableFrameAdapter {
    	public void dockableFrameDocked(DockableFrameEvent e) {
    		// Only the WEST and EAST dock sides give the vertical layout; every other side gives
    		// the horizontal one.
    		String name = DockContext.getDockSideName(getContext().getCurrentDockSide());
    		if (name.equals("WEST") || name.equals("EAST")) {
    			setHorizontal(false);
    		} else {
    			setHorizontal(true);
    		}        	
    		((DockableFrame)e.getSource()).setDockedHeight(100);
    		((DockableFrame)e.getSource()).setDockedWidth(120);
    	}
    	
    	public void dockableFrameFloating(DockableFrameEvent e) {
    		setHorizontal(true);
    	}
    }
    
    
    public void contentsChanged(ListDataEvent e) {
        // Saved because removing and reinserting tabs can change the selected tab.
        int previousSelection = tabPane.getSelectedIndex();
        
        int low = e.getIndex0();
        int high = e.getIndex1();
        // Each tab in the range is removed and reinserted at the same index with a freshly built
        // view, working from high to low. For example, with index0=1 and index1=3, tabs 3, 2 and 1
        // are rebuilt in that order.
        for(int i=high;i>=low;i--) {
            PaletteItemGroup newGroup = palette.getGroupAt(i);
            JComponent view = createGroupViewForGroup(newGroup);
            tabPane.removeTabAt(i);
            tabPane.insertTab(newGroup.getName(), newGroup.getIcon(), view, null, i);
        }
        
        if (previousSelection != -1) {
            // Restoring by index is valid because this method leaves the tab count unchanged.
            tabPane.setSelectedIndex(previousSelection);
        }
    }

    public void intervalAdded(ListDataEvent e) {
        int low = e.getIndex0();
        int high = e.getIndex1();
        // Ascending order puts each new tab right after the one inserted before it; for a range of
        // 2 to 3, tab 2 is inserted and then tab 3.
        for(int i=low;i<=high;i++) {
            PaletteItemGroup newGroup = palette.getGroupAt(i);
            JComponent view = createGroupViewForGroup(newGroup);
            tabPane.insertTab(newGroup.getName(), newGroup.getIcon(), view, null, i);
        }
    }

    public void intervalRemoved(ListDataEvent e) {
        int low = e.getIndex0();
        int high = e.getIndex1();
        // Descending order keeps lower indices stable while removing; for a range of 1 to 2, tab 2
        // is removed first and then tab 1. ListDataEvent stores index0 as the smaller index, so
        // the range is never reversed.
        for(int i=high;i>=low;i--) {
            tabPane.removeTabAt(i);
        }
    }
    
    private static class GroupView extends AbstractPaletteItemGroupView {
        
        public GroupView(VisionDesignerInterface fpmi, PaletteItemGroup group) {
            super(fpmi, new FlowLayout(FlowLayout.CENTER), group);
        }
        
        protected JComponent createPaletteItemViewComponent(PaletteItem item) {
            return new DefaultPaletteItemToggleButton(item,false);
        }
    }

    private static class CustomGroupView extends AbstractCustomGroupView {

        public CustomGroupView(VisionDesignerInterface fpmi,
                PaletteItemGroup group) {
            super(fpmi, new FlowLayout(FlowLayout.CENTER), group);
        }

        /**
         * Places the capture button, then a 10-pixel horizontal strut.
         */
        protected void initPreComponents() {
            captureButton = createCaptureButton();
            configureCaptureButton();
            add(captureButton);
            add(Box.createHorizontalStrut(10));
        }

        protected AbstractButton createCaptureButton() {
            return new JideButton(IconUtil.getIcon("select_objects",IconUtil.S_32));
        }
        
        protected JComponent createPaletteItemViewComponent(PaletteItem item) {
            // vision is a field inherited from AbstractCustomGroupView.
            return new DefaultSerializedPaletteItemButton(vision,item,false,false);
        }        
    }    

    class TabPopupMouseListener extends MouseAdapter {    	
    	/**
    	 * Carries the popup-trigger flag from the press event to the matching release event.
    	 */
    	boolean doPopup = false;

		public void mousePressed(MouseEvent e) {
			// Whether a press or a release is the popup trigger depends on the platform, so both
			// events are checked.
			doPopup = e.isPopupTrigger();
		}
		public void mouseReleased(MouseEvent e) {
    		// OR-ing the flags means a trigger on either the press or the release opens the menu.
    		doPopup |= e.isPopupTrigger();
    	
		    // figure out the tab index at the point
    		int index = tabPane.indexAtLocation(e.getX(),e.getY());
    		// display a popup menu for that tab
    		if (doPopup && index != -1) {
    			// Only panels that implement PaletteItemGroupView get the popup, because the menu
    			// needs their group.
    			if (getPanelAt(index) instanceof PaletteItemGroupView){
    				popupMenu.setGroup(((PaletteItemGroupView)getPanelAt(index)).getPaletteItemGroup());
    				popupMenu.show(tabPane, e.getX(), e.getY());
    			}
    		}
		}
    }
}
