package com.garvozo.vision.api.client.login;

import com.garvozo.factorypmi.application.model.properties.LoginProps;

import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Base class for panels that draw the login screen.
 */
public abstract class LoginScreenPainter extends JPanel {

	public LoginScreenPainter() {
		super();
	}

	public LoginScreenPainter(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Subclasses get the frame, the project's title and description, login properties and the login and themes buttons, and
	 * lay them out here.
	 */
	public abstract void init(JComponent pmiApplicationFrame, String projectTitle, String projectDescription,
			LoginProps props, JButton loginButton, JToggleButton themesPopupButton);
}
