// Stand-in for the host platform: marks a method as a script function; its documentation is read
// from the bundle under the prefix ("prefix.method.desc", "prefix.method.param.name", ...).
package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptFunction {
    String docBundlePrefix() default "";
}
