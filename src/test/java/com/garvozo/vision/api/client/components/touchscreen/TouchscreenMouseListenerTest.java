package com.garvozo.vision.api.client.components.touchscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.application.components.touchscreen.NumericKeypadDialog;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilitiesForDesktop;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TouchscreenMouseListenerTest {

    @BeforeAll
    static void clientLocalization() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /** The container a window gives its components: it hands them the client context. */
    private static class Root extends JPanel implements ComponentLifecycle {
        private final VisionClientContext context;

        Root(VisionClientContext context) {
            this.context = context;
        }

        public void startupComponent(VisionClientContext context) {
        }

        public void shutdownComponent() {
        }

        public VisionClientContext getAppContext() {
            return context;
        }
    }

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
        VisionClientContext context = (VisionClientContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VisionClientContext.class}, (p, m, a) -> m.getName().equals("getGuiUtil") ? gui : null);

        CompletableFuture<Integer> entered = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            PMINumericTextField field = new PMINumericTextField();
            field.setIntValue(3);
            Root root = new Root(context);
            root.add(field);
            // presses keys on the keypad once it shows (the click waits while the modal keypad is open)
            Timer typist = new Timer(50, null);
            typist.addActionListener(e -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof NumericKeypadDialog d && d.isShowing()) {
                        typist.stop();
                        for (String k : new String[]{"key-clear", "key-4", "key-2", "key-enter"}) {
                            key(d.getContentPane(), k).doClick();
                        }
                    }
                }
            });
            typist.start();
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1,
                    false, MouseEvent.BUTTON1));
            typist.stop();
            entered.complete(field.getIntValue());
        });
        assertEquals(42, entered.get(20, TimeUnit.SECONDS));
    }
}
