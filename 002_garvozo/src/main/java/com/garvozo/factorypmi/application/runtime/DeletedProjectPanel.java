/*
 * Final panel showing a centered, localized message that the project was deleted, built from an
 * HTML label.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.common.BundleUtil;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DeletedProjectPanel extends AbstractFinalPanel {

    @Override
    protected JComponent createContent() {
        // MigLayout centers the content both ways and wraps after each component, giving a single
        // column.
        JPanel panel = new JPanel(new MigLayout("align 50% 50%,wrap 1"));
        // Not opaque, so the background painted by the enclosing final panel shows through.
        panel.setOpaque(false);

        JLabel label = new AntialiasLabel(createMessage());

        panel.add(label);

        return panel;
    }

    /**
     * The text begins with <html>, so the Swing label renders it as HTML styled by the inline CSS:
     * a 26pt header above a 14pt message, both read from the resource bundle.
     */
    private String createMessage() {
        StringBuilder info = new StringBuilder();
        info.append("<html><head><style type=\"text/css\">")
            .append("body {font-family:sans-serif; font-weight: normal;}\n")
            .append("p {font-size: 14pt;}\n")
            .append("h1 {font-size: 26pt; margin-bottom: 10pt; font-weight: normal;}\n")
            .append("</style></head>");

        info.append("<body>")
            .append("<h1>")
            .append(BundleUtil.i18n("fpmi.DeletedProjectPanel.Header"))
            .append("</h1>")
            .append("<p>")
            .append(BundleUtil.i18n("fpmi.DeletedProjectPanel.Message"));

        return info.toString();
    }
}
