// Stand-in for the host platform: marks a bean property (on its getter or setter) that the XML
// serializer leaves out.
package com.garvozo.ignition.common.xmlserialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transient {
}
