/*
 * A serializable binding description that reports its kind as a type string.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import java.io.Serializable;

public interface BindingConfiguration extends Serializable {

    String getBindingType();

}
