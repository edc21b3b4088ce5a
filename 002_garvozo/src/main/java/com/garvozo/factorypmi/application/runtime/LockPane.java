/*
 * A screen-lock overlay: a centered box with a header, a message naming the current user, a
 * password field, and Unlock and Logout buttons. Making it visible fills in the message, then
 * install clears the field, makes Unlock the default button, removes the window's menu bar and
 * focuses the field. Unlock logs in again as the current user with the typed password. On success,
 * uninstall restores the menu and calls runtimePanel.unlockScreen. Logout does the same
 * restoration and then calls runtimePanel.logout. ClientLockedEvent is a small value holding
 * locked and obscure flags.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.components.touchscreen.AlphaNumericKeypadDialog;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.builtin.ClientSystemUtilities;
import com.garvozo.factorypmi.application.script.builtin.SecurityUtilities;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.vision.api.client.components.touchscreen.KeyboardRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.MatteBorder;

public class LockPane extends AbstractOverlayPanel implements ActionListener {
    ClientPanel runtimePanel;

    JPasswordField passwordField;
    JLabel label;
    JButton okBtn;
    JButton logoutBtn;

    /**
     * The window's menu bar, held while the screen is locked so uninstall can put it back. It is
     * null when unlocked.
     */
    JMenuBar menu;

    public LockPane(ClientPanel runtimePanel) {
        this.runtimePanel = runtimePanel;
        initComponents();
        initEvents();
    }

    protected void initEvents() {
        addMouseEventConsumer();

        okBtn.addActionListener(this);
        logoutBtn.addActionListener(this);
        // With no app, nothing happens. The mobile flag is checked first and requests the
        // on-screen keyboard. Otherwise, touchscreen mode opens a modal keypad dialog seeded with
        // the current text, and its result replaces the field.
        passwordField.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                FPMIApp app = runtimePanel.getApp();
                if (app == null) {
                    return;
                }
                if ((app.getSystemUtil().getSystemFlags()
                        & ClientSystemUtilities.MOBILE_FLAG) != 0) {
                    KeyboardRequester.requestKeyboard(passwordField, KeyboardRequester.KeyboardStyle.Alpha_Single_Line);
                } else if (app.isTouchscreenMode()) {
                    passwordField.setText(AlphaNumericKeypadDialog.showAlphaNumericDialog(runtimePanel,
                            new String(passwordField.getPassword()), 18, true));
                }
            }
        });
    }

    /**
     * Vertical glue above and below centers lockMain vertically, and the 250x300 maximum size
     * stops BoxLayout from stretching it.
     */
    protected void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        final JPanel lockMain = new JPanel(new BorderLayout());
        lockMain.setOpaque(true);
        lockMain.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        JLabel header = new AntialiasLabel(TranslationUtils._t("fpmi.LockPane.ScreenLocked"));
        header.setIcon(new ImageIcon(LockPane.this.getClass().getResource("/images/lock_24.png")));
        header.setOpaque(true);
        header.setBackground(Color.DARK_GRAY);
        header.setForeground(Color.WHITE);
        header.setHorizontalAlignment(SwingConstants.CENTER);
        header.setFont(header.getFont().deriveFont(22.0f));
        header.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 3, 0, Color.lightGray),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));

        final Box pwdBox = Box.createVerticalBox();
        passwordField = new JPasswordField();
        JLabel pwdLabel = new JLabel(TranslationUtils._t("fpmi.LockPane.Password"));
        pwdLabel.setAlignmentX(LEFT_ALIGNMENT);
        passwordField.setAlignmentX(LEFT_ALIGNMENT);
        passwordField.setEchoChar('\u2022');
        pwdBox.add(Box.createVerticalStrut(10));
        pwdBox.add(pwdLabel);
        pwdBox.add(passwordField);
        pwdBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        JPanel center = new JPanel(new BorderLayout());
        label = new JLabel(TranslationUtils._t("fpmi.LockPane.MessageGeneric"));
        label.setHorizontalAlignment(SwingConstants.CENTER);

        center.add(label, BorderLayout.NORTH);
        center.add(pwdBox);

        okBtn = new JButton(TranslationUtils._t("fpmi.LockPane.Unlock"));
        logoutBtn = new JButton(TranslationUtils._t("fpmi.LockPane.Logout"));
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        btnPanel.add(okBtn);
        btnPanel.add(logoutBtn);

        lockMain.add(header, BorderLayout.NORTH);
        lockMain.add(center, BorderLayout.CENTER);
        lockMain.add(btnPanel, BorderLayout.SOUTH);

        lockMain.setMaximumSize(new Dimension(250, 300));

        add(Box.createVerticalGlue());
        add(lockMain);
        add(Box.createVerticalGlue());

        // An empty set of up-cycle keys means no key moves focus up out of this pane's focus
        // cycle.
        Set<KeyStroke> emptySet = new HashSet<>();
        setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS, emptySet);
    }

    /**
     * The default button lets Enter unlock. Removing the menu bar keeps menu commands out of reach
     * while locked. Without a root pane, the method only clears the field and requests focus.
     */
    private void install() {
        passwordField.setText("");
        JRootPane rootPane = SwingUtilities.getRootPane(this);
        if (rootPane != null) {
            rootPane.setDefaultButton(okBtn);
            menu = rootPane.getJMenuBar();
            rootPane.setJMenuBar(null);
        }

        Later.focus(passwordField);
    }

    /**
     * The menu is restored only if install saved one, and it is cleared so a second call cannot
     * restore a stale bar.
     */
    private void uninstall() {
        passwordField.setText("");
        JRootPane rootPane = SwingUtilities.getRootPane(this);
        if (rootPane != null) {
            if (menu != null) {
                rootPane.setJMenuBar(menu);
                menu = null;
            }
        }
        runtimePanel.unlockScreen();
    }

    /**
     * The label text is set before the pane is shown so it never appears with an old user name.
     * Hiding the pane does not run uninstall.
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            label.setText(TranslationUtils._t("fpmi.LockPane.Message",
                    GatewayConnectionManager.getInstance().getUsername()));
        }

        super.setVisible(b);

        if (b) {
            install();
        }
    }

    /**
     * A failed login throws, shows the error and leaves the pane locked with the typed text still
     * in place. Logout runs uninstall, including unlockScreen, before runtimePanel.logout.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okBtn) {
            try {
                String username = GatewayConnectionManager.getInstance().getUsername();
                String password = new String(passwordField.getPassword());
                SecurityUtilities.login(username, password);
                uninstall();
            } catch (Exception ex) {
                ErrorUtil.showError(TranslationUtils._t("fpmi.LockPane.LoginFail"), ex);
            }
        } else if (e.getSource() == logoutBtn) {
            uninstall();
            runtimePanel.logout();
        }
    }

    /**
     * Immutable carrier of the locked and obscure flags, both fixed at construction.
     */
    public static class ClientLockedEvent {
        private final boolean locked, obscure;

        public ClientLockedEvent(boolean locked, boolean obscure) {
            this.locked = locked;
            this.obscure = obscure;
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isObscure() {
            return obscure;
        }
    }
}
