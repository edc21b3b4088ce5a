package com.garvozo.vision.api.client.binding;

import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;

import java.util.List;
import java.util.Map;

/**
 * A binding type describes something that can bind to something, such as a tag or an expression.  It is not a concrete binding such as a particular tag or expression, nor really is it an interface to a concrete binding because each binding might be unique in some way.
 */
public interface BindingType {

    /**
     * Returns a unique identifier for a binding type.  This key could really be anything, but it must be unique.  If bindings are to be saved, then this key should be something non-translatable and non-prone to name changes.
     * @return the key for the binding type.
     */
    public String getTypeKey();

    /**
     * Gets key for the title of this binding type, for instance "Tag".
     * @return the title key
     */
    public String getTitleKey();

    /**
     * Gets key for the title of the category that this binding type is found in, such as "Tags" or "Expressions".
     * @return the title key
     */
    public String getCategoryKey();

    /**
     * Gets a list of all parameters that an instance of this binding type uses.  For the most part, implementations should keep this list as immutable.
     * @return an immutable list of parameters that correspond to this binding
     */
    public List<BindingParameter<?>> getParameters();

    /**
     * Gets the return type of the results of a binding.
     * @return the java type that this binding executes to.  Best to use a boxing class.
     */
    public Class<?> getReturnType();

    /**
     * <p>
     *     The execute() method executes this binding with the specified arguments, namely the parameter values.
     * It should block until it is able to execute, or throw an exception if it fails.  e.g., if there was an error retrieving the value, or if
     * there was an invalid parameter value.  Note: if the parameters do not change, the return value should not change.
     * </p>
     * @param ctx the client context that the parameter is bound to.
     * @param gateway an optional object that provides access to the gateway without direct access to the connection
     *                managers.
     * @param params a map of parameter names to parameter values.
     * @return The return value of the binding, likely dependent on client context and parameters.
     * @throws BindingException if there is any error executing the binding, such as an invalid parameter value
     */
    public Object execute(ClientContext ctx, GatewayInterface gateway, Map<String, Object> params) throws BindingException;
}
