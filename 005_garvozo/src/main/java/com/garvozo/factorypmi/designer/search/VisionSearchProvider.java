/*
 * Base search provider for one kind of top-level container resource. Subclasses supply the bundle
 * key fragment, the folder node to search under and the cursor for each resource. The user picks
 * All, Selected or Open in a radio popup, and that choice becomes the first selected object.
 * getIds then walks the folder tree for matching resource paths. Each search builds one cursor per
 * path over a shared instance cache and aggregates them. Locks on unmodified containers are
 * released when aggregation finishes. Closing a container purges it from the cache, and closing
 * the search closes and serializes the cache.
 */
package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.model.navtree.AbstractTopLevelContainerNode;
import com.garvozo.ignition.client.util.gui.PopupWrapper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.FolderNode;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

/**
 * a search provider that searches through all container resource types 
 * within the Project Browser Panel.
 */
public abstract class VisionSearchProvider implements SearchProvider {

	/**
	 * Shared by every cursor of every search from this provider, so loaded containers persist
	 * between searches until they are purged or the search is closed.
	 */
	private InstanceCache windowCache;
	/**
	 * One popup is reused, so a second selectObjects call can close the popup that is already
	 * showing.
	 */
	private PopupWrapper popup = new PopupWrapper();

	public VisionSearchProvider(VisionDesignerImpl context) {
		windowCache = new InstanceCache(context);
	}
	
	abstract protected String getResourceType();
	
	public String getName() {

		// For a resource type "X" the key is "fpmi.SearchX.Name".
		return BundleUtil.get().getString("fpmi.Search" + getResourceType() + ".Name");
	}

	public List<Object> getCategories() {
		return Arrays.asList(VisionSearchCategories.values());
	}

	public boolean hasSelectableObjects() {
		return true;
	}

	/**
	 * Reads only the first element and casts it. A null or empty selection defaults to Open.
	 */
	private WhichWindows which(List<Object> selection) {

		WhichWindows which;
		if (selection != null && !selection.isEmpty()) {
			which = (WhichWindows) selection.get(0);
		} else {
			which = WhichWindows.Open;
		}
		return which;
	}

	public String selectedObjectsToString(List<Object> objects) {
		WhichWindows which = which(objects);
		// Appends the number of matching containers, for example "(3)". The folder tree is walked
		// again on every call.
		return BundleUtil.get().getString("fpmi.Search" + getResourceType() + ".WhichRadio." + which) + " ("
				+ Integer.toString(getIds(which).size()) + ")";
	}

	public void selectObjects(SelectedObjectsHandler handler) {
		// When hidePopup reports true the call only closes the popup; otherwise a fresh panel is
		// shown under the handler's component.
		if (!popup.hidePopup()) {
			SelectionPanel contents = new SelectionPanel(handler);
			popup.showPopup(handler.getSelectionComponent(), contents);
		}
	}

