/*
 * Shows a harness client's login screen after logout in a real frame and checks two things about
 * it: that the auto-login button lies wholly inside the panel, and that cancelling the touchscreen
 * keypad leaves the username untouched. Each test needs a display and builds the screen through
 * loginScreen, and the shared frame is disposed after each test.
 */
package com.garvozo.factorypmi.application.runtime;

import static com.garvozo.factorypmi.application.runtime.ClientHarness.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.factorypmi.application.components.touchscreen.AlphaNumericKeypadDialog;
import com.garvozo.factorypmi.application.runtime.login.LoginPanel;
import com.garvozo.ignition.common.project.RuntimeProject;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The login screen a client shows after logout, in a project with auto-login credentials. */
class LoginPanelTest {
    @TempDir
    Path dir;
    private final JFrame shown = new JFrame();

    @BeforeEach
    void needsDisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the login screen and keypad need a display");
    }

    /** The login panel after logout, in a window on the screen. */
    private LoginPanel loginScreen(ClientHarness client) throws Exception {
        // Set before the logout, so the login screen that the logout brings up has auto-login
        // credentials to offer.
        client.context.getLoginProps().setAutoLoginUsername("guest");
        EventQueue.invokeAndWait(() -> {
            client.panel.logout();
            shown.getContentPane().add(client.panel);
            shown.setSize(1000, 700);
            shown.setVisible(true);
        });
        // Waits until layout has given the panel a height; before that, the bounds comparisons
        // would only compare zeros.
        ClientHarness.await(() -> find(client.panel, LoginPanel.class, null).getHeight() > 0);
        return find(client.panel, LoginPanel.class, null);
    }

    @AfterEach
    void dispose() throws Exception {
        EventQueue.invokeAndWait(shown::dispose);
    }

    @Test
    void theAutoLoginButtonIsWholeInTheLoginPanel() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            LoginPanel login = loginScreen(client);
            EventQueue.invokeAndWait(() -> {
                JButton auto = login.getAutoLoginButton();
                assertTrue(auto.isVisible());
                assertTrue(auto.getHeight() > 0);
                // The button's bottom edge must not pass the panel's bottom; when it does, the
                // message carries both sizes.
                assertTrue(auto.getY() + auto.getHeight() <= login.getHeight(),
                    auto.getBounds() + " out of " + login.getSize());
            });
        }
    }

    @Test
    void aCancelledTouchscreenKeypadKeepsTheFieldsText() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            LoginPanel login = loginScreen(client);
            // The Swing timer repeats every 300 ms on the event thread and clicks z and then
            // cancel on whichever keypad dialog is showing, so the typed key is what the cancel
            // must discard.
            Timer cancel = new Timer(300, e -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof AlphaNumericKeypadDialog d && w.isShowing()) {
                        find(d.getContentPane(), AbstractButton.class, "key-z").doClick();
                        find(d.getContentPane(), AbstractButton.class, "key-cancel").doClick();
                    }
                }
            });
            cancel.start();
            try {
                EventQueue.invokeAndWait(() -> {
                    login.setTouchscreen(true);
                    login.getUsername().setText("operator");
                    // A single left-button press at 5,5 is dispatched straight to the field, as a
                    // touch on it would be.
                    login.getUsername().dispatchEvent(new MouseEvent(login.getUsername(), MouseEvent.MOUSE_PRESSED,
                        System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                });
            } finally {
                // Stopped in finally so that the repeating timer never keeps clicking after the
                // test, even when the block throws.
                cancel.stop();
            }
            assertEquals("operator", login.getUsername().getText());
        }
    }
}
