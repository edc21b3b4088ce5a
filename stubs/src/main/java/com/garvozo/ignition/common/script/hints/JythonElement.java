// Stand-in for the host platform: marks a method or field as an element of a scripting module,
// documented from the bundle under the prefix.
package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface JythonElement {
    String docBundlePrefix() default "";
}
