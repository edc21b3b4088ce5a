package com.garvozo.factorypmi.application.components.tabstrip;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Places the tab holder and the arrow panel inside a PMITabStrip whose tabs run top to bottom.
 * When the tabs fit, the holder fills the strip and the arrows are hidden; otherwise the holder is
 * shifted up by the scroll offset and the arrows sit at the bottom edge.
 */
public class VerticalTabStripLayoutManager implements LayoutManager {

	private Rectangle parentInnerArea;

	@Override
	public void layoutContainer(Container parent) {
		TabHolderPanel tabPanel = null;
		JPanel arrowPanel = null;
		int tabHolderOffset = 0;

		// Either arrow panel type is accepted. If several are present, the last one found supplies
		// the panel and the scroll offset.
		for (Component c : parent.getComponents()) {
			if (c instanceof TabHolderPanel) {
				tabPanel = (TabHolderPanel) c;
			}
			if (c instanceof UpDownArrowPanel) {
				arrowPanel = (UpDownArrowPanel) c;
				tabHolderOffset = ((UpDownArrowPanel) c).getCurrentOffset();
			}
			if (c instanceof LeftRightArrowPanel) {
				arrowPanel = (LeftRightArrowPanel) c;
				tabHolderOffset = ((LeftRightArrowPanel) c).getCurrentOffset();
			}
		}

		parentInnerArea = SwingUtilities.calculateInnerArea((JComponent) parent, parentInnerArea);

		// Nothing is placed until both the holder and an arrow panel are present.
		if (tabPanel != null && arrowPanel != null) {
			int tabPanelHeight = tabPanel.getPreferredSize().height;
			int arrowPanelHeight = arrowPanel.getPreferredSize().height;

			// When the tabs fit, the arrow panel is shrunk to zero size rather than removed.
			if (tabPanelHeight < parentInnerArea.height) {
				tabPanel.setBounds(parentInnerArea);
				arrowPanel.setBounds(0, 0, 0, 0);
			} else {
				// The holder keeps its full preferred height and moves up by the offset. Example:
				// offset 40 puts its top 40 pixels above the inner area, and the arrows cover the
				// bottom strip.
				tabPanel.setBounds(parentInnerArea.x, parentInnerArea.y - tabHolderOffset, parentInnerArea.width, tabPanelHeight);
				arrowPanel.setBounds(parentInnerArea.x, parentInnerArea.y + parentInnerArea.height - arrowPanelHeight, parentInnerArea.width, arrowPanelHeight);
			}
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return null;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return null;
	}
}
