/*
 * Marks attribute getter methods and is kept at runtime so it can be read through reflection. The
 * order value is a double, so a value such as 4.1 fits between whole numbers, and every boolean
 * flag defaults to false.
 */
package com.garvozo.factorypmi.application.components.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AttributeMeta {

    double order();

    boolean dateFormat() default false;

    boolean numberFormat() default false;

    boolean horizAlign() default false;

    boolean vertAlign() default false;

    boolean imgMap() default false;

    boolean colorMap() default false;
}
