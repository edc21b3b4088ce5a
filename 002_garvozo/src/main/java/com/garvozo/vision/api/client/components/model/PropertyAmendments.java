package com.garvozo.vision.api.client.components.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Apply this annotation to the Java class implementing a component.
 * Name can be a permanent design-time property (e.g. "style.opaque") or acceptable for
 * binding (e.g. "border", "font", etc)
 * EX: @PropertyAmendments(renames = {@PropRenamed(oldName="style.opaque", newName="style.*")},
 *                         removals = {@PropRemoved(value="style.model")})
 * public class MyComponent extends AbstractVisionComponent {
 *     ...
 * }
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropertyAmendments {

    /**
     * Properties removed from the annotated component class, read at runtime.
     */
    PropRemoved[] removals();

    /**
     * Properties renamed on the annotated component class, read at runtime.
     */
    PropRenamed[] renames();

}
