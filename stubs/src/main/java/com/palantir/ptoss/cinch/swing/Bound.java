// Stand-in for cinch (com.palantir.ptoss.cinch, not served): binds a component's value (text, selection state,
// spinner value, list contents, label text) to a model property, both ways where the component is
// editable. "on" limits the model updates that refresh the component; "events" makes a text
// component write to the model only on those events ("focusLost", "actionPerformed") instead of on
// every change. Harnesses registered for a component class take over its wiring.
package com.palantir.ptoss.cinch.swing;

import com.palantir.ptoss.cinch.core.WiringHarness;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bound {
    String to();

    String[] on() default {};

    String[] events() default {};

    final class Wiring {
        public static final Logger logger = Logger.getLogger(Bound.class);
        private static final Map<Class<?>, WiringHarness<Bound, Field>> HARNESSES = new ConcurrentHashMap<>();

        private Wiring() {
        }

        public static void registerWiringHarness(Class<?> componentClass, WiringHarness<Bound, Field> harness) {
            HARNESSES.put(componentClass, harness);
        }

        /** The harness registered for the class or its nearest superclass, or null. */
        public static WiringHarness<Bound, Field> getWiringHarness(Class<?> componentClass) {
            for (Class<?> c = componentClass; c != null; c = c.getSuperclass()) {
                WiringHarness<Bound, Field> h = HARNESSES.get(c);
                if (h != null) {
                    return h;
                }
            }
            return null;
        }
    }
}
