package com.garvozo.factorypmi.designer.model;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.gateway.DesignerGatewayConnection;
import com.garvozo.ignition.designer.host.DesignerHost;
import com.garvozo.ignition.designer.host.DesignerLaunchContext;
import com.garvozo.ignition.designer.model.DesignerContextImpl;
import com.garvozo.ignition.designer.model.StatusBar;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The Vision designer module started as the designer starts it: the designer's context (the
 * example designer host's) holding a project, preferences, the project browser root and a status
 * bar, a gateway connection whose functions the test answers, and the module's startup. The
 * serializers the context makes carry the module's delegates, as the designer's do.
 */
public final class DesignerHarness {
    public final VisionDesignerImpl hook = new VisionDesignerImpl();
    public final DesignableProject project = new DesignableProject("test");
    public final Gateway gateway = new Gateway();
    public final DesignerContextImpl context;
    public final MutableNavTreeNode browserRoot;
    public final StatusBar statusBar;
    public final List<SearchProvider> registeredSearchProviders;
    public final List<Class<?>> propertyEditors;

    /** The gateway: each function is answered by its handler; others fail with 404. */
    public static final class Gateway extends DesignerGatewayConnection {
        /**
         * Handlers may be added and read from different threads, so the map is concurrent.
         */
        public final Map<String, Function<Serializable[], Object>> handlers = new ConcurrentHashMap<>();

        Gateway() {
            super(null);
        }

        Object answer(String function, Serializable[] args) throws GatewayException {
            Function<Serializable[], Object> h = handlers.get(function);
            // A function with no handler fails with 404 naming it, rather than returning null.
            if (h == null) {
                throw new GatewayException(404, "No handler for " + function);
            }
            return h.apply(args);
        }
    }

    private DesignerHarness() throws Exception {
        // These are answered before connect at 507, which goes through the same handlers.
        gateway.handlers.put("Gateway.connect", a -> "session");
        gateway.handlers.put("Platform.getTimeZone", a -> "UTC");
        gateway.handlers.put("Redundancy.getNodeRole", a -> "Independent");
        // Every gateway call is routed to answer; this must be set before connect so that no real
        // gateway is asked.
        AbstractGatewayConnection.setInvokerFactory(url -> (function, args, timeout) -> gateway.answer(function, args));
        GatewayConnectionManager.setConnection(gateway);
        // The URL is never contacted, since the invoker factory answers every call.
        gateway.connect(Collections.singletonList(new HttpURL("localhost", 8088, 8043, false)));

        DesignerLaunchContext launch = new DesignerLaunchContext(new GatewayAddress("http", "localhost", 8088),
            project.getName(), Path.of(System.getProperty("java.io.tmpdir"), "designer-test"));
        context = new DesignerContextImpl(launch, project, new PersistentProperties());
        context.addModule(DesignerHost.VISION, hook);
        browserRoot = context.getProjectBrowserRoot();
        statusBar = context.getStatusBar();
        registeredSearchProviders = context.getSearchProviders();
        propertyEditors = context.getPropertyEditors();
    }

    /**
     * The example designer on the sample project of the example gateway's settings (its projects
     * folder), logged in as the settings' user to that gateway served at the port; no error dialogs.
     */
    public static DesignerHost openSample(Properties settings, int port, Path cacheDir) throws Exception {
        // Error dialogs are turned off; the invoker factory a harness may have set is cleared, so
        // its handlers do not answer this designer's calls.
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        AbstractGatewayConnection.setInvokerFactory(null);
        DesignerLaunchContext launch = new DesignerLaunchContext(new GatewayAddress("http", "127.0.0.1", port), "sample", cacheDir);
        return DesignerHost.open(Path.of(settings.getProperty("projects"), "sample"), launch,
            settings.getProperty("user"), settings.getProperty("password"));
    }

    /** Starts the module in a new designer (on the event thread, as the designer does). */
    public static DesignerHarness start() throws Exception {
        DesignerHarness h = new DesignerHarness();
        // The Runnable cannot throw the checked exception, so it is kept and rethrown on the
        // calling thread.
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                h.context.startModules();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        // Lets events queued by startup run before the harness is used.
        flush();
        return h;
    }

    private JFrame frame;

    /** Shows the workspace in a frame (once), so that its windows are laid out on screen. */
    public void show() throws Exception {
        // Called again, it does nothing; frame is set inside invokeAndWait, so it is set once that
        // returns.
        if (frame != null) {
            return;
        }
        EventQueue.invokeAndWait(() -> {
            frame = new JFrame("designer");
            frame.getContentPane().add(hook.getWorkspace().getWorkspace());
            frame.setSize(1200, 900);
            frame.setVisible(true);
        });
        flush();
    }

    /**
     * Creates a popup window through the designer's new window action, answering its dialog. The
     * window opens in the workspace on screen, as in the designer, so that it is laid out.
     */
    public FPMIWindow newWindow(String name) throws Exception {
        show();
        // The answering thread starts before the action is queued; invokeLater is used because the
        // name dialog is modal and would block invokeAndWait.
        answerNextDialog(name);
        EventQueue.invokeLater(() -> hook.newPopupWindow(null));
        // Done once the selected container is the window of that name.
        await(() -> hook.getWorkspace().getSelectedContainer() instanceof FPMIWindow w
            && name.equals(w.getName()));
        return (FPMIWindow) hook.getWorkspace().getSelectedContainer();
    }

    /** The module's palette item of the component class. */
    public PaletteItem paletteItem(Class<?> type) {
        return paletteItem(hook, type);
    }

