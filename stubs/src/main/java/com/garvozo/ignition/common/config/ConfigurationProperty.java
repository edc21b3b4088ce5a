// Stand-in for the host platform: a property of a configuration shown to users for
// editing: with a display name, category and description, and optionally a fixed set of options.
package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.List;
import java.util.Optional;

public interface ConfigurationProperty<T> extends Property<T> {
    LocalizedString getDisplayName();

    LocalizedString getCategory();

    LocalizedString getDescription();

    /** The values to choose from, when the property has a fixed set. */
    Optional<List<Option<T>>> getOptions();

    /** One choice of a property with options. */
    interface Option<T> {
        T getOptionValue();

        LocalizedString getDisplay();
    }
}
