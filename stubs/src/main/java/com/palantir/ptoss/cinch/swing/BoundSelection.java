// Stand-in for cinch (com.palantir.ptoss.cinch, not served): binds the selection of a combo box or list to a model
// property: the selected item, or with multi the list of selected items.
package com.palantir.ptoss.cinch.swing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BoundSelection {
    String to();

    boolean multi() default false;

    String[] on() default {};
}
