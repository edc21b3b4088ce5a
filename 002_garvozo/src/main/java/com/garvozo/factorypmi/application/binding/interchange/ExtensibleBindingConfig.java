/*
 * Holds the settings for a binding chosen by a key string, with its parameters held as string
 * pairs. It also has polling settings and a dataset serialization flag. equals and hashCode cover
 * all four fields.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import java.util.Map;

public class ExtensibleBindingConfig implements BindingConfiguration {

    /**
     * Type string returned by every instance of this class.
     */
    public static final String TYPE = "extensible";


    /**
     * The key is not marked Searchable, unlike params and polling.
     */
    public String bindingKey;
    @Searchable
    public Map<String, String> params;
    @Searchable
    public PollingConfig polling;
    public boolean serializableDataset;


    public ExtensibleBindingConfig(String bindingKey, Map<String, String> params, PollingConfig polling, boolean serializableDataset) {
        this.bindingKey = bindingKey;
        this.params = params;
        this.polling = polling;
        this.serializableDataset = serializableDataset;
    }

    public String getBindingType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExtensibleBindingConfig that = (ExtensibleBindingConfig) o;

        if (serializableDataset != that.serializableDataset) return false;
        if (bindingKey != null ? !bindingKey.equals(that.bindingKey) : that.bindingKey != null) return false;
        // Map.equals compares entries, not order, so two maps with the same pairs match.
        if (params != null ? !params.equals(that.params) : that.params != null) return false;
        return polling != null ? polling.equals(that.polling) : that.polling == null;
    }

    @Override
    public int hashCode() {
        // Covers the same four fields as equals, so configs that are equal get the same hash.
        int result = bindingKey != null ? bindingKey.hashCode() : 0;
        result = 31 * result + (params != null ? params.hashCode() : 0);
        result = 31 * result + (polling != null ? polling.hashCode() : 0);
        result = 31 * result + (serializableDataset ? 1 : 0);
        return result;
    }
}
