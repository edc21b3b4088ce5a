/*
 * Builds the notice that fills the client panel when a session is terminated: an orange-yellow
 * panel holding a centered HTML label whose body names the given user.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

import javax.swing.JComponent;
import javax.swing.JLabel;

class TerminatedPanel extends AbstractFinalPanel {
	
	String user;

	public TerminatedPanel(String user) {
		super(true);
		// Stored before initComponents() runs, so the field already holds the user during that
		// call.
		this.user = user;
		setBackground(TypeUtilities.toColor("#FFCC00"));
		initComponents();
	}

	@Override
	protected JComponent createContent() {
		StringBuilder info = new StringBuilder();
		info.append("<html><head><style type=\"text/css\">");
		info.append("body {font-family:arial,sans-serif; font-weight: normal;}\n");
		info.append("p {width: 450pt; font-size: 14pt;}\n");
		info.append("h1 {font-size: 26pt; margin-bottom: 10pt; font-weight: normal;}\n");
		info.append("</style></head>");
		info.append("<body>");
		info.append("<h1>").append(BundleUtil.get().getStringLenient("fpmi.TerminatedPanel.MessageTitle")).append("</h1>");
		// The user string is the argument substituted into the localized body message.
		info.append("<p>").append(BundleUtil.get().getStringLenient("fpmi.TerminatedPanel.MessageBody", user));
		JLabel label = new AntialiasLabel(info.toString());
		label.setForeground(TypeUtilities.toColor("#1D3144"));
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setVerticalAlignment(JLabel.CENTER);
		return label;
	}
}
