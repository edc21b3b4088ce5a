/*
 * Queries the current alert status for a binding. The constructor registers the path, state-name,
 * severity, acknowledgement and flatten parameters, and execute reads them back by the same names.
 * It packs every value but flatten into a DefaultAlertEventFilterParams and sends that filter plus
 * the flatten flag to the gateway's "Alert.queryStatus" call. The AlertEvent list it gets back is
 * turned into a Dataset by AbstractAlertUtilities.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.DefaultAlertEventFilterParams;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.AbstractAlertUtilities;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.vision.api.client.binding.BindingException;
import com.garvozo.vision.api.client.binding.BindingParameter;
import com.garvozo.vision.api.client.binding.BindingType;
import com.garvozo.vision.api.client.binding.DefaultBindingParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryAlertStatusBinding implements BindingType {


    /**
     * Created once per instance and returned without copying by getParameters, so changes made
     * through that list affect this binding.
     */
    List<BindingParameter<?>> parameters = new ArrayList<>();


    public QueryAlertStatusBinding() {


        parameters.add(new DefaultBindingParameter("system", "fpmi.Binding.QueryAlert.System", ""));
        parameters.add(new DefaultBindingParameter("path", "fpmi.Binding.QueryAlert.Path", ""));
        parameters.add(new DefaultBindingParameter("displayPath", "fpmi.Binding.QueryAlert.DisplayPath", ""));
        parameters.add(new DefaultBindingParameter("stateName", "fpmi.Binding.QueryAlert.StateName", ""));

        // Severity bounds start as null and are handed to the filter parameters unchanged, so an
        // unset bound reaches the gateway as null.
        parameters.add(new DefaultBindingParameter<Integer>("minSeverity", "fpmi.Binding.QueryAlert.MinSeverity", null, Integer.class) {
            @Override
            public List<StringPair> getOptionMap() {
                return createOrdinalBasedEnumOptions(AlertSeverity.class, true);
            }
        });

        parameters.add(new DefaultBindingParameter<Integer>("maxSeverity", "fpmi.Binding.QueryAlert.MaxSeverity", null, Integer.class){
            @Override
            public List<StringPair> getOptionMap() {
                return createOrdinalBasedEnumOptions(AlertSeverity.class, true);
            }

        });

        // By default only active, unacknowledged alerts are requested; the other three
        // combinations start switched off.
        parameters.add(new DefaultBindingParameter("activeAndUnacked", "fpmi.Binding.QueryAlert.ActiveAndUnacked", Boolean.TRUE));
        parameters.add(new DefaultBindingParameter("activeAndAcked", "fpmi.Binding.QueryAlert.ActiveAndAcked", Boolean.FALSE));
        parameters.add(new DefaultBindingParameter("clearAndUnacked", "fpmi.Binding.QueryAlert.ClearAndUnacked", Boolean.FALSE));
        parameters.add(new DefaultBindingParameter("clearAndAcked", "fpmi.Binding.QueryAlert.ClearAndAcked", Boolean.FALSE));

        // Flatten is not part of the filter object; it travels as the second argument of the
        // remote call.
        parameters.add(new DefaultBindingParameter("flatten", "fpmi.Binding.QueryAlertStatus.Flatten", Boolean.TRUE));
    }

    /**
     * The gi argument is unused; the call goes through GatewayConnectionManager's current gateway
     * interface instead.
     */
    @Override public Object execute(ClientContext context, GatewayInterface gi, Map<String, Object> params) throws BindingException {
        String system = (String)params.get("system");
        String path = (String)params.get("path");
        String displayPath = (String)params.get("displayPath");
        String stateName = (String)params.get("stateName");
        Integer minSeverity = (Integer)params.get("minSeverity");
        Integer maxSeverity = (Integer)params.get("maxSeverity");

        Boolean activeAndUnacked = (Boolean)params.get("activeAndUnacked");
        Boolean activeAndAcked = (Boolean)params.get("activeAndAcked");
        Boolean clearAndUnacked = (Boolean)params.get("clearAndUnacked");
        Boolean clearAndAcked = (Boolean)params.get("clearAndAcked");

        Boolean flatten = (Boolean)params.get("flatten");

        try {

            // Arguments follow the same order as in the history binding: system, path, display
            // path, state name, the two severities, then the four state flags.
            DefaultAlertEventFilterParams params1 =
                    new DefaultAlertEventFilterParams(system, path, displayPath, stateName, minSeverity, maxSeverity, activeAndUnacked, activeAndAcked, clearAndUnacked, clearAndAcked);

            // The reply is cast to a raw List and taken to hold AlertEvent entries before it is
            // converted.
            List<AlertEvent> ret = (List)
                    GatewayConnectionManager.getInstance().getGatewayInterface()
                            .invoke("Alert.queryStatus", new Serializable[]{params1, flatten});

              return AbstractAlertUtilities.toDataset(ret);

        } catch (GatewayException e) {
            // Any GatewayException from the call is reported as an I/O quality error.
            throw new BindingException(QualityCode.Error_IO, e);
        }
    }

    @Override public String getCategoryKey() {
        return "fpmi.Binding.Category.Alerts";
    }

    @Override public List<BindingParameter<?>> getParameters() {
        return parameters;
    }

    @Override public Class<?> getReturnType() {
        return Dataset.class;
    }

    @Override public String getTitleKey() {
        return "fpmi.Binding.QueryAlertStatus.Title";
    }

    @Override public String getTypeKey() {
        return "fpmi.alert.status";
    }


}
