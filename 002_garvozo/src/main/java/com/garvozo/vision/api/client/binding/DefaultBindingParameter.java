package com.garvozo.vision.api.client.binding;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.TypeUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * An implementation of a Binding Parameter designed to make simple bindings quick and easy.  Most bindings should only need to just extend this class
 * @param <T> the parameter type
 */
public class DefaultBindingParameter<T> implements BindingParameter<T> {

    protected String parameterName;
    protected String titleKey;
    protected Class<T> parameterType;
    protected T defaultValue;

    /**
     * The type comes from defaultValue.getClass(), so a null default throws NullPointerException.
     * A subclass instance makes the parameter type that subclass; for example, an Integer default
     * gives Integer.class.
     */
    public DefaultBindingParameter(String parameterName, String titleKey, T defaultValue) {
        this(parameterName, titleKey, defaultValue, (Class<T>)defaultValue.getClass());
    }

    public DefaultBindingParameter(String parameterName, String titleKey, T defaultValue, Class<T> parameterType) {
        this.parameterName = parameterName;
        this.titleKey = titleKey;
        this.defaultValue = defaultValue;
        this.parameterType = parameterType;
    }

    /**
     * Creates an option map suitable for a parameter.  The keys will be the integer values of the enum constants, while the values will be the name and the integer value within brackets.
     * @param enumClass the enum class to build options from.
     * @param addNoneOption whether or not to include a "None" option with an empty key (not null).
     * @return a List of StringPairs with Strings - good for getOptionMap.
     */
    protected static List<StringPair> createOrdinalBasedEnumOptions(Class<? extends Enum> enumClass, boolean addNoneOption) {
        Enum[] consts = enumClass.getEnumConstants();

        // The extra slot leaves room for the optional None entry, which goes ahead of the
        // constants.
        List<StringPair> list = new ArrayList<StringPair>(consts.length + 1);
        if (addNoneOption) {
            // The key is empty, not null, so a stored None selection is blank and coerce returns
            // the default value for it.
            list.add(new StringPair("", "None []"));
        }
        for (Enum e : consts) {
            // The key is the integer TypeUtilities.toInteger gives for the constant, and the label
            // repeats it in brackets. A constant RED mapping to 2 yields ("2", "RED [2]").
            Integer intVal = TypeUtilities.toInteger(e);
            list.add(new StringPair(Integer.toString(intVal), e.name() + " [" + intVal + "]"));
        }
        return list;
    }

    /**
     * Creates an option map suitable for a parameter, using the name as both the key and the value.
     * @param enumClass the enum class to build options from.
     * @param addNoneOption whether or not to include a "None" option with an empty key (not null).
     * @return a List of StringPairs with Strings - good for getOptionMap.
     */
    protected static List<StringPair> createNameBasedEnumOptions(Class<? extends Enum> enumClass, boolean addNoneOption) {
        Enum[] consts = enumClass.getEnumConstants();

        List<StringPair> list = new ArrayList<StringPair>(consts.length + 1);
        if (addNoneOption) {
            list.add(new StringPair("", "None"));
        }
        for (Enum e : consts) {
            // The name is both key and label, so a stored value still matches after the constants
            // are reordered, but not after one is renamed.
            list.add(new StringPair(e.name(), e.name()));
        }
        return list;
    }

    /**
     * Creates a basic option map suitable for a parameter.  Each option String will be both the key and the value.
     * @param options any set of String values, which usually are grouped together as constants somewhere.
     * @return a list of StringPairs, the key and value being the original String.
     */
    protected static List<StringPair> createBasicOptionMap(String... options) {
        // Each string is used as both key and label. Duplicate strings become separate entries,
        // and the input order is kept.
        List<StringPair> list = new ArrayList<StringPair>(options.length);

        for (String s : options) {
            list.add(new StringPair(s, s));
        }
        return list;
    }

