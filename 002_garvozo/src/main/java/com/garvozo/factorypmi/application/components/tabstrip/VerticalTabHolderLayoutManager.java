/*
 * Positions each tab component of the holder panel in one column and reports the height that
 * column needs. Both layoutContainer and preferredLayoutSize get each tab's height from
 * getTabHeight, so the laid-out tabs and the reported size use the same heights. The holder's
 * parent must be a PMITabStrip and every child a TabComponent, because both methods cast without
 * checking. Each pass refreshes the shared parentInnerArea rectangle first.
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Lays out the tabs of a TabHolderPanel whose parent is a PMITabStrip in a single column, top to
 * bottom. Tabs span the holder's width less the renderer's padding on the content side; each is
 * twice its text height tall (in automatic size mode, twice the tallest text).
 */
public class VerticalTabHolderLayoutManager implements LayoutManager {
	/**
	 * Passed back to calculateInnerArea as the rectangle to fill, so each layout or size pass
	 * reuses one Rectangle.
	 */
	private Rectangle parentInnerArea;

	@Override
	public void layoutContainer(Container parent) {
		PMITabStrip tabStrip = (PMITabStrip) parent.getParent();
		Component[] tabArray = parent.getComponents();

		parentInnerArea = SwingUtilities.calculateInnerArea((JComponent) parent, parentInnerArea);

		int leadingSpace = 0;
		int padding = 0;
		if (tabArray.length > 0) {
			// The first tab's renderer supplies the leading space and padding for every tab; with
			// no tabs both stay 0.
			leadingSpace = ((TabComponent) tabArray[0]).getTabRenderer().getLeadingSpace();
			padding = ((TabComponent) tabArray[0]).getTabRenderer().getPadding();
		}

		int y = parentInnerArea.y + leadingSpace;
		for (Component c : tabArray) {
			TabComponent tab = (TabComponent) c;
			int tabHeight = getTabHeight(tabStrip, tabArray, tab);

			// Padding is only taken from the content side: with inner width 100 and padding 5,
			// every tab is 95 wide, at x+0 for right orientation, otherwise at x+5.
			if (tabStrip.getOrientation() == PMITabStrip.ORIENTATION_RIGHT) {
				tab.setBounds(parentInnerArea.x, y, parentInnerArea.width - padding, tabHeight);
			} else {
				tab.setBounds(parentInnerArea.x + padding, y, parentInnerArea.width - padding, tabHeight);
			}

			// Tabs 30 high with an inter-tab space of 2 start at leadingSpace, +32 and +64.
			y += tabHeight;
			y += tabStrip.getInterTabSpace();
		}
	}

	private int getTabHeight(PMITabStrip tabStrip, Component[] tabArray, TabComponent tab) {
		if (tabStrip.getSizeMode() == PMITabStrip.SIZEMODE_INDIVIDUAL) {
			return tab.getStringHeight() * 2;
		}
		// In automatic mode the maximum is found over all tabs again for each tab, so every tab
		// gets the same height.
		int max = 0;
		for (Component c : tabArray) {
			max = Math.max(max, ((TabComponent) c).getStringHeight() * 2);
		}
		return max;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		PMITabStrip tabStrip = (PMITabStrip) parent.getParent();
		Component[] tabArray = parent.getComponents();
		parentInnerArea = SwingUtilities.calculateInnerArea((JComponent) parent, parentInnerArea);

		int preferredHeight = 10;
		// Three tabs 30 high with a gap of 2 give 10 + 4 + 90 = 104.
		preferredHeight += tabStrip.getInterTabSpace() * (tabArray.length - 1);
		for (Component c : tabArray) {
			preferredHeight += getTabHeight(tabStrip, tabArray, (TabComponent) c);
		}
		return new Dimension(parentInnerArea.width, preferredHeight);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		// The minimum is the full preferred size, so the holder never asks for less room than all
		// of its tabs.
		return preferredLayoutSize(parent);
	}
}
