/*
 * Lays out tab components in one horizontal row inside the tab holder and reports the width that
 * row needs. layoutContainer walks the tabs left to right, gives each the width from getTabWidth,
 * and moves x on by that width plus the strip's inter-tab space. preferredLayoutSize adds up the
 * same widths and spaces, and the strip's layout manager compares that preferred width with its
 * own width to decide whether to scroll.
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class HorizontalTabHolderLayoutManager implements LayoutManager {
	/**
	 * Passed back into calculateInnerArea on each call so Swing fills this rectangle in place;
	 * layoutContainer and preferredLayoutSize share it.
	 */
	private Rectangle parentInnerArea;

	/**
	 * Lays the tabs out left to right, starting after the renderer's leading space
	 * and separated by the tab strip's inter tab space.
	 */
	@Override
	public void layoutContainer(Container parent) {
		assert parent instanceof TabHolderPanel;
		assert parent.getParent() instanceof PMITabStrip;

		PMITabStrip tabStrip = (PMITabStrip) parent.getParent();
		Component[] tabArray = parent.getComponents();

		parentInnerArea = SwingUtilities.calculateInnerArea((JComponent) parent, parentInnerArea);

		int leadingSpace = 0;
		int padding = 0;

		// With no tabs, leading space and padding stay 0 and the loop below does nothing.
		if (tabArray.length > 0) {
			// Only the first tab's renderer is read, so its leading space and padding apply to the
			// whole row.
			leadingSpace = ((TabComponent) tabArray[0]).getTabRenderer().getLeadingSpace();
			padding = ((TabComponent) tabArray[0]).getTabRenderer().getPadding();
		}

		int x = parentInnerArea.x + leadingSpace;

		// Set the widths of each tab based on the string widths.
		for (Component c : tabArray) {
			assert c instanceof TabComponent;

			TabComponent tab = (TabComponent) c;

			int tabWidth = getTabWidth(tabStrip, tabArray, tab);

			// set the bounds.
			if (tabStrip.getOrientation() == PMITabStrip.ORIENTATION_TOP) {
				// Top strips push the tab down by padding and shorten it by the same amount, so
				// its bottom meets the inner bottom: inner y 0, height 30 and padding 4 give y 4,
				// height 26.
				tab.setBounds(x, parentInnerArea.y + padding, tabWidth, (parentInnerArea.height - padding));
			}

			if (tabStrip.getOrientation() == PMITabStrip.ORIENTATION_BOTTOM) {
				// Bottom strips keep the tab flush with the inner top and leave the padding gap
				// below it.
				tab.setBounds(x, parentInnerArea.y, tabWidth, (parentInnerArea.height - padding));
			}

			x += tabWidth;
			x += tabStrip.getInterTabSpace();
		}
	}

	/**
	 * In automatic mode the widest tab's text width plus textPadding is returned for every tab:
	 * text widths 40 and 60 with padding 75 give 135 each, while individual mode gives 115 and
	 * 135.
	 */
	private int getTabWidth(PMITabStrip tabStrip, Component[] tabArray, TabComponent tab) {
		int sizeMode = tabStrip.getSizeMode();
		int tabWidth = 0;

		if (sizeMode == PMITabStrip.SIZEMODE_INDIVIDUAL) {
			tabWidth = tab.getStringWidth() + tabStrip.getTextPadding();
		}

		// In automatic mode every tab gets the width of the widest one.
		if (sizeMode == PMITabStrip.SIZEMODE_AUTOMATIC) {
			int maxTabWidth = 0;
			for (Component c : tabArray) {
				TabComponent t = (TabComponent) c;
				tabWidth = t.getStringWidth() + tabStrip.getTextPadding();

				if (tabWidth > maxTabWidth) {
					maxTabWidth = tabWidth;
				}
			}
			tabWidth = maxTabWidth;
		}

		return tabWidth;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		assert parent instanceof TabHolderPanel;
		assert parent.getParent() instanceof PMITabStrip;

		PMITabStrip tabStrip = (PMITabStrip) parent.getParent();
		Component[] tabArray = parent.getComponents();
		parentInnerArea = SwingUtilities.calculateInnerArea((JComponent) parent, parentInnerArea);

		int preferredWidth = 0;

		preferredWidth += 10;

		// Summed from the widths that layoutContainer gives the tabs.
		preferredWidth += (tabStrip.getInterTabSpace() * (tabArray.length - 1));

		for (Component c : tabArray) {
			preferredWidth += getTabWidth(tabStrip, tabArray, (TabComponent) c);
		}

		return new Dimension(preferredWidth, parentInnerArea.height);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

}
