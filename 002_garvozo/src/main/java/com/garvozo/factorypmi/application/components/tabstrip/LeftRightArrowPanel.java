/*
 * Two hold-down arrow buttons that scroll the tab holder sideways by changing currentOffset in
 * 30-pixel steps. Each click updates the offset and revalidates the parent strip, whose layout
 * manager reads getCurrentOffset and shifts the holder by that amount.
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import com.garvozo.factorypmi.application.components.util.HoldDownArrowButton;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class LeftRightArrowPanel extends JPanel implements ActionListener {

	private HoldDownArrowButton leftArrowButton;
	private HoldDownArrowButton rightArrowButton;

	private int currentOffset = 0;

	public LeftRightArrowPanel() {
		super(new GridLayout(1, 2));

		initComponents();
		addComponents();
	}

	private void initComponents() {
		leftArrowButton = new HoldDownArrowButton(20, HoldDownArrowButton.ArrowDirection.LEFT);
		leftArrowButton.addActionListener(this);

		rightArrowButton = new HoldDownArrowButton(20, HoldDownArrowButton.ArrowDirection.RIGHT);
		rightArrowButton.addActionListener(this);
	}

	private void addComponents() {
		add(leftArrowButton);
		add(rightArrowButton);
	}

	public int getCurrentOffset() {
		return currentOffset;
	}

	public void setCurrentOffset(int currentOffset) {
		this.currentOffset = currentOffset;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		assert getParent() instanceof PMITabStrip;
		PMITabStrip tabStrip = (PMITabStrip) getParent();

		if (e.getSource() == leftArrowButton) {
			currentOffset -= 30;

			// Any offset of 30 or less after the step snaps to 0, so 50 becomes 20 and then 0.
			if (currentOffset <= 30) {
				currentOffset = 0;
			}
		}

		if (e.getSource() == rightArrowButton) {
			currentOffset += 30;

			// Index 1 is the tab holder because the strip moves this panel to z-order 0.
			int tabHolderWidth = tabStrip.getComponent(1).getWidth();
			int tabStripWidth = tabStrip.getWidth();

			// Largest offset that still shows the holder's right end beside the arrows: holder
			// 600, strip 400 and arrows 40 give 240.
			int delta = tabHolderWidth - tabStripWidth + this.getWidth();

			if (currentOffset >= delta) {
				currentOffset = delta;
			}
		}

		tabStrip.revalidate();
		tabStrip.repaint();
	}


}
