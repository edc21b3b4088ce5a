/*
 * A palette group view whose items are created and refreshed from the designer's current
 * selection. The capture button, or Re-Capture on an item, sets primed and asks the workspace to
 * copy. copyPerformed, called on this registered listener, gzips the copied data into Base64 and
 * stores it either into the item being recaptured or into a new item named through a dialog.
 * Registration as listener waits until a workspace exists. A popup on each item offers recapture,
 * edit, delete and moving the item within the group, and item components start at child index 2.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.factorypmi.designer.palette.model.SerializedPaletteItem;
import com.garvozo.factorypmi.designer.workspace.CopyPasteListener;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class AbstractCustomGroupView extends AbstractPaletteItemGroupView
		implements ActionListener, CopyPasteListener {

	AbstractButton captureButton;
	/**
	 * True from this view's doCopy request until the next copyPerformed; copies started elsewhere
	 * arrive while it is false and are ignored.
	 */
	boolean primed = false;
	/**
	 * Item to overwrite on the next primed copy; null means that copy creates a new item.
	 */
	SerializedPaletteItem recap = null;
	PaletteItemPopup itemPopup = new PaletteItemPopup();

	public AbstractCustomGroupView(VisionDesignerInterface vision, LayoutManager manager, PaletteItemGroup group) {
		super(vision, manager, group);

		addCopyPasteListener();
		
	}

	protected void addCopyPasteListener(){
		// Retries every 500ms until the workspace is available
		EDTUtil.invokeLater(new Runnable(){
			public void run() {
				if(vision.getWorkspace() != null){
					vision.getWorkspace().getEditActionHandler().addCopyPasteListener(AbstractCustomGroupView.this);
				} else {
					// Each failed attempt schedules exactly one follow-up, so only one retry is
					// pending at a time.
					addCopyPasteListener();
				}
			}
		}, 500);
	}
	
	protected abstract AbstractButton createCaptureButton();

	protected void configureCaptureButton() {
		captureButton.setFocusable(false);
		captureButton.setToolTipText("Capture currently selected objects and create palette entry.");
		captureButton.addActionListener(this);
	}
	
	protected void configurePaletteItemViewComponent(PaletteItem item, JComponent component) {
		super.configurePaletteItemViewComponent(item, component);
		component.addMouseListener( new MouseAdapter() {

									// The press and release results are OR-ed because platforms
									// differ in which of the two events reports the popup trigger.
									boolean show = false;
									public void mousePressed(MouseEvent me) {
										show = me.isPopupTrigger();
									}

									public void mouseReleased(MouseEvent me) {
										show |= me.isPopupTrigger();
										if( show ) {
											itemPopup.show((JComponent)component, me.getPoint());
										}
									}
								});
	}

	void doRecap( SerializedPaletteItem item ) {
		// Only an explicit TRUE proceeds; false or null leaves the item untouched.
		if( Boolean.TRUE.equals(ErrorUtil.showConfirm("<HTML>Are you sure you want to recapture this palette item?<BR>The existing palette item will be overwritten.",
		                                              "Confirm"))) {
			primed = true;
			recap = item;
			// primed and recap must be set before doCopy, because copyPerformed reads them when
			// the copied data arrives.
			vision.getWorkspace().getEditActionHandler().doCopy();
		}
	}

	@Override
	protected int getComponentIndex(int itemIndex) {
		// Item i lives at child i+2, so the first two children are not items; for example, item 0
		// is child 2.
		return itemIndex + 2;
	}

	public void actionPerformed(ActionEvent e) {
		primed = true;
		vision.getWorkspace().getEditActionHandler().doCopy();
	}


	public void copyPerformed(String data) {

		if(primed) {
			primed = false;
			// recap is cleared up front, so a failed encode or a cancelled dialog leaves no stale
			// target for the next capture.
			SerializedPaletteItem recap = this.recap;
			this.recap = null;

			if(data != null) {
				String gzData = null;
				try {
					// This is the format that SerializedPaletteItem.createComponent decodes.
					gzData = Base64.encodeBytes( data.getBytes("UTF-8"), Base64.GZIP );
				} catch (UnsupportedEncodingException e) {
					ErrorUtil.showError(e);
					return;
				}
				if( recap != null ) {
					recap.setData(gzData);
				} else {

					// A null item means a new entry; a null result (the dialog dismissed) creates
					// nothing.
					PaletteItemOptions options = PaletteItemOptions.showDialog(this, "New Palette Item", null);
					if( options != null ) {
						// With an empty name, nothing is created and the copied data is discarded.
						if( options.getItemName().getText().length() > 0 ) {
							SerializedPaletteItem newItem = new SerializedPaletteItem();
							newItem.setName(options.getItemName().getText());
							newItem.setShortDescription(options.getItemDesc().getText());
							newItem.setImageData(options.getIconData());
							newItem.setData(gzData);
							group.addPaletteItem(newItem);
						} else {
							ErrorUtil.showWarning("You must choose a name for the item.");
						}
					}

				}
			}
		}

	}

	/**
	 * Cut data is ignored, even while primed.
	 */
	public void cutPerformed(String data) {

	}

	private class PaletteItemPopup extends JPopupMenu {
		Action deleteAction, modifyAction, moveRightAction, moveLeftAction, recaptureAction;
		/**
		 * The component the popup was last shown for; every action acts on its item, so show must
		 * run before any action.
		 */
		JComponent button;

		public PaletteItemPopup() {
			recaptureAction = new AbstractAction("Re-Capture", IconUtil.getIcon("select_objects", IconUtil.S_16)) {
				public void actionPerformed(ActionEvent e) {
					doRecap();
				}
			};
			deleteAction = new AbstractAction("Delete", IconUtil.getIcon("delete2", IconUtil.S_16)) {
				public void actionPerformed(ActionEvent e) {
					doDelete();
				}
			};
			modifyAction = new AbstractAction("Edit", IconUtil.getIcon("edit", IconUtil.S_16)) {
				public void actionPerformed(ActionEvent e) {
					doModify();
				}
			};
			moveRightAction = new AbstractAction("Move Right", IconUtil.getIcon("arrow_right_green", IconUtil.S_16)) {
				public void actionPerformed(ActionEvent e) {
					doMoveRight();
				}
			};
			moveLeftAction = new AbstractAction("Move Left", IconUtil.getIcon("arrow_left_green", IconUtil.S_16)) {
				public void actionPerformed(ActionEvent e) {
					doMoveLeft();
				}
			};
			add(new JMenuItem(recaptureAction));
			add(new JMenuItem(modifyAction));
			add(new JMenuItem(deleteAction));
			add(new JMenuItem(moveRightAction));
			add(new JMenuItem(moveLeftAction));
		}

		void doRecap() {
			AbstractCustomGroupView.this.doRecap(getItem());
		}

		void doMoveRight() {
			SerializedPaletteItem item = getItem();
			int index = indexOf(item);
			// Example: with size 3, an item at index 2 stays put; -1 (not found) also does
			// nothing.
			if( index >= 0 && index < group.getSize() - 1 ) {
				group.removePaletteItem(item);
				// Example: in [A,B,C], moving A removes it to give [B,C], then inserting at 1
				// gives [B,A,C].
				group.insertPaletteItem(index+1, item);
			}
		}

		void doMoveLeft() {
			SerializedPaletteItem item = getItem();
			int index = indexOf(item);
			if( index > 0 ) {
				group.removePaletteItem(item);
				group.insertPaletteItem(index-1, item);
			}
		}

		private int indexOf(PaletteItem item) {
			for(int i = 0; i < group.getSize(); i++) {
				// Identity comparison, so distinct but equal items are not confused.
				if( item == group.getPaletteItem(i) ) {
					return i;
				}
			}
			return -1;
		}

		void doDelete() {
			SerializedPaletteItem item = getItem();
			if(Boolean.TRUE.equals(ErrorUtil.showConfirm("Are you sure you want to delete custom component '" + item.getName() + "'?",
					"Confirm Delete"))){
				group.removePaletteItem(item);
			}
		}

		void doModify() {
			SerializedPaletteItem item = getItem();
			PaletteItemOptions	options = PaletteItemOptions.showDialog(button.getParent(), "Edit Palette Item", item);
			if( options != null ) {
				// A blank name aborts the edit, keeping the old name, description and icon.
				if( options.getItemName().getText().length() < 1 ) {
					ErrorUtil.showWarning("Invalid name - blank.");
					return;
				}
				item.setName(options.getItemName().getText());
				item.setShortDescription(options.getItemDesc().getText());
				item.setImageData(options.getIconData());
			}
		}

		private SerializedPaletteItem getItem() {
			return (SerializedPaletteItem)((PaletteItemView)button).getPaletteItem();
		}

		public void show(JComponent comp, Point point) {
			button = comp;
			// The menu opens only for item views holding a SerializedPaletteItem, but button is
			// updated either way.
			if( comp instanceof PaletteItemView &&
				((PaletteItemView)comp).getPaletteItem() instanceof SerializedPaletteItem) {
				Container parent = button.getParent();
				// Child 2 is the first item slot (see getComponentIndex), so Move Left is disabled
				// for the first item; with fewer than 3 children it stays enabled.
				moveLeftAction.setEnabled(parent.getComponentCount() < 3 || parent.getComponent(2) != button);
				// Move Right is disabled only when the item is the last child.
				moveRightAction.setEnabled(parent.getComponent(parent.getComponentCount()-1) != button);
				super.show(button, point.x, point.y);
			}
		}
	}
	
}
