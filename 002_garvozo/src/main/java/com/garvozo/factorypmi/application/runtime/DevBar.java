/*
 * A blue strip with a bold white localized label that adds itself to a ClientPanel under the SOUTH
 * constraint and removes itself again, tracking attachment in its own flag so repeated show or
 * hide calls do nothing.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DevBar extends JPanel {
	
	private static final Color BACKGROUND = new Color(0x3272D9);
	
	boolean showing = false;
	
	ClientPanel panel;
	JLabel label;
	
	public DevBar(ClientPanel panel) {
		this.panel = panel;
		setOpaque(true);
		setBackground(BACKGROUND);

		label = new JLabel(BundleUtil.i18n("fpmi.Licensing.Development"));
		label.setFont(new Font("Dialog", Font.BOLD, 11));
		label.setForeground(Color.WHITE);
		
		add(label);
	}
	
	public void showBar() {
		if (!showing) {
			panel.add(this, BorderLayout.SOUTH);
			panel.revalidate();
			panel.repaint();
			showing = true;
		}
	}
	
	/**
	 * Overrides Swing's check to report only the attachment flag, not whether any ancestor is
	 * visible.
	 */
	@Override
	public boolean isShowing() {
		return showing;
	}
	
	public void hideBar() {
		if (showing) {
			panel.remove(this);
			panel.revalidate();
			panel.repaint();
			showing = false;
		}
	}
}
