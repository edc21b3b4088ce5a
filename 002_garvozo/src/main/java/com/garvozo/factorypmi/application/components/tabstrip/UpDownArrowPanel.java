package com.garvozo.factorypmi.application.components.tabstrip;

import com.garvozo.factorypmi.application.components.util.HoldDownArrowButton;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Two arrow buttons, side by side, that scroll the tab holder of a vertical tab strip in 30-pixel
 * steps. currentOffset is read by the strip's layout manager on each layout.
 */
public class UpDownArrowPanel extends JPanel implements ActionListener {

	private HoldDownArrowButton upArrowButton;
	private HoldDownArrowButton downArrowButton;

	private int currentOffset = 0;

	public UpDownArrowPanel() {
		super(new GridLayout(1, 2));

		upArrowButton = new HoldDownArrowButton(20, HoldDownArrowButton.ArrowDirection.UP);
		upArrowButton.addActionListener(this);

		downArrowButton = new HoldDownArrowButton(20, HoldDownArrowButton.ArrowDirection.DOWN);
		downArrowButton.addActionListener(this);

		add(upArrowButton);
		add(downArrowButton);
	}

	public int getCurrentOffset() {
		return currentOffset;
	}

	public void setCurrentOffset(int currentOffset) {
		this.currentOffset = currentOffset;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// This panel must sit directly in a PMITabStrip, or the cast fails.
		PMITabStrip tabStrip = (PMITabStrip) getParent();

		if (e.getSource() == upArrowButton) {
			// Scrolling up stops at offset 0.
			currentOffset = Math.max(0, currentOffset - 30);
		}

		if (e.getSource() == downArrowButton) {
			currentOffset += 30;

			// Index 1 is the tab holder because PMITabStrip moves the arrow panel to z-order 0. The
			// largest offset lets the last tab end at the arrows' top edge.
			int tabHolderHeight = tabStrip.getComponent(1).getHeight();
			// For example, a 500-pixel holder in a 300-pixel strip with 20-pixel arrows gives a
			// largest offset of 220.
			int delta = Math.max(0, tabHolderHeight - tabStrip.getHeight() + this.getHeight());

			if (currentOffset >= delta) {
				currentOffset = delta;
			}
		}

		// revalidate makes the strip's layout manager re-read currentOffset.
		tabStrip.revalidate();
		tabStrip.repaint();
	}
}
