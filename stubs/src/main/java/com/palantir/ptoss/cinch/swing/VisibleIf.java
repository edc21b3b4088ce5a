// Stand-in for cinch (com.palantir.ptoss.cinch, not served): shows a component while a boolean expression of model
// properties holds (or, inverted, while it does not).
package com.palantir.ptoss.cinch.swing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface VisibleIf {
    String to();

    Type type() default Type.NORMAL;

    enum Type {
        NORMAL, INVERTED
    }
}
