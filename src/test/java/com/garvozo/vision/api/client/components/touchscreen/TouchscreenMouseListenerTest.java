/*
 * Tests that clicking text components in touchscreen mode opens an on-screen keypad, and that the
 * keys pressed reach the component and its bound tag. The keypad is a modal dialog, so touch()
 * starts a Swing timer before dispatching the mouse release. The release blocks while the keypad
 * is open, and the timer, still ticking on the event thread, finds the shown keypad and clicks the
 * named keys. Both tests need a display and are skipped when headless. The first test builds a
 * minimal context by proxy, and the second uses a full client harness with real tags.
 */
package com.garvozo.vision.api.client.components.touchscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.SimpleBoundTagAdapter;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.PMIFormattedTextField;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.application.components.PMITextArea;
import com.garvozo.factorypmi.application.components.touchscreen.AlphaNumericKeypadDialog;
import com.garvozo.factorypmi.application.components.touchscreen.NumericKeypadDialog;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilitiesForDesktop;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TouchscreenMouseListenerTest {

    @BeforeAll
    static void clientLocalization() {
        // The instance is not kept; only constructing it before any test matters.
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /** The container a window gives its components: it hands them the client context. */
    private static class Root extends JPanel implements ComponentLifecycle {
        private final VisionClientContext context;

        Root(VisionClientContext context) {
            this.context = context;
        }

        /**
         * The lifecycle methods do nothing; the container exists only so components can reach the
         * context through getAppContext.
         */
        public void startupComponent(VisionClientContext context) {
        }

        public void shutdownComponent() {
        }

        public VisionClientContext getAppContext() {
            return context;
        }
    }

    /**
     * Depth-first search through nested containers for a button with the given component name,
     * returning the first match in child order or null when there is none.
     */
    private static AbstractButton key(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton b && name.equals(child.getName())) {
                return b;
            }
            if (child instanceof Container cc) {
                AbstractButton b = key(cc, name);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    void clickOnANumericFieldInTouchscreenModeEntersTheKeypadValue() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the keypad is a dialog");
        // the client in touchscreen mode (the one setting the test provides)
        WindowUtilities gui = new WindowUtilitiesForDesktop(null, null) {
            @Override
            public boolean isTouchscreenModeEnabled() {
                return true;
            }
        };
        // The proxy answers getGuiUtil with the touchscreen-enabled utilities and returns null for
        // every other method.
        VisionClientContext context = (VisionClientContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VisionClientContext.class}, (p, m, a) -> m.getName().equals("getGuiUtil") ? gui : null);

        CompletableFuture<Integer> entered = new CompletableFuture<>();
        // All Swing work runs on the event thread; the future carries the field's final value back
        // to the test thread.
        SwingUtilities.invokeLater(() -> {
            PMINumericTextField field = new PMINumericTextField();
            field.setIntValue(3);
            Root root = new Root(context);
            root.add(field);
            // Clear, then 4 and 2, then enter: the starting 3 is replaced and the field holds 42.
            touch(field, NumericKeypadDialog.class, "key-clear", "key-4", "key-2", "key-enter");
            entered.complete(field.getIntValue());
        });
        // Waits up to 20 seconds for the event-thread work, failing if the keypad never completes.
        assertEquals(42, entered.get(20, TimeUnit.SECONDS));
    }

    /** Clicks the component and presses the keys on the keypad once it shows (the click waits while the modal keypad is open). */
    private static void touch(Component c, Class<? extends JDialog> keypad, String... keys) {
        // Polls every 50 ms; its ticks still run while the modal keypad holds the dispatch below.
        Timer typist = new Timer(50, null);
        typist.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                if (keypad.isInstance(w) && w.isShowing()) {
                    // Stopped before the keys are pressed so that a later tick cannot press them a
                    // second time.
                    typist.stop();
                    for (String k : keys) {
                        key(((JDialog) w).getContentPane(), k).doClick();
                    }
                }
            }
        });
        typist.start();
        // A left-button release at (5, 5) with a click count of one is the touch that opens the
        // keypad.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        // Stops the timer in case no keypad appeared, so it does not go on polling.
        typist.stop();
    }

    @Test
    void keyboardValueTypedIntoATextAreaAndAFormattedFieldReachesTheirBoundTags(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the keyboard is a dialog");
        // Both tags start as "x" so the test can tell when the bindings have delivered their first
        // value.
        ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant")).tag("[default]Memo", "x").tag("[default]Code", "x");
        FPMIWindow window = new FPMIWindow("Main");
        PMITextArea area = new PMITextArea();
        PMIFormattedTextField field = new PMIFormattedTextField();
        // The pattern accepts lowercase letters and digits, so "42" passes validation.
        field.setValidationPattern("[a-z0-9]*");
        Map<JComponent, String> tags = Map.of(area, "[default]Memo", field, "[default]Code");
        // Binds the area's text and the field's committedValue bidirectionally to their tags, so
        // values entered on the keypad are written back to the tags.
        tags.forEach((c, tag) -> {
            window.getRootContainer().addComponent(c);
            SimpleBoundTagAdapter a = new SimpleBoundTagAdapter();
            a.setTagPathString(tag);
            a.setBidirectional(true);
            ClientHarness.bind(window, c, c == area ? "text" : "committedValue", String.class, a);
        });
        try {
            // Touchscreen mode is set on the client application before the window opens.
            client.app().setTouchscreenMode(true);
            client.open(window);
            // Waits until both components show the tags' initial "x", so the bindings are live
            // before any typing.
            ClientHarness.await(() -> "x".equals(area.getText()) && "x".equals(field.getCommittedValue()));
            EventQueue.invokeAndWait(() -> {
                // The text area is clicked through its viewport's view, the component that
                // receives the mouse; both components use the alphanumeric keypad.
                touch(area.getViewport().getView(), AlphaNumericKeypadDialog.class, "key-clear", "key-h", "key-i", "key-enter");
                touch(field, AlphaNumericKeypadDialog.class, "key-clear", "key-4", "key-2", "key-enter");
            });
            // The tags can reach "hi" and "42" only through the bidirectional bindings.
            ClientHarness.await(() -> "hi".equals(client.tag("[default]Memo").getValue()) && "42".equals(client.tag("[default]Code").getValue()));
        } finally {
            // The window is shut down on the event thread even when an assertion fails, and then
            // the client is closed.
            EventQueue.invokeAndWait(window::shutdown);
            client.close();
        }
    }
}
