// Stand-in for the host platform: documents the lock that guards a field or method.
package com.garvozo.ignition.common.util.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface GuardedBy {
    /** The lock: a field name, "this", or a class literal. */
    String value();
}
