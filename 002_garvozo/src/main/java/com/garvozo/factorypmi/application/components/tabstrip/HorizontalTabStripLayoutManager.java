/*
 * Positions the tab holder and the arrow panel inside a horizontal tab strip. When the holder's
 * preferred width is less than the strip's inner width, the holder fills the strip and the arrows
 * shrink to nothing. Otherwise the holder keeps its full width, shifted left by the arrow panel's
 * current offset, and the arrows sit at the right edge over it.
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class HorizontalTabStripLayoutManager implements LayoutManager {

	private Rectangle parentInnerArea;

	@Override
	public void layoutContainer(Container parent) {
		assert parent instanceof PMITabStrip;

		TabHolderPanel tabPanel = null;
		JPanel arrowPanel = null;
		int tabHolderOffset = 0;

		Component[] componentArray = parent.getComponents();

		for (Component c : componentArray) {
			if (c instanceof TabHolderPanel) {
				tabPanel = (TabHolderPanel) c;
			}

			if (c instanceof LeftRightArrowPanel) {
				arrowPanel = (LeftRightArrowPanel) c;
				tabHolderOffset = ((LeftRightArrowPanel) arrowPanel).getCurrentOffset();
			}

			if (c instanceof UpDownArrowPanel) {
				arrowPanel = (UpDownArrowPanel) c;
				tabHolderOffset = ((UpDownArrowPanel) arrowPanel).getCurrentOffset();
			}
		}

		parentInnerArea = SwingUtilities.calculateInnerArea((JComponent) parent, parentInnerArea);

		// Nothing is placed unless both children were found.
		if (tabPanel != null && arrowPanel != null) {
			int tabPanelWidth = tabPanel.getPreferredSize().width;
			int arrowPanelWidth = arrowPanel.getPreferredSize().width;

			if (tabPanelWidth < parentInnerArea.width) {
				tabPanel.setBounds(parentInnerArea);
				arrowPanel.setBounds(0, 0, 0, 0);
			} else {
				// An offset of 60 with inner x 0 puts the holder at x -60, hiding its first 60
				// pixels past the strip's left edge.
				tabPanel.setBounds(parentInnerArea.x - tabHolderOffset, parentInnerArea.y, tabPanelWidth, parentInnerArea.height);

				arrowPanel.setBounds(parentInnerArea.width - arrowPanelWidth, parentInnerArea.y, arrowPanelWidth, parentInnerArea.height);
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
