package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.awt.Component;
import java.awt.Container;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.tree.TreeModel;

/**
 * What the client components of these tests run against: a gateway connection whose functions are
 * answered by handlers the test registers (recording every call), and a client context holding the
 * tag manager and an execution engine.
 */
final class ClientFixture {
    private ClientFixture() {
    }

    /** One call the client made to the gateway. */
    static final class Call {
        final String function;
        final Serializable[] args;

        Call(String function, Serializable[] args) {
            this.function = function;
            this.args = args;
        }
    }

    /** The gateway connection: each function is answered by its handler; others fail with 404. */
    static final class FakeGateway extends AbstractGatewayConnection {
        /**
         * Both collections are concurrent because client worker threads add calls while the test
         * thread reads them.
         */
        final Map<String, Function<Serializable[], Object>> handlers = new ConcurrentHashMap<>();
        final List<Call> calls = new CopyOnWriteArrayList<>();

        FakeGateway() {
            super(null);
        }

        FakeGateway on(String function, Function<Serializable[], Object> handler) {
            handlers.put(function, handler);
            return this;
        }

        /**
         * Returns a new list in call order, so later calls do not change what the caller holds.
         */
        List<Call> calls(String function) {
            List<Call> ret = new ArrayList<>();
            for (Call c : calls) {
                if (c.function.equals(function)) {
                    ret.add(c);
                }
            }
            return ret;
        }

        /**
         * The call is recorded before its handler is looked up, so calls with no handler still
         * show up in calls().
         */
        Object answer(String function, Serializable[] args) throws GatewayException {
            calls.add(new Call(function, args));
            Function<Serializable[], Object> h = handlers.get(function);
            if (h == null) {
                throw new GatewayException(404, "No handler for " + function);
            }
            return h.apply(args);
        }

        @Override
        protected int getScope() {
            return 0;
        }

        @Override
        protected AuthenticatedUser doLogin(GatewayInterface gatewayInterface, String projectName, AuthChallenge challenge) {
            return null;
        }
    }

    /** Installs a connected fake gateway as the client's gateway connection. */
    static FakeGateway gateway() throws Exception {
        FakeGateway gw = new FakeGateway();
        // These are default answers. A test's later on() for the same function replaces one, since
        // handlers are keyed by function name.
        gw.on("Gateway.connect", a -> "session").on("Platform.getTimeZone", a -> "UTC").on("Redundancy.getNodeRole", a -> "Independent");
        // Every request, for any URL, goes to this gateway and ignores the timeout. The factory is
        // static, so the most recent gateway() call wins.
        AbstractGatewayConnection.setInvokerFactory(url -> (function, args, timeout) -> gw.answer(function, args));
        // The connection manager is also static, and each call replaces the connection the
        // previous test installed.
        GatewayConnectionManager.setConnection(gw);
        gw.connect(Collections.singletonList(new HttpURL("localhost", 8088, 8043, false)));
        return gw;
    }

    /** A client context with the tag manager (may be null) and the "default" tag provider. */
    static VisionClientContext context(ClientTagManager tagManager) {
        // The execution engine has one thread.
        BasicExecutionEngine engine = new BasicExecutionEngine(1, "test", true);
        localization();
        Object localization = com.garvozo.ignition.client.model.ClientLocalizationManager.get();
        // Only the methods listed below are answered, and every other method returns null. A
        // method with a primitive return type would then throw NullPointerException.
        return (VisionClientContext) Proxy.newProxyInstance(ClientFixture.class.getClassLoader(),
                new Class<?>[]{VisionClientContext.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getTagManager":
                            return tagManager;
                        case "getExecutionManager":
                            return engine;
                        case "getDefaultTagProviderName":
                            return "default";
                        case "getLocalizationManager":
                            return localization;
                        case "hashCode":
                            // hashCode and equals are identity based, so the context works as a
                            // map key.
                            return System.identityHashCode(p);
                        case "equals":
                            return p == a[0];
                        case "toString":
                            return "test context";
                        default:
                            return null;
                    }
                });
    }

    /** Creates the client's localization manager (translations off), as the client does when it starts. */
    static void localization() {
        // A manager is created only when none exists yet, so repeated calls in one JVM share it.
        if (com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl.get() == null) {
            new com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl(null);
        }
    }

    /** Loads the client's string bundle, as the client does when it starts. */
    static void bundles() {
        localization();
        BundleUtil.get().addBundle("fpmi", ClientFixture.class.getClassLoader(), "fpmi_client");
    }

    /** Waits (up to 10 s) until the condition holds, letting the event queue run. */
    static void await(BooleanSupplier condition) throws Exception {
        ClientHarness.await(condition);
    }

    /** The texts of the node's children in the tree model, in order. */
    static List<String> children(TreeModel model, Object node) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < model.getChildCount(node); i++) {
            names.add(model.getChild(node, i).toString());
        }
        return names;
    }

    /** The components of the type in the container's tree, depth first. */
    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> ret = new ArrayList<>();
        // Components are listed depth first with each container before its children, so get(0) is
        // the outermost match.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                ret.add(type.cast(c));
            }
            if (c instanceof Container) {
                ret.addAll(find((Container) c, type));
            }
        }
        return ret;
    }
}