    /** The palette item of the component class in the module's palette. */
    public static PaletteItem paletteItem(VisionDesignerImpl vision, Class<?> type) {
        // Items are matched by the bean descriptor name of the class; an AssertionError follows if
        // none matches.
        String name = BeanInfoFactory.getBeanInfo(type).getBeanDescriptor().getName();
        for (int g = 0; g < vision.getPalette().getSize(); g++) {
            PaletteItemGroup group = vision.getPalette().getGroupAt(g);
            for (int i = 0; i < group.getSize(); i++) {
                if (group.getPaletteItem(i).getName().equals(name)) {
                    return group.getPaletteItem(i);
                }
            }
        }
        throw new AssertionError("No palette item for " + type);
    }

    /** Runs the task on the event thread and gives its result. */
    public static <T> T onEdt(Callable<T> c) throws Exception {
        // The arrays carry the result and a thrown Exception out of the lambda; an Error such as a
        // failed assertion is not caught and reaches the caller wrapped by invokeAndWait.
        Object[] r = new Object[1];
        Exception[] f = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                r[0] = c.call();
            } catch (Exception e) {
                f[0] = e;
            }
        });
        if (f[0] != null) {
            throw f[0];
        }
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    public void stop() throws Exception {
        EventQueue.invokeAndWait(() -> {
            // Disposes every window of the JVM, including dialogs left open, not only this
            // designer's.
            context.shutdown();
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Lets the event queue run what was queued so far. */
    public static void flush() throws Exception {
        // Run twice: a task queued while the first batch runs is run by the second.
        EventQueue.invokeAndWait(() -> {
        });
        EventQueue.invokeAndWait(() -> {
        });
    }

    /** Waits (up to 10 s) until the condition holds, letting the event queue run. */
    public static void await(BooleanSupplier condition) throws Exception {
        await(condition, 10000);
    }

    /** Waits (up to the given milliseconds) until the condition holds, letting the event queue run. */
    public static void await(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any flush, so one that already holds returns at once;
        // otherwise each round flushes, then sleeps 20 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            flush();
            Thread.sleep(20);
        }
    }

    /** The message of the option dialog that answerNextDialogs answered last. */
    public static volatile Object answeredMessage;

    /** Answers the next option dialog that shows, as answerNextDialogs does. */
    public static Thread answerNextDialog(String text) {
        return answerNextDialogs(text);
    }

    /**
     * Answers the next option dialogs that show, one text each (each within 10 s of the one
     * before): its text field, if it has one, gets the text (when not null), then OK is pressed. A
     * dialog already showing (one that an earlier test left open) is not a next one.
     */
    public static Thread answerNextDialogs(String... texts) {
        // Windows already showing are counted as answered, so a dialog an earlier test left open
        // is passed over.
        Set<Window> answered = new HashSet<>(Arrays.stream(Window.getWindows()).filter(Window::isShowing).toList());
        Thread t = new Thread(() -> {
            int next = 0;
            // The deadline restarts after each answered dialog, so each one gets its own 10 s; the
            // thread ends when all texts are used or the time runs out.
            for (long end = System.currentTimeMillis() + 10000; next < texts.length && System.currentTimeMillis() < end; ) {
                for (Window w : Window.getWindows()) {
                    // Only showing dialogs that hold an option pane are answered.
                    JOptionPane pane = w instanceof JDialog && w.isShowing() && !answered.contains(w) ? find(w, JOptionPane.class) : null;
                    if (pane != null && next < texts.length) {
                        answered.add(w);
                        String text = texts[next++];
                        end = System.currentTimeMillis() + 10000;
                        // The pane is changed on the event thread; text is this dialog's own
                        // entry.
                        EventQueue.invokeLater(() -> {
                            JTextField field = find(pane, JTextField.class);
                            if (field != null && text != null) {
                                field.setText(text);
                            }
                            answeredMessage = pane.getMessage();
                            // The input value is what an input dialog returns, null when there is
                            // no text field; setting the value to OK closes the dialog.
                            pane.setInputValue(field == null ? null : field.getText());
                            pane.setValue(JOptionPane.OK_OPTION);
                        });
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt stops the answering.
                    return;
                }
            }
        });
        // Daemon, so a thread still waiting does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static <T> T find(Component c, Class<T> type) {
        return find(c, type, x -> true);
    }

    /** The first component of the type in the tree (the component itself first) that meets the condition, or null. */
    public static <T> T find(Component c, Class<T> type, Predicate<? super T> which) {
        // The component itself is tested first, then its children depth first.
        if (type.isInstance(c) && which.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A proxy of the interface answering from the map, and null, false or 0 for the rest. */
    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(DesignerHarness.class.getClassLoader(), new Class<?>[]{type},
            (p, m, args) -> answer(p, m, args, answers));
    }

    private static Object answer(Object p, Method m, Object[] args, Map<String, Object> answers)
            throws Throwable {
        String n = m.getName();
        // Answers are looked up by method name alone, so overloads share one answer, and an entry
        // overrides equals, hashCode and toString too.
        if (answers.containsKey(n)) {
            return answers.get(n);
        }
        switch (n) {
            case "equals":
                // Equal only to the proxy itself.
                return p == args[0];
            case "hashCode":
                return System.identityHashCode(p);
            case "toString":
                return m.getDeclaringClass().getSimpleName();
            default:
                break;
        }
        if (m.isDefault()) {
            // Default methods run their own body.
            return InvocationHandler.invokeDefault(p, m, args);
        }
        Class<?> r = m.getReturnType();
        if (r == boolean.class) {
            return false;
        }
        if (r.isPrimitive() && r != void.class) {
            // The boxed zero must have the return type's class for long, double and float.
            return r == long.class ? 0L : r == double.class ? 0d : r == float.class ? 0f : 0;
        }
        return null;
    }
}
