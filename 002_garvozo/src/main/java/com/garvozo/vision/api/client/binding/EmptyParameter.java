package com.garvozo.vision.api.client.binding;

import com.garvozo.ignition.common.StringPair;

import java.util.List;

/**
 * A singleton class that represents a parameter that is null.  This can mean a parameter default should be used, or it can mean that the designer wishes to erase a value.
 *
 */
public final class EmptyParameter implements BindingParameter<String> {

    /**
     * The fully qualified class name, returned by getParameterName to identify this placeholder
     * parameter.
     */
    public static final String NAME = EmptyParameter.class.getName();

    /**
     * Created eagerly when the class loads. The implicit public constructor still exists, so get()
     * returning one shared instance is a convention only.
     */
    private static EmptyParameter instance = new EmptyParameter();

    public static EmptyParameter get() {
        return instance;
    }

    /**
     * @throws UnsupportedOperationException always
     */
    @Override
    public String coerce(String rawValue) throws ClassCastException {
        // Only getParameterName, getParameterType and getBrowseHelper answer. Every other method
        // throws UnsupportedOperationException, so callers must check for this parameter before
        // treating it like an ordinary one.
        throw new UnsupportedOperationException();
    }

    /**
     * @return null
     */
    @Override
    public BrowseHelper getBrowseHelper() {
        return null;
    }

    /**
     * Throws an UnsupportedOperationException because this Parameter should never be instantiated.
     * @return throws an UnsupportedOperationException
     */
    @Override
    public String getDefaultValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws an UnsupportedOperationException because this Parameter should never be instantiated.
     * @return throws an UnsupportedOperationException
     */
    @Override
    public List<StringPair> getOptionMap() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the unique name of this class.
     */
    @Override
    public String getParameterName() {
        return NAME;
    }

    /**
     * @return String.class
     */
    @Override
    public Class<String> getParameterType() {
        // Returning String.class matches the BindingParameter<String> this class declares.
        return String.class;
    }

    /**
     * Throws an UnsupportedOperationException because this Parameter should never be instantiated.
     * @return throws an UnsupportedOperationException
     */
    @Override
    public String getTitleKey() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws an UnsupportedOperationException because this Parameter should never be instantiated.
     * @return throws an UnsupportedOperationException
     */
    @Override
    public String getTooltipKey() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws an UnsupportedOperationException because this Parameter should never be instantiated.
     * @return throws an UnsupportedOperationException
     */
    @Override
    public boolean isBindingAllowed() {
        throw new UnsupportedOperationException();
    }
}
