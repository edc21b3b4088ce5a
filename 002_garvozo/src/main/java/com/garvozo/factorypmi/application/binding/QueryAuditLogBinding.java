/*
 * Fetches audit log entries for a binding. The constructor registers the audit profile, a date
 * range, five text filters and a numeric context filter. execute reads them back by the same names
 * and forwards all nine values, in a fixed order, to the gateway's "QueryAuditLog" call. The
 * gateway's reply is returned as is, while Dataset is declared as the return type.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.vision.api.client.binding.BindingException;
import com.garvozo.vision.api.client.binding.BindingParameter;
import com.garvozo.vision.api.client.binding.BindingType;
import com.garvozo.vision.api.client.binding.DefaultBindingParameter;
import com.garvozo.vision.api.client.binding.EmptyParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class QueryAuditLogBinding implements BindingType {

    /**
     * Filled by the constructor and returned directly by getParameters; the names registered here
     * must match the keys that execute reads.
     */
    List<BindingParameter<?>> parameters = new ArrayList<>();

    public QueryAuditLogBinding() {
        // Profile choices are fetched from the gateway with the "ListAuditProfiles" RPC.
        parameters.add(new DefaultBindingParameter<String>("auditProfileName", "fpmi.Binding.QueryAuditLog.AuditProfileName", "") {
            @Override public List<StringPair> getOptionMap() {
                return createRPCOptionMap("ListAuditProfiles");
            }
        });

        // This entry takes a position in the parameter list between the profile and the dates, but
        // execute reads no value for it.
        parameters.add(EmptyParameter.get());

        // Both dates default to null and, unlike the alert history binding, no default start is
        // filled in, so nulls are sent as they are.
        parameters.add(new DefaultBindingParameter("startDate", "fpmi.Binding.StartDate", null, Date.class));
        parameters.add(new DefaultBindingParameter("endDate", "fpmi.Binding.EndDate", null, Date.class));

        parameters.add(new DefaultBindingParameter("actorFilter", "fpmi.Binding.QueryAuditLog.ActorFilter", ""));
        parameters.add(new DefaultBindingParameter("actionFilter", "fpmi.Binding.QueryAuditLog.ActionFilter", ""));
        parameters.add(new DefaultBindingParameter("targetFilter", "fpmi.Binding.QueryAuditLog.TargetFilter", ""));
        parameters.add(new DefaultBindingParameter("valueFilter", "fpmi.Binding.QueryAuditLog.ValueFilter", ""));
        parameters.add(new DefaultBindingParameter("systemFilter", "fpmi.Binding.QueryAuditLog.SystemFilter", ""));


        // The stored value is the number in each pair's first element; the default 0 matches the
        // "All" choice, and the other choices are 1, 2 and 4.
        parameters.add(new DefaultBindingParameter<Integer>("contextFilter", "fpmi.Binding.QueryAuditLog.ContextFilter", 0) {
            @Override public List<StringPair> getOptionMap() {
                return Arrays.asList(new StringPair("0", "All [0]"), new StringPair("1", "Gateway [1]"), new StringPair("2","Designer [2]"), new StringPair("4","Client [4]"));
            }
        });



    }

    /**
     * The gi argument is unused; the gateway interface comes from GatewayConnectionManager.
     */
    @Override public Object execute(ClientContext context, GatewayInterface gi, Map<String, Object> params) throws BindingException {

        String auditProfileName = (String)params.get("auditProfileName");
        Date startDate = (Date)params.get("startDate");
        Date endDate = (Date)params.get("endDate");
        String actorFilter = (String)params.get("actorFilter");
        String actionFilter = (String)params.get("actionFilter");
        String targetFilter = (String)params.get("targetFilter");
        String valueFilter = (String)params.get("valueFilter");
        String systemFilter = (String)params.get("systemFilter");
        Integer contextFilter = (Integer)params.get("contextFilter");

        try {
            GatewayInterface gatewayInterface = GatewayConnectionManager.getInstance().getGatewayInterface();
            // The remote call takes its arguments by position, so the order is profile, start,
            // end, actor, action, target, value, system, context; the result is returned without a
            // cast or check.
            return gatewayInterface.invoke("QueryAuditLog", new Serializable[] {
            auditProfileName, startDate, endDate, actorFilter, actionFilter, targetFilter, valueFilter, systemFilter, contextFilter});
        } catch (GatewayException e) {
            // Communication failures with the gateway are reported as an I/O quality error.
            throw new BindingException(QualityCode.Error_IO, e);
        }

    }

    @Override public String getCategoryKey() {
        return "fpmi.Binding.Category.Security";
    }

    @Override public List<BindingParameter<?>> getParameters() {
        return parameters;
    }

    @Override public Class<?> getReturnType() {
        return Dataset.class;
    }

    @Override public String getTitleKey() {
        return "fpmi.Binding.QueryAuditLog.Title";
    }

    @Override public String getTypeKey() {
        return "fpmi.security.auditlog";
    }
}
