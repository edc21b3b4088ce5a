/*
 * A base panel that mirrors a PaletteItemGroup as one child component per item and keeps those
 * children in step through the group's list events. Subclasses supply each item's component and
 * may reserve leading child slots through initPreComponents and getComponentIndex. Every item
 * component gets the shared transfer handler and a drag initiator. Adds, removals and full changes
 * map item indexes to child indexes through getComponentIndex.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.ignition.designer.gui.DragInitiatorListener;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class AbstractPaletteItemGroupView extends JPanel implements PaletteItemGroupView, ListDataListener {

	protected PaletteItemGroup group;
	protected PaletteItemTransferHandler transferHandler;
	protected VisionDesignerInterface vision;

	public AbstractPaletteItemGroupView(VisionDesignerInterface fpmi, LayoutManager manager, PaletteItemGroup group) {
		super(manager);
		this.vision = fpmi;

		this.group = group;
		this.transferHandler = new PaletteItemTransferHandler();


		// This runs inside the constructor, so subclass overrides of these hooks run before the
		// subclass's own field initializers.
		initComponents();

		// The listener is attached after the initial build, so the starting items are added only
		// once.
		group.addListDataListener(this);
	}

	protected void initComponents() {
		initPreComponents();
		for (int i=0; i<group.getSize(); i++) {
			PaletteItem item = group.getPaletteItem(i);

			JComponent component = createAndConfigure(item);
			add(component);
		}
		
		initPostComponents();
	}

	private JComponent createAndConfigure(PaletteItem item) {
		JComponent component = createPaletteItemViewComponent(item);
		configurePaletteItemViewComponent(item, component);
		return component;
	}

	protected void configurePaletteItemViewComponent(PaletteItem item, JComponent component) {
		component.setTransferHandler(transferHandler);
		DragInitiatorListener.install(component);
	}

	protected void initPreComponents() {
	}
	protected void initPostComponents() {
	}

	protected abstract JComponent createPaletteItemViewComponent(PaletteItem item);

	/**
	 * Identity mapping; subclasses that keep leading children return a shifted index.
	 */
	protected int getComponentIndex(int itemIndex) {
		return itemIndex;
	}

	public PaletteItemGroup getPaletteItemGroup() {
		return group;
	}


	//
	// List Data Listener
	//

	public void contentsChanged(ListDataEvent e) {
			/* The index0 and offset into components of where this goes. */
		int start = getComponentIndex(0);
			/* The number of components we have to remove. */
		int toRemove = getComponentCount() - start;
		// Removing at the same index repeatedly clears every item child; for example, with start 2
		// and 5 children, index 2 is removed three times, leaving children 0 and 1.
		for (int count = 0; count < toRemove; count++) {
			remove(start);
		}
			/* Add in the new components. */
		for (int i = 0; i < group.getSize(); i++) {
			PaletteItem item = group.getPaletteItem(i);
			JComponent component = createAndConfigure(item);
			add(component);
		}
		// revalidate re-runs the layout after the child list changed, and repaint then shows the
		// result.
		revalidate();
		repaint();
	}

	public void intervalAdded(ListDataEvent e) {
		int low = e.getIndex0();
		int high = e.getIndex1();
		// The range is inclusive and ascending, so each new child lands in its own slot after
		// those already inserted.
		for (int i = low; i <= high; i++) {
			PaletteItem item = group.getPaletteItem(i);
			JComponent component = createAndConfigure(item);

			// Example: with an offset of 2, item 3 is inserted at child 5.
			int index = getComponentIndex(i);
			add(component, index);
		}
		revalidate();
		repaint();
	}

	public void intervalRemoved(ListDataEvent e) {
		int low = e.getIndex0();
		int high = e.getIndex1();
		// Remove from the end so earlier indexes stay valid
		for (int i = high; i >= low; i--) {
			// Example: low 1 and high 2 with an offset of 2 removes child 4, then child 3.
			int index = getComponentIndex(i);
			remove(index);
		}
		revalidate();
		repaint();
	}
	
	

}
