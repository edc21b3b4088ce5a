package com.garvozo.factorypmi.designer.property;

import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.DesignerContext;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A designer context for tests: it answers the calls named in its map and gives null (or false,
 * 0) for the others.
 */
public final class TestDesignerContext {
    private TestDesignerContext() {
    }

    /** Creates the client's localization manager (translations off), as the client does when it starts. */
    public static void startClient() {
        // The manager is built only when none exists yet, so every test's setup can call this and
        // later calls keep the first one.
        if (com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl.get() == null) {
            new com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl(null);
        }
    }

    /**
     * The context answers only getDesignerPrefs; every other call falls through to the defaults in
     * proxy.
     */
    public static DesignerContext create(PersistentProperties prefs) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getDesignerPrefs", prefs);
        return create(answers);
    }

    /**
     * A tag manager that reads the given tags (full path to value), Bad_NotFound for any other
     * path; it knows no UDT definitions.
     */
    @SuppressWarnings("unchecked")
    public static ClientTagManager tags(Map<String, Object> tags) {
        // With an empty answers map, every call except equals, hashCode and toString reaches the
        // function below.
        return proxy(ClientTagManager.class, new HashMap<>(), (method, args) -> {
            // A non-null empty map means callers find no UDT definitions and get no null.
            if (method.getName().equals("getTypeDefinitions")) {
                return new HashMap<>();
            }
            // Returning null here lets proxy answer false or zero for methods that return
            // primitives.
            if (!method.getName().equals("readAsync")) {
                return null;
            }
            List<QualifiedValue> values = new ArrayList<>();
            // The first argument is read as the list of paths, and the result holds one value per
            // path in the same order.
            for (TagPath path : (List<TagPath>) args[0]) {
                String key = path.toStringFull();
                // The check uses containsKey, so a tag mapped to null still reads with Good
                // quality.
                values.add(tags.containsKey(key) ? new BasicQualifiedValue(tags.get(key), QualityCode.Good)
                        : new BasicQualifiedValue(null, QualityCode.Bad_NotFound));
            }
            // The future is already complete, so callers that wait on it never block.
            return CompletableFuture.completedFuture(values);
        });
    }

    /** The Vision designer module on a context whose tag manager is the given one (a client's), as the binding dialogs use it. */
    public static VisionDesignerImpl visionDesigner(ClientTagManager tagManager) {
        // The localization manager exists before the module is built and given its context.
        startClient();
        VisionDesignerImpl designer = new VisionDesignerImpl();
        Map<String, Object> context = new HashMap<>();
        context.put("getDesignerPrefs", new PersistentProperties());
        context.put("getTagManager", tagManager);
        designer.setContext(create(context));
        return designer;
    }

    public static DesignerContext create(Map<String, Object> answers) {
        // Any call not named in answers gets null, or false or zero for a primitive result.
        return proxy(DesignerContext.class, answers, (method, args) -> null);
    }

    /**
     * A context of the Vision designer module: it hands out the module and serializers configured
     * by it, as the designer does (components are copied through them).
     */
    public static DesignerContext withModule(VisionDesignerImpl module, Map<String, Object> answers) {
        // Entries in answers are looked up first, so an answer named getModule or createSerializer
        // replaces the cases below.
        DesignerContext context = proxy(DesignerContext.class, answers, (method, args) -> {
            switch (method.getName()) {
                case "getModule":
                    return module;
                case "createSerializer": {
                    // Each call gets a new serializer that the module has configured.
                    XMLSerializer s = new XMLSerializer();
                    module.configureSerializer(s);
                    return s;
                }
                case "createDeserializer": {
                    XMLDeserializer d = new XMLDeserializer();
                    module.configureDeserializer(d);
                    // The default class names are added after the module's own configuration.
                    d.getClassNameMap().addDefaults();
                    return d;
                }
                default:
                    return null;
            }
        });
        // The module and the context now refer to each other.
        module.setContext(context);
        return context;
    }

    /**
     * The context of a started designer (the module's project, windows and root), whose
     * deserializers read the short class names its serializers write, as the designer's do; the
     * module is pointed at it.
     */
    public static DesignerContext started(DesignerHarness designer) {
        DesignerContext base = designer.context;
        // This is built directly rather than through proxy, so every other call, including equals,
        // hashCode and toString, goes to the started context.
        DesignerContext context = (DesignerContext) Proxy.newProxyInstance(DesignerContext.class.getClassLoader(),
                new Class<?>[]{DesignerContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getModule":
                            return designer.hook;
                        case "createDeserializer": {
                            // The base deserializer gets the default class name entries so it
                            // reads the short names that serializers write.
                            XMLDeserializer d = base.createDeserializer();
                            d.getClassNameMap().addDefaults();
                            return d;
                        }
                        default:
                            try {
                                // args is null for methods without parameters, and Method.invoke
                                // accepts null for those.
                                return method.invoke(base, args);
                            } catch (java.lang.reflect.InvocationTargetException e) {
                                // The wrapper is unwrapped so callers see the exception the
                                // started context threw, not the reflection wrapper.
                                throw e.getTargetException();
                            }
                    }
                });
        // The module's own calls go through this wrapper, so they get the overrides above.
        designer.hook.setContext(context);
        return context;
    }

    private static <T> T proxy(Class<T> type, Map<String, Object> answers,
                               java.util.function.BiFunction<java.lang.reflect.Method, Object[], Object> other) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[]{type}, (proxy, method, args) -> {
                    // Answers take precedence over everything, including equals, hashCode,
                    // toString and the other function.
                    if (answers.containsKey(method.getName())) {
                        return answers.get(method.getName());
                    }
                    switch (method.getName()) {
                        case "equals":
                            // A proxy is equal only to itself.
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "TestDesignerContext";
                        default:
                            break;
                    }
                    // A null from the other function means "no answer", so the default for the
                    // return type applies.
                    Object answer = other.apply(method, args);
                    if (answer != null) {
                        return answer;
                    }
                    Class<?> r = method.getReturnType();
                    // A primitive result can't be null, because unboxing null would throw
                    // NullPointerException.
                    if (r == boolean.class) {
                        return false;
                    } else if (r.isPrimitive() && r != void.class) {
                        // Each zero is boxed to the wrapper of its own return type; int gets
                        // Integer 0.
                        return r == long.class ? 0L : r == double.class ? 0d : r == float.class ? 0f : 0;
                    }
                    return null;
                }));
    }
}
