/*
 * A property adapter that can also describe its binding as a BindingConfiguration.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import com.garvozo.factorypmi.application.binding.PropertyAdapter;

public interface SearchablePropertyAdapter extends PropertyAdapter {


    BindingConfiguration getBindingConfiguration();
}
