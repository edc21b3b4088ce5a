/*
 * Shows the zoom percentage of the workspace's selected design panel in a label, or "--%" when
 * none is selected. ZoomListener moves a "zoom" property listener to whichever panel becomes
 * selected and rewrites the text on each change. When zooming is enabled, the popup trigger opens
 * a menu of fixed levels from 50 to 500 percent.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

public class ZoomIndicator extends JLabel {

	private AbstractDesignableWorkspace workspace;
	private JPopupMenu popupMenu;

	public ZoomIndicator(AbstractDesignableWorkspace designableWorkspace) {
		super("--%");
		workspace = designableWorkspace;

		ZoomListener listener = new ZoomListener();
		workspace.addDesignableWorkspaceListener(listener);

		popupMenu = createZoomPopup();
		addMouseListener(new CommonMouseAdapter() {
			@Override
			protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
				if (workspace.isZoomingEnabled())
					popupMenu.show(ZoomIndicator.this,point.x,point.y);
			}
		});
	}

	private JPopupMenu createZoomPopup() {

		JPopupMenu menu = new JPopupMenu();

		class ZoomItem extends AbstractAction {
			int zoomLevel;

			public ZoomItem(int zoomLevel) {
				super(zoomLevel + "%");
				this.zoomLevel = zoomLevel;
			}

			public void actionPerformed(ActionEvent e) {
				// The panel is looked up at click time, so the chosen level goes to whichever
				// panel is selected then.
				DesignPanel dp = workspace.getSelectedDesignPanel();
				if (dp !=null) {
					dp.setZoom(zoomLevel);
				}
			}
		}

		menu.add(new ZoomItem(50));
		menu.add(new ZoomItem(75));
		menu.add(new ZoomItem(100));
		menu.add(new ZoomItem(125));
		menu.add(new ZoomItem(150));
		menu.add(new ZoomItem(200));
		menu.add(new ZoomItem(300));
		menu.add(new ZoomItem(500));

		return menu;
	}

	private class ZoomListener extends DesignableWorkspaceAdapter implements PropertyChangeListener {

		/**
		 * The only panel being watched. Keeping it lets the listener detach from the previous
		 * panel, so old panels no longer update this label.
		 */
		DesignPanel current;

		public void containerSelected(DesignableContainer container) {
			DesignPanel dp = workspace.getSelectedDesignPanel();
			// Reselecting a container on the same panel changes nothing, and the text is left as
			// it is.
			if (dp != current) {
				if (current != null)
					current.removePropertyChangeListener("zoom",this);
				if (dp != null)
					dp.addPropertyChangeListener("zoom",this);
				current = dp;
				update();
			}
		}

		public void propertyChange(PropertyChangeEvent evt) {
			update();
		}

		private void update() {
			if (current==null)
				setText("--%");
			else {
				// Prints the zoom as a whole percentage, so a zoom of 125 shows as "125%".
				setText(String.format("%d%%",current.getZoom()));
			}
		}
	}
}
