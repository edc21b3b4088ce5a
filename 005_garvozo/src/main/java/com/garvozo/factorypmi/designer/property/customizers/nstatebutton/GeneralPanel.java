/*
 * Declares an empty public class GeneralPanel with no fields or methods.
 */
package com.garvozo.factorypmi.designer.property.customizers.nstatebutton;

public class GeneralPanel {
}
