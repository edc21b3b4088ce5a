/*
 * Queries stored alert history for a binding over a time range. The constructor registers the
 * parameters, including storage profile choices fetched from the gateway and fixed asc/desc
 * choices for the sort order. execute reads them back by name, fills in a default start time and
 * sort value, and packs the path, state, severity and acknowledgement filters into a
 * DefaultAlertEventFilterParams. It then calls "Alert.queryHistory" and converts the returned
 * AlertEvent list to a Dataset through AbstractAlertUtilities.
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QueryAlertHistoryBinding implements BindingType {


    /**
     * Built by the constructor and returned directly by getParameters; execute relies on each
     * entry's name matching its params lookup key.
     */
    List<BindingParameter<?>> parameters = new ArrayList<>();


    public QueryAlertHistoryBinding() {
        // Both dates default to null; execute replaces a null start time but passes a null end
        // time on unchanged.
        parameters.add(new DefaultBindingParameter("startDate", "fpmi.Binding.StartDate", null, Date.class));
        parameters.add(new DefaultBindingParameter("endDate", "fpmi.Binding.EndDate", null, Date.class));

        // Storage profile choices come from the gateway RPC "Alert.getStorageProfiles" rather than
        // from a fixed list.
        parameters.add(new DefaultBindingParameter<String>("storageProfile", "fpmi.Binding.QueryAlertHistory.StorageProfile", "") {
            @Override public List<StringPair> getOptionMap() {
                return createRPCOptionMap("Alert.getStorageProfiles");
            }
        });

        parameters.add(new DefaultBindingParameter<String>("sortOrder", "fpmi.Binding.QueryAlertHistory.SortOrder", "desc") {
            @Override public List<StringPair> getOptionMap() {
                return createBasicOptionMap("asc","desc");
            }
        });

        parameters.add(new DefaultBindingParameter("system", "fpmi.Binding.QueryAlert.System", ""));
        parameters.add(new DefaultBindingParameter("path", "fpmi.Binding.QueryAlert.Path", ""));
        parameters.add(new DefaultBindingParameter("displayPath", "fpmi.Binding.QueryAlert.DisplayPath", ""));
        parameters.add(new DefaultBindingParameter("stateName", "fpmi.Binding.QueryAlert.StateName", ""));

        // Severity bounds default to null and are passed to the filter parameters exactly as
        // given, null included.
        parameters.add(new DefaultBindingParameter<Integer>("minSeverity", "fpmi.Binding.QueryAlert.MinSeverity", null, Integer.class) {
            @Override
            public List<StringPair> getOptionMap() {
                return createOrdinalBasedEnumOptions(AlertSeverity.class, true);
            }
        });

        parameters.add(new DefaultBindingParameter<Integer>("maxSeverity", "fpmi.Binding.QueryAlert.MaxSeverity", null, Integer.class) {
            @Override
            public List<StringPair> getOptionMap() {
                return createOrdinalBasedEnumOptions(AlertSeverity.class, true);
            }
        });

        // Unlike the status binding, history includes all four acknowledgement states by default.
        parameters.add(new DefaultBindingParameter("activeAndUnacked", "fpmi.Binding.QueryAlert.ActiveAndUnacked", Boolean.TRUE));
        parameters.add(new DefaultBindingParameter("activeAndAcked", "fpmi.Binding.QueryAlert.ActiveAndAcked", Boolean.TRUE));
        parameters.add(new DefaultBindingParameter("clearAndUnacked", "fpmi.Binding.QueryAlert.ClearAndUnacked", Boolean.TRUE));
        parameters.add(new DefaultBindingParameter("clearAndAcked", "fpmi.Binding.QueryAlert.ClearAndAcked", Boolean.TRUE));

    }

    /**
     * The gi argument is not used; the gateway interface is taken from GatewayConnectionManager
     * instead.
     */
    @Override public Object execute(ClientContext context, GatewayInterface gi, Map<String, Object> params) throws BindingException {

        String storageProfile = (String)params.get("storageProfile");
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

        String sort = (String)params.get("sortOrder");
        Date startDate = (Date)params.get("startDate");
        // Without a start date, look back eight hours
        if (startDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, -8);
            startDate = cal.getTime();
        }
        Date endDate = (Date)params.get("endDate");

        // A null or blank sort order is sent as "d", not as the parameter default "desc"; any
        // non-blank value is passed through unchecked.
        if (StringUtils.isBlank(sort)) {
            sort = "d";
        }
        try {

            // The ten filter values go to the constructor in this fixed order, ending with the
            // four state flags; blank strings and null severities pass through unchanged.
            DefaultAlertEventFilterParams params1 =
                    new DefaultAlertEventFilterParams(system, path, displayPath, stateName, minSeverity, maxSeverity, activeAndUnacked, activeAndAcked, clearAndUnacked, clearAndAcked);

            // The array order is profile, start, end, sort, filter; the reply is cast to a raw
            // List and taken to hold AlertEvent entries.
            List<AlertEvent> ret = (List)
                    GatewayConnectionManager.getInstance().getGatewayInterface()
                            .invoke("Alert.queryHistory", new Serializable[]{storageProfile,startDate, endDate, sort, params1});

            return AbstractAlertUtilities.toDataset(ret);

        } catch (GatewayException e) {
            // Gateway communication failures become an I/O quality error on the binding.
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
        return "fpmi.Binding.QueryAlertHistory.Title";
    }

    @Override public String getTypeKey() {
        return "fpmi.alert.history";
    }


}
