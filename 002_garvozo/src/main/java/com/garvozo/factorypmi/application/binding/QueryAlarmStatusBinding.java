/*
 * Builds an alarm status query for a binding. The constructor registers the editable parameters,
 * and execute reads them back by the same names. It turns the priority bounds, the source and
 * display path lists and the four acknowledgement-state flags into one AlarmFilter. It then sends
 * that filter to the gateway's "Alarming.queryStatus" call and returns the Dataset held in the
 * reply. Conditions are added with and, so each one narrows the result, while the remaining
 * methods return fixed resource keys and the Dataset return type that describe the binding.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.AbstractAlarmUtilities;
import com.garvozo.vision.api.client.binding.BindingException;
import com.garvozo.vision.api.client.binding.BindingParameter;
import com.garvozo.vision.api.client.binding.BindingType;
import com.garvozo.vision.api.client.binding.DefaultBindingParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QueryAlarmStatusBinding implements BindingType {


    /**
     * Filled once by the constructor and returned as-is by getParameters, so callers share this
     * same list; each entry's name is the key execute later looks up in params.
     */
    List<BindingParameter<?>> parameters = new ArrayList<>();


    public QueryAlarmStatusBinding() {


        parameters.add(new DefaultBindingParameter("path", "fpmi.Binding.QueryAlert.Path", ""));
        parameters.add(new DefaultBindingParameter("displayPath", "fpmi.Binding.QueryAlert.DisplayPath", ""));

        // Both priority bounds default to null, which execute reads as no bound on that side;
        // their choices are built from the AlarmPriority enum by the inherited helper.
        parameters.add(new DefaultBindingParameter<Integer>("minPriority", "fpmi.Binding.QueryAlarm.MinPriority", null, Integer.class) {
            @Override
            public List<StringPair> getOptionMap() {
                return createOrdinalBasedEnumOptions(AlarmPriority.class, true);
            }
        });

        parameters.add(new DefaultBindingParameter<Integer>("maxPriority", "fpmi.Binding.QueryAlarm.MaxPriority", null, Integer.class){
            @Override
            public List<StringPair> getOptionMap() {
                return createOrdinalBasedEnumOptions(AlarmPriority.class, true);
            }

        });

        parameters.add(new DefaultBindingParameter("activeAndUnacked", "fpmi.Binding.QueryAlert.ActiveAndUnacked", Boolean.TRUE));
        parameters.add(new DefaultBindingParameter("activeAndAcked", "fpmi.Binding.QueryAlert.ActiveAndAcked", Boolean.TRUE));
        parameters.add(new DefaultBindingParameter("clearAndUnacked", "fpmi.Binding.QueryAlert.ClearAndUnacked", Boolean.TRUE));
        // Cleared-and-acknowledged alarms are left out by default, while the other three state
        // combinations are included.
        parameters.add(new DefaultBindingParameter("clearAndAcked", "fpmi.Binding.QueryAlert.ClearAndAcked", Boolean.FALSE));


    }



    /**
     * The gi argument is not used; the remote call goes through the connection manager's current
     * gateway interface instead.
     */
    @Override public Object execute(ClientContext context, GatewayInterface gi, Map<String, Object> params) throws BindingException {


        String path = (String) params.get("path");
        String displayPath = (String) params.get("displayPath");
        Integer minPriority = (Integer) params.get("minPriority");
        Integer maxPriority = (Integer) params.get("maxPriority");

        Boolean activeAndUnacked = (Boolean) params.get("activeAndUnacked");
        Boolean activeAndAcked = (Boolean) params.get("activeAndAcked");
        Boolean clearAndUnacked = (Boolean) params.get("clearAndUnacked");
        Boolean clearAndAcked = (Boolean) params.get("clearAndAcked");

        try {
            AlarmFilter filter = new AlarmFilter();

            // A priority condition is added only when at least one bound is set; the missing side
            // falls back to Diagnostic or Critical, so setting just minPriority keeps every level
            // from that one up to Critical.
            if (minPriority != null || maxPriority != null) {
                AlarmPriority min = AlarmPriority.Diagnostic;
                AlarmPriority max = AlarmPriority.Critical;
                if (minPriority != null)
                    min = AlarmPriority.fromIntValue(minPriority);
                if (maxPriority != null) {
                    max = AlarmPriority.fromIntValue(maxPriority);
                }

                // Every priority from min to max, inclusive
                AlarmPriority[] validPrios = new AlarmPriority[(max.getIntValue() - min.getIntValue()) + 1];
                // For minPriority 1 and maxPriority 3 the array has (3 - 1) + 1 = 3 slots, and i =
                // 1, 2, 3 fills slots 0, 1, 2 with the priorities for those int values.
                for (int i = min.getIntValue(); i <= max.getIntValue(); i++) {
                    validPrios[i - min.getIntValue()] = AlarmPriority.fromIntValue(i);
                }
                filter.and(AlarmFilter.PRIORITY, new EnumCondition(validPrios));
            }

            // Source paths are given as a comma-separated list; StringUtils.split drops empty
            // pieces, so "a,,b" yields two paths. A failure while processing them is reported with
            // a configuration quality code rather than an I/O one.
            if (StringUtils.isNotBlank(path)) {
                try {
                    AbstractAlarmUtilities.processPathCondition(StringUtils.split(path, ','), filter, AlarmFilter.SOURCE);
                } catch (Exception ex) {
                    throw new BindingException(QualityCode.Error_Configuration, ex);
                }
            }

            // Display paths are split the same way but added under the display-path field, and
            // exceptions from this step are not wrapped here.
            if (StringUtils.isNotBlank(displayPath)) {
                AbstractAlarmUtilities.processPathCondition(StringUtils.split(displayPath, ','), filter, AlarmFilter.DISPPATH);
            }

            // Each true flag adds its state; the flags are unboxed directly, so each must be
            // present in params. If all four are false, the state condition is built from an empty
            // array.
            List<AlarmState> states = new ArrayList<>();
            if (activeAndUnacked)
                states.add(AlarmState.ActiveUnacked);
            if (activeAndAcked)
                states.add(AlarmState.ActiveAcked);
            if (clearAndUnacked)
                states.add(AlarmState.ClearUnacked);
            if (clearAndAcked)
                states.add(AlarmState.ClearAcked);

            filter.and(AlarmFilter.STATE, new EnumCondition(states.toArray(new AlarmState[states.size()])));




            // The filter is the single argument of the remote call, and the reply is cast to
            // AlarmQueryResult before its dataset is returned.
            AlarmQueryResult result = (AlarmQueryResult) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Alarming.queryStatus", new Serializable[] {filter});

            return result.getDataset();
        }
        catch (GatewayException e) {
            // Gateway communication failures become an I/O quality error on the binding.
            throw new BindingException(QualityCode.Error_IO, e);
        }
    }

    @Override public String getCategoryKey() {
        return "fpmi.Binding.Category.Alarms";
    }

    @Override public List<BindingParameter<?>> getParameters() {
        return parameters;
    }

    @Override public Class<?> getReturnType() {
        return Dataset.class;
    }

    @Override public String getTitleKey() {
        return "fpmi.Binding.QueryAlarmStatus.Title";
    }

    @Override public String getTypeKey() {
        return "fpmi.alarm.status";
    }
}
