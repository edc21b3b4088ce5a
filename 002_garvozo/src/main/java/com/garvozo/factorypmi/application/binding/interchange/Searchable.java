/*
 * A marker annotation kept at runtime, so reflection can see which fields of a binding config
 * carry it.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Searchable {
}
