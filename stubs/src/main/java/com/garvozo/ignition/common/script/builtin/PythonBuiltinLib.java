// Stand-in for the host platform: marks a class whose functions are a scripting module (its mount
// path, such as "system.util", and the scopes it is in: "C" client, "D" designer, "G" gateway).
package com.garvozo.ignition.common.script.builtin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PythonBuiltinLib {
    String mountPath();

    String scope() default "CDG";
}
