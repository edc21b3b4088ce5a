// Stand-in for the host platform: the "about" contents shown in a popup window: a header, the
// title, the platform version and the project.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JPanel implements PopupWindowContents {
    private final PopupWindowParent parent;

    public AboutDialog(PopupWindowParent parent, ClientContext context, boolean designer, String title, String header) {
        super(new BorderLayout());
        this.parent = parent;
        add(new JLabel("<html><b>" + header + "</b>"), BorderLayout.NORTH);
        String project = context == null || context.getProject() == null ? "" : context.getProject().getName();
        add(new JLabel("<html>" + BundleUtil.get().getPlatformName() + " " + BundleUtil.get().getPlatformVersionString()
            + "<br>" + project), BorderLayout.CENTER);
        parent.setTitle(title);
        parent.setContents(this);
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void notifyClosed() {
        parent.close();
    }
}
