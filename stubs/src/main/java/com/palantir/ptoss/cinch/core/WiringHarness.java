// Stand-in for cinch (com.palantir.ptoss.cinch, not served): wires the fields carrying one kind of annotation to models.
package com.palantir.ptoss.cinch.core;

import java.beans.IntrospectionException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.util.Collection;

public interface WiringHarness<T extends Annotation, W extends AccessibleObject> {
    Collection<? extends Binding> wire(T annotation, BindingContext context, W endpoint)
        throws IllegalAccessException, IntrospectionException;
}
