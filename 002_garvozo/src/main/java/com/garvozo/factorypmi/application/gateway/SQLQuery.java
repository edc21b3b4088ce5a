/*
 * Runs a parameterised SQL query against a named datasource through the gateway interface and
 * casts the result to a Dataset. UpdateQuery in QueryManager reuses its fields but overrides
 * execute.
 */
package com.garvozo.factorypmi.application.gateway;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.IValue;

import java.io.Serializable;
import java.util.List;

/**
 * An object wrapping a gateway interface query.
 */
public class SQLQuery implements IQuery {

    protected String datasource;
    protected String query;
    protected List<IValue<? extends Serializable>> parameters;
    protected Class[] parameterTypes;

    public SQLQuery(String query, String datasource) {
        this(query, datasource, null, null);
    }
    public SQLQuery(String query, String datasource,
                    List<IValue<? extends Serializable>> params, Class[] paramTypes) {
        // Parameters and their types must come together with equal lengths, or both be null. These
        // asserts run only when assertions are enabled.
        if (params != null)
        {
            assert(paramTypes != null);
            assert(params.size() == paramTypes.length);
        }
        else
        {
            assert(paramTypes == null);
        }

        this.query = query;
        this.datasource = datasource;
        this.parameters = params;
        this.parameterTypes = paramTypes;
    }

    @Override
    public String toString() {
        return String.format("%s(query=%s, database=%s)", getClass().getSimpleName(), query, datasource);
    }

	public Dataset execute(GatewayInterface ifc) throws GatewayException {
        // Parameter values are read on each execute, so a query polled repeatedly sends the
        // IValues' current values each time.
        return (Dataset)(ifc.runQuery(query, datasource, null, toArgArray(parameters), parameterTypes));
    }

    protected Serializable[] toArgArray(List<IValue<? extends Serializable>> params) {
        // Null parameters give a null argument array rather than an empty one; otherwise the
        // values are copied in list order.
        if (params == null)
            return null;

        Serializable[] ret = new Serializable[params.size()];
        int i = 0;
        for (IValue<? extends Serializable> iv : params)
        {
            ret[i++] = iv.get();
        }
        return ret;
    }
}
