/*
 * A notice bar announcing an available update. Its background colour comes from the resource
 * bundle, with orange as the fallback. Its message label is the base label with a refresh icon
 * added.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class UpdateAvailableInfoBar extends InfoBar {
    UpdateAvailableInfoBar(ClientPanel clientPanel, ClientContextImpl clientContext) {
        super(clientPanel, clientContext);

        Color color = BundleUtil.get().getColor("fpmi.RuntimeMenu.UpdateNotification.Background", Color.ORANGE);
        setBackground(color);
    }

    @Override
    protected JLabel newMessageLabel() {
        JLabel message = super.newMessageLabel();
        message.setIcon(new ImageIcon(getClass().getResource("/images/nav_refresh_white.png")));

        return message;
    }
}
