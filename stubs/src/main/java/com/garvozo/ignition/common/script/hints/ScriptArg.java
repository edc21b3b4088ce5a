// Stand-in for the host platform: the name of a script function's parameter and whether it may be left out.
package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArg {
    String value();

    boolean optional() default false;
}
