// Stand-in for the host platform: names and types of the arguments of a script function written
// as (PyObject[] args, String[] keywords).
package com.garvozo.ignition.common.script.builtin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KeywordArgs {
    String[] names();

    Class<?>[] types();
}