    /**
     * Makes an RPC call to the gateway to generate a StringPair list.
     * @param rpcCall the name of the rpc call, which should not take any arguments.
     * @return a list, empty if the call failed
     */
    protected static List<StringPair> createRPCOptionMap(String rpcCall) {
        // Only GatewayException is caught and turned into an empty list. Any other exception from
        // the call or the cast still reaches the caller.
        try {
            // The cast is unchecked: each element is cast to String only when the loop reaches it.
            @SuppressWarnings({"unchecked"})
            List<String> values = (List<String>)GatewayConnectionManager.getInstance().getGatewayInterface().invoke(rpcCall, new Serializable[] {});

            List<StringPair> list = new ArrayList<StringPair>(values.size());
            for(String s : values) {
                list.add(new StringPair(s, s));
            }
            return list;
        } catch(GatewayException ex) {
            Logger.getLogger(DefaultBindingParameter.class).warn("Unable to create option list because of RPC failure for call \""+rpcCall+"\"", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Makes a module RPC call to the gateway to generate a StringPair list.
     * @param moduleName the id of the module to call
     * @param functionName the name of the module function, which should not take any arguments.
     * @return a list, empty if the call failed
     */
    protected static List<StringPair> createModuleRPCOptionMap(String moduleName, String functionName) {
        // Same rules as createRPCOptionMap, but calls a function of the given module instead of a
        // named gateway RPC.
        try {
            @SuppressWarnings("unchecked")
            List<String> values = (List<String>)GatewayConnectionManager.getInstance().getGatewayInterface().moduleInvoke(moduleName, functionName, new Serializable[] {});

            List<StringPair> list = new ArrayList<StringPair>(values.size());
            for(String s : values) {
                list.add(new StringPair(s, s));
            }
            return list;
        } catch(GatewayException ex) {
            Logger.getLogger(DefaultBindingParameter.class).warn("Unable to create option list because of RPC failure for call \"" + moduleName + "." + functionName + "\"", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Does a pretty standard coercion to the parameterType, except when rawValue is blank, in which case it returns the default value.
     * @param rawValue the raw value to coerce.
     * @return the coerced value, or the default value if rawValue is blank.
     * @throws ClassCastException thrown if the value does not coerce to the parameter type.
     */
    @Override
    public T coerce(String rawValue) throws ClassCastException {
        // Null, empty and whitespace-only input, e.g. "  ", all return the default without
        // coercion. Any other string goes through TypeUtilities.coerce to parameterType.
        if (StringUtils.isBlank(rawValue)) return getDefaultValue();
        else return (T) TypeUtilities.coerce(rawValue, parameterType);
    }

    /**
     * Gets the default value for the parameter.
     * @return the default value for the binding (not cast or duplicated or anything).
     */
    @Override
    public T getDefaultValue() {
        // Returns the stored object itself, so a mutable default is shared by every caller and
        // every subclass instance.
        return defaultValue;
    }

    /**
     * returns true, but subclasses may wish to override the method.
     * @return true.
     */
    @Override
    public boolean isBindingAllowed() {
        return true;
    }

    /**
     * @return the tooltip key, null by default.
     */
    @Override
    public String getTooltipKey() {
        return null;
    }

    /**
     * @return a list of options, null by default.
     */
    @Override
    public List<StringPair> getOptionMap() {
        // Null means no option restriction. Subclasses can override this to return one of the
        // static create...Option helpers.
        return null;
    }

    /**
     * A null return value means that a browse button shouldn't be shown.
     * @return the browse helper, or null if none (the default value)
     */
    @Override
    public BrowseHelper getBrowseHelper() {
        return null;
    }

    /**
     * @return the java type of the parameter.
     */
    @Override
    public Class<T> getParameterType() {
        return parameterType;
    }

    /**
     * @return the name of the parameter, generally just the name of the variable being assigned.
     */
    @Override
    public String getParameterName() {
        return parameterName;
    }

    /**
     * @return the title key of the parameter, cross-language friendly.
     */
    @Override
    public String getTitleKey() {
        return titleKey;
    }
}
