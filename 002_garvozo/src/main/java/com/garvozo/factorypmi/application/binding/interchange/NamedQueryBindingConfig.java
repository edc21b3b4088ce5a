/*
 * Holds the settings for a named query binding, with separate paths and arguments for reading and
 * for pushing values. Its fields are public and are set one by one after the default constructor.
 * equals and hashCode cover all seven fields.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import com.google.common.base.Objects;

import java.util.Map;

public class NamedQueryBindingConfig implements BindingConfiguration {

    /**
     * Type string returned by every instance of this class.
     */
    public static final String TYPE = "named-query";

    @Searchable
    public String path;
    @Searchable
    public String pushPath;
    public boolean pushEnabled;
    @Searchable
    public Map<String, Object> arguments;
    @Searchable
    public Map<String, Object> pushArguments;
    /**
     * Not marked Searchable, unlike the paths and the argument maps.
     */
    public PollingConfig polling;
    public boolean serializableDataset;

    public String getBindingType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NamedQueryBindingConfig that = (NamedQueryBindingConfig) o;
        // Guava's Objects.equal treats two nulls as equal and otherwise calls equals, so the null
        // checks are not needed here.
        return pushEnabled == that.pushEnabled &&
                serializableDataset == that.serializableDataset &&
                Objects.equal(path, that.path) &&
                Objects.equal(pushPath, that.pushPath) &&
                Objects.equal(arguments, that.arguments) &&
                Objects.equal(pushArguments, that.pushArguments) &&
                Objects.equal(polling, that.polling);
    }

    @Override
    public int hashCode() {
        // Covers the same seven fields as equals, which keeps the equals and hashCode pair
        // consistent.
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (pushPath != null ? pushPath.hashCode() : 0);
        result = 31 * result + (polling != null ? polling.hashCode() : 0);
        result = 31 * result + (serializableDataset ? 1 : 0);
        result = 31 * result + (pushEnabled ? 1 : 0);
        // keySet and the whole map are hashed separately. Both hash by content, so
        // two maps that are equal under equals hash the same.
        result = 31 * result + (arguments != null ? arguments.keySet().hashCode() : 0);
        result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
        result = 31 * result + (pushArguments != null ? pushArguments.keySet().hashCode() : 0);
        result = 31 * result + (pushArguments != null ? pushArguments.hashCode() : 0);
        return result;
    }
}
