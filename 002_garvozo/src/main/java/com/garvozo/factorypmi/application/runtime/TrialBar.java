/*
 * Shows a green strip at the bottom of a ClientPanel that counts down the time left in a trial,
 * refreshed by a one-second Swing timer. The first showBar call adds the strip and starts the
 * timer; later calls only replace the expiration date. hideBar removes the strip and stops the
 * timer, and the showing flag keeps adds and removes paired.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class TrialBar extends JPanel implements ActionListener {
	public static final Color BACKGROUND = TypeUtilities.toColor("#39C16C");

	long expirationDate;
	boolean showing = false;
	ClientPanel panel;

	JLabel label;
	Timer timer;

	public TrialBar(ClientPanel panel) {
		this.panel = panel;
		setOpaque(true);
		setBackground(BACKGROUND);
		add(label = new JLabel("Trial..."));
		label.setFont(new Font("Dialog", Font.BOLD, 11));
		label.setForeground(Color.WHITE);
		timer = new Timer(1000, this);
		// The first tick comes after 50 ms, so the placeholder text is replaced almost at once
		// instead of after a full second.
		timer.setInitialDelay(50);
	}

	public void showBar(Date trialExpirationDate) {
		this.expirationDate = trialExpirationDate.getTime();

		if (!this.showing) {
			panel.add(this, BorderLayout.SOUTH);
			panel.revalidate();
			panel.repaint();
			showing = true;
			timer.start();
		}
	}

	/**
	 * Overrides Component.isShowing to report only whether showBar has attached the bar.
	 */
	public boolean isShowing() {
		return showing;
	}

	public void hideBar() {
		if (showing) {
			panel.remove(this);
			panel.revalidate();
			panel.repaint();
			showing = false;
			timer.stop();
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Past expiry the difference clamps to 0, so the label reads zero rather than going
		// negative. Example: 3,723,000 ms left gives 3723 s, which is 1 h, 2 min, 3 s.
		int timeRemaining = (int) Math.max(0, expirationDate - System.currentTimeMillis()) / 1000;
		int hours = (timeRemaining / 60) / 60;
		int minutes = (timeRemaining / 60) % 60;
		int seconds = timeRemaining % 60;

		label.setText(BundleUtil.get().getString("fpmi.ExpirationPanel.TrialFooter",
				hours, minutes, seconds));
	}
}
