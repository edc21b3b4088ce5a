/*
 * Paints the full login screen around a login panel supplied by the caller. At the top is a
 * gradient header with the project's icon, title and welcome text, plus optional touchscreen and
 * exit buttons. Below it is a content area that holds the panel above a gradient footer showing a
 * logo. init builds everything: it picks the background and gradient colors by platform edition
 * and passes the gradient colors to both sections, so header and footer match. Each section sits
 * in its own borderless scroll pane.
 */
package com.garvozo.factorypmi.application.runtime.login;

import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.vision.api.client.login.LoginScreenPainter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class IgnitionLoginScreen extends LoginScreenPainter {

    public IgnitionLoginScreen() {
        // One column and two rows with zero edge gaps: the header gets at least 100px and prefers
        // 20% of the height, while the content prefers 70% and may shrink to zero.
        super(new MigLayout("fill", "0[200px]0", "0[100px:20%]0[0:70%]0"));
    }

    @Override
    public void init(
        JComponent loginPanel,
        String projectTitle,
        String projectDescription,
        LoginProps loginProps,
        JButton exitButton,
        JToggleButton touchscreenButton
    ) {

        Color bgColor;
        Color gradientLeft;
        Color gradientRight;
        // Each color comes from the resource bundle with a fallback, and Edge editions read keys
        // ending in .Edge.
        if(PlatformEdition.isEdge()) {
            bgColor = BundleUtil.get().getColor("fpmi.LoginPanel.Background.Edge", Color.DARK_GRAY);
            gradientLeft = BundleUtil.get().getColor("fpmi.LoginPanel.Background.Gradient.Left.Edge", Color.red);
            gradientRight = BundleUtil.get().getColor("fpmi.LoginPanel.Background.Gradient.Right.Edge", Color.blue);
        } else {
            bgColor = BundleUtil.get().getColor("fpmi.LoginPanel.Background", new Color(29, 49, 68));
            gradientLeft = BundleUtil.get().getColor("fpmi.LoginPanel.Background.Gradient.Left", Color.red);
            gradientRight = BundleUtil.get().getColor("fpmi.LoginPanel.Background.Gradient.Right", Color.blue);
        }


        // Login screen colors.
        setBackground(bgColor);
        setForeground(Color.WHITE);

        // The header goes in row 0 and the content in row 1, matching the two row constraints set
        // in the constructor.
        add(createHeader(projectTitle, projectDescription, loginProps, exitButton, touchscreenButton, gradientLeft, gradientRight), "cell 0 0, grow");
        add(createContent(loginPanel, gradientLeft, gradientRight), "cell 0 1, grow");
    }


    private JScrollPane createHeader(
        String projectTitle,
        String projectDescription,
        LoginProps loginProps,
        JButton exitButton,
        JToggleButton touchscreenButton,
        Color gradientLeft,
        Color gradientRight
    ) {
        // welcome panel styling.
        GradientPanel header = new GradientPanel(gradientLeft, gradientRight);
        // The label column may take up to 90% of the width, leaving the other columns for the
        // buttons.
        header.setLayout(new MigLayout("fill", "[0:90%:90%][][]", "0[]0"));

        Image projectIcon = null;
        // A configured welcome image wins. Any load failure is logged and leaves projectIcon null,
        // so the default logo is tried next.
        if (!TypeUtilities.isNullOrEmpty(loginProps.getWelcomeImage())) {
            try {
                projectIcon = ImageLoader.getInstance().loadImage(loginProps.getWelcomeImage());
            } catch (Exception e) {
                Logger.getLogger(getClass()).error("Error loading project icon.", e);
            }
        }
        // The default logo is also used when the loader returns null. If this read fails too, the
        // header shows text with no icon.
        if (projectIcon == null) {
            try {
                if(PlatformEdition.isEdge()) {
                    projectIcon = ImageIO.read(getClass().getResource("/images/default_login_logo_edge.png"));
                } else {
                    projectIcon = ImageIO.read(getClass().getResource("/images/default_login_logo.png"));
                }
            } catch (IOException e) {
                Logger.getLogger(getClass()).error("Error loading default project icon.", e);
            }
        }

        String welcome = loginProps.getWelcomeMessage();
        // A blank welcome message, including one of whitespace only, falls back to the project
        // description.
        if (StringUtils.isBlank(welcome)) {
            welcome = projectDescription;
        }
        // Joins a 24pt bold title and an 11pt welcome line into white HTML text, inserting both
        // strings as given.
        String message = "<html>" +
            "<span style=\"font-size:24pt; font-weight:bold; color: #FFFFFF;\">" + projectTitle + "</span>" +
            "<br><span style=\"font-size: 11pt; color: #FFFFFF;\">" + welcome + "</span>";
        AntialiasLabel label = new AntialiasLabel(message);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setForeground(Color.WHITE);
        if (projectIcon != null) {
            // Scales the icon to a 90px square and sets a 19px gap before the text.
            Image fitAndCenter = fitAndCenter(projectIcon, 90);
            label.setIcon(new ImageIcon(fitAndCenter));
            label.setIconTextGap(19);
        }
        // wmin 0 lets the label shrink below its preferred width when the header narrows.
        header.add(label, "cell 0 0, growx, alignx left, aligny center, wmin 0");

        // Add Touchscreen button.
        if(touchscreenButton != null) {
            // When an exit button is present, the touchscreen button moves to 140px from the right
            // edge so the exit button can take the 60px slot. Both buttons sit 40px from the top.
            if (exitButton != null) {
                header.add(touchscreenButton, "cell 2 0, pos (visual.x2 - 140) 40");
            } else {
                header.add(touchscreenButton, "cell 2 0, pos (visual.x2 - 60) 40");
            }
        }

        // Only add the Exit button if we have one.
        if (exitButton != null) {
            header.add(exitButton, "cell 2 0, pos (visual.x2 - 60) 40");
        }

        JScrollPane headerScrollPane = new JScrollPane();
        headerScrollPane.setBorder(null);
        headerScrollPane.add(header);
        // Both scrollbars are replaced and both policies are set to NEVER, so the header never
        // offers scrolling.
        headerScrollPane.setVerticalScrollBar(new HiddenScrollbar(JScrollBar.VERTICAL));
        headerScrollPane.setHorizontalScrollBar(new HiddenScrollbar(JScrollBar.HORIZONTAL));
        headerScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        headerScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        headerScrollPane.setViewportView(header);

        return headerScrollPane;
    }

    /**
     * Scales a BufferedImage to fit a size-by-size square and centers its shorter side; any other
     * Image type is returned unscaled. Example: a 200x100 image with size 90 gives aspect 2, scale
     * 0.45 and translateY 50. Rows 0..100 therefore map to 22.5..67.5, centered within 90.
     */
    private Image fitAndCenter(Image image, int size) {
        if (image instanceof BufferedImage) {
            BufferedImage buffered = (BufferedImage) image;
            float aspect = (float) buffered.getWidth() / buffered.getHeight();
            // A square image only needs resizing.
            if (aspect == 1f) {
                // Image is already square, so we can use getScaledInstance.
                return image.getScaledInstance(size, size, 0);
            } else {
                AffineTransform transform = new AffineTransform();
                // Pixels outside the scaled image stay transparent in this ARGB buffer, forming
                // the bands above and below, or beside, the picture.
                BufferedImage transformed = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                float scale = 1f;
                double translateX = 0;
                double translateY = 0;
                if (aspect > 1) {
                    // Wider than it is tall.
                    scale = (float) size / buffered.getWidth();
                    // Integer division drops half a pixel when the difference is odd: 201 minus
                    // 100 gives 50.
                    translateY = (buffered.getWidth() - buffered.getHeight()) / 2;
                } else if (aspect < 1) {
                    // Taller than it is wide.
                    scale = (float) size / buffered.getHeight();
                    translateX = (buffered.getHeight() - buffered.getWidth()) / 2;
                }
                transform.scale(scale, scale);
                // Because translate follows scale on the same transform, the offset applies first,
                // in unscaled source pixels.
                transform.translate(translateX, translateY);
                AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
                op.filter(buffered, transformed);
                return transformed;
            }
        } else {
            return image;
        }
    }

    private JScrollPane createContent(JComponent loginPanel, Color gradientLeft, Color gradientRight) {
        JLabel logo = new JLabel();
        try {
            // The footer logo always comes from the bundled resource; a failed read is logged and
            // leaves the label without an icon.
            logo.setIcon(new ImageIcon(ImageIO.read(getClass().getResource("/images/login_screen_logo.png"))));
        } catch (IOException e) {
            Logger.getLogger(getClass()).error("Error loading logo.", e);
        }

        // Logo footer panel styling.
        GradientPanel footer = new GradientPanel(gradientLeft, gradientRight);
        // The footer is fixed at 75px high, and pos 0.5al centers the logo on both axes.
        footer.setLayout(new MigLayout("fill, center", "0[]0", "0[75px!]0"));

        footer.add(logo, "cell 0 0, pos 0.5al 0.5al");

        // The login panel's row takes the height above the 75px footer: the panel's top gap is a
        // share of its height, which its preferred height leaves out.
        JPanel holder = new JPanel(new MigLayout("fill", "0[]0", "0[grow]0[75px!]0"));
        holder.add(loginPanel, "cell 0 0, grow");
        holder.add(footer, "cell 0 1, grow");

        // Unlike the header, this pane keeps the default scrollbar policies.
        JScrollPane loginScrollPane = new JScrollPane();
        loginScrollPane.setBorder(null);
        loginScrollPane.add(holder);
        loginScrollPane.setViewportView(holder);

        return loginScrollPane;
    }

    private static class GradientPanel extends JPanel {

        private final Color gradientLeft;
        private final Color gradientRight;

        GradientPanel(Color gradientLeft, Color gradientRight) {
            this.gradientLeft = gradientLeft;
            this.gradientRight = gradientRight;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The gradient runs left to right across the current width and is rebuilt on each
            // paint, so resizing stretches it. The fill covers the whole panel, painting over the
            // background that super drew.
            GradientPaint mainGradient = new GradientPaint(0, 0, gradientLeft, getWidth(), 0, gradientRight);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setPaint(mainGradient);
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    // Scrollbar that always reports itself as visible.
    private static class HiddenScrollbar extends JScrollBar {

        HiddenScrollbar(int scrollBarDirection) {
            super(scrollBarDirection);
        }

        @Override
        public boolean isVisible() {
            return true;
        }
    }
}
