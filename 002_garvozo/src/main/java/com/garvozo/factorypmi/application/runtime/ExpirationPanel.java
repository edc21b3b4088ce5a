/*
 * Shows a full-window expired notice: a white panel with a left-to-right gradient and, from
 * createContent, a centered column holding a lock icon, a red bold title and two message lines.
 * Gradient colors come from resource bundle keys, and the Edge edition reads its own set of keys.
 * The main method opens the panel alone in a 1024x768 frame for previewing.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
class ExpirationPanel extends AbstractFinalPanel {

    public ExpirationPanel() {
        setBackground(Color.WHITE);

        Color left;
        Color right;

        // Edge and other editions read different keys. Red and blue are passed as the default
        // colors, used when a key gives no color.
        if (PlatformEdition.isEdge()) {
            left = BundleUtil.get().getColor("fpmi.LoginPanel.Background.Gradient.Left.Edge", Color.red);
            right = BundleUtil.get().getColor("fpmi.LoginPanel.Background.Gradient.Right.Edge", Color.blue);
        } else {
            left = BundleUtil.get().getColor("fpmi.LoginPanel.Background.Gradient.Left", Color.red);
            right = BundleUtil.get().getColor("fpmi.LoginPanel.Background.Gradient.Right", Color.blue);
        }
        setGradient(left, right);
    }

    @Override
    protected JComponent createContent() {
        // The 20% top inset pushes the single column down from the top edge. The four row slots
        // hold, in order, the icon, the title and the two body lines.
        JPanel subPanel = new JPanel(new MigLayout("center, insets 20% 0 0 0, gap 9px", "[]", "[][][][]"));

        JLabel lockImage = new JLabel();
        JLabel expiredTitle = new AntialiasLabel(BundleUtil.get().getStringLenient("fpmi.ExpirationPanel.MessageTitle"));
        expiredTitle.setFont(new Font("Dialog", Font.BOLD, 16));
        expiredTitle.setForeground(Color.RED);

        JLabel expiredMessageOne = new AntialiasLabel(
                BundleUtil.get().getStringLenient("fpmi.ExpirationPanel.MessageBody.One"));
        expiredMessageOne.setFont(new Font("Dialog", Font.BOLD, 14));

        JLabel expiredMessageTwo = new AntialiasLabel(
                BundleUtil.get().getStringLenient("fpmi.ExpirationPanel.MessageBody.Two"));
        expiredMessageTwo.setFont(new Font("Dialog", Font.PLAIN, 14));

        // If reading the image throws IOException, the failure is logged as a warning and the
        // label stays empty, so the three text lines still show.
        try {
            lockImage.setIcon(new ImageIcon(ImageIO.read(getClass().getResource("/images/trial_lock.png"))));
        } catch (IOException e) {
            LoggerEx.newBuilder().build(getClass().getSimpleName()).warnf("Error loading trial lock icon.", e);
        }

        // Each gapy 7px adds space between rows. The last line has none because nothing follows
        // it.
        subPanel.add(lockImage, "cell 0 0, alignx center, gapy 7px");
        subPanel.add(expiredTitle, "cell 0 1, alignx center, gapy 7px");
        subPanel.add(expiredMessageOne, "cell 0 2, alignx center, gapy 7px");
        subPanel.add(expiredMessageTwo, "cell 0 3, alignx center");

        return subPanel;
    }

    /**
     * Preview entry point: the panel runs without a client, and closing the frame ends the JVM.
     */
    public static void main(String[] args) {
        JFrame f = new JFrame();
        f.setContentPane(new ExpirationPanel());
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setSize(1024, 768);
        f.setVisible(true);
    }
}