	public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories,
			List<Object> searchObjects, TaskProgressListener progress) {

		WhichWindows which = which(searchObjects);
		List<ResourcePath> ids = getIds(which);
		// With no matching containers or no categories, the search returns an empty iterator and
		// sets up no progress.
		if (!ids.isEmpty() && !categories.isEmpty()) {

			// One progress unit per container. Each cursor later sets progress to its own position
			// i.
			progress.setProgressMax(ids.size());

			SearchObjectAggregator aggregator = new SearchObjectAggregator(progress) {
				protected void onFinished() {
					// Runs when the aggregator finishes and lets go of locks on containers the
					// search did not modify.
					windowCache.releaseUnmodifiedLocks();
				}
			};

			List<VisionSearchCategories> catList = new ArrayList<VisionSearchCategories>();
			for (Object o : categories) {
				// The categories are expected to be the values offered by getCategories.
				catList.add((VisionSearchCategories) o);
			}

			for (int i = 0; i < ids.size(); i++) {
				ResourcePath id = ids.get(i);
				// The position i doubles as the cursor's progress value.
				aggregator.add(createCursor(id, windowCache, progress, i, catList));
			}

			return aggregator;
		} else {
			return Collections.emptyIterator();
		}
	}

	/**
	 * Builds the cursor for one container. The int is its progress position within this search.
	 */
	abstract protected SearchObjectCursor createCursor(ResourcePath id, InstanceCache cache2, TaskProgressListener progress2, int i, Collection<VisionSearchCategories> catList);

	public void notifyDesignableContainerClosed(ResourcePath id) {
		windowCache.purge(id);
	}

	public void notifySearchClosed() {
		windowCache.closeAndSerialize();
	}

	/**
	 * @return the top level folder node holding
	 * the resource nodes to search.
	 */
	abstract protected FolderNode getTopLevelFolderNode(); 

	/**
	 * @return a list of DesignableContainer ids that match the 
	 * given criteria.
	 */
	protected List<ResourcePath> getIds(WhichWindows which) {
		
		List<ResourcePath> results = new ArrayList<ResourcePath>();
		FolderNode node = getTopLevelFolderNode();
		gatherIds(results, node, which);
		return results;
	}
	
	
	/**
	 * Depth first. Each folder's own containers are added before any of its subfolders are
	 * entered, so a folder holding A, sub/B and C yields A, C, B.
	 */
	private void gatherIds(List<ResourcePath> results, FolderNode node, WhichWindows which) {
		
		for(int i = 0; i < node.getChildCount(); i++) {
			AbstractNavTreeNode childAt = node.getChildAt(i);
			if(childAt instanceof AbstractTopLevelContainerNode) {
				AbstractTopLevelContainerNode tlc = (AbstractTopLevelContainerNode) childAt;
				// Because && binds tighter than ||, the Selected test is grouped as a single
				// condition.
				if(which == WhichWindows.All 
				   || (which == WhichWindows.Open && tlc.isContainerOpen()) 
				   || which == WhichWindows.Selected && tlc.isSelected()) 
				{
					results.add(tlc.getResourcePath());
				}
			}			
		}
		for(int i = 0; i < node.getChildCount(); i++) {
			AbstractNavTreeNode childAt = node.getChildAt(i);
			if(childAt instanceof FolderNode) gatherIds(results, (FolderNode) childAt, which);			
		}		
	}
	

	private class SelectionPanel extends JPanel {

		SelectedObjectsHandler handler;

		SelectionPanel(SelectedObjectsHandler handler) {

			super(new MigLayout("ins 2, gap 2px"));
			this.handler = handler;

			setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

			// Preselects the previous choice, or Open when there was none.
			WhichWindows current = which(handler.getPreviousSelection());

			JRadioButton all = new SelectionRadio(WhichWindows.All, current);
			JRadioButton selected = new SelectionRadio(WhichWindows.Selected, current);
			JRadioButton open = new SelectionRadio(WhichWindows.Open, current);

			ButtonGroup bg = new ButtonGroup();
			bg.add(all);
			bg.add(selected);
			bg.add(open);

			add(all, "wrap");
			add(selected, "wrap");
			add(open);
		}

		private class SelectionRadio extends JRadioButton {

			WhichWindows whichWindow;

			SelectionRadio(WhichWindows which, WhichWindows current) {

				// The button starts selected when its choice matches the current one.
				super(BundleUtil.get().getString("fpmi.Search"+getResourceType()+".WhichRadio." + which), which == current);

				this.whichWindow = which;

				// Fires when a button becomes selected.
				addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							choose();
						}
					}
				});

				// Clicking the button that is already selected fires no selection change, so this
				// listener lets the same choice be confirmed and the popup closed.
				addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						if (isSelected()) {
							choose();
						}
					}
				});
			}

			public void choose() {
				// A one-element list, the shape that which() reads back.
				List<Object> selection = new ArrayList<Object>(1);
				selection.add(whichWindow);
				handler.setSelectedObjects(selection);
				popup.hidePopup();
			}
		}
	}
}
