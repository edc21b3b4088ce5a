/*
 * Exposes alert scripting functions under system.alert for client scope, with each operation
 * carried out on the gateway through a named remote invocation. The two query hooks from the
 * abstract base pack their state, path and severity criteria into a DefaultAlertEventFilterParams.
 * They send that filter along with the extra arguments each remote call takes. Acknowledgement is
 * a static function that passes system, path and state name straight through. The static block
 * registers the class's resource bundle under its simple name.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.DefaultAlertEventFilterParams;
import com.garvozo.ignition.common.script.builtin.AbstractAlertUtilities;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.util.Date;
import java.util.List;

@PythonBuiltinLib( mountPath="system.alert", scope="C" )
public class ClientAlertUtilities extends AbstractAlertUtilities
{
	static {
		BundleUtil.get().addBundle(ClientAlertUtilities.class.getSimpleName(), 
				ClientAlertUtilities.class.getClassLoader(), 
				ClientAlertUtilities.class.getName().replace('.', '/'));
	}
	
	@NoHint
	@Override
	protected List<AlertEvent> queryAlertStatusImpl(String system, String path,
			String displayPath, String stateName, Integer minSeverity, Integer maxSeverity,
			boolean activeAndUnacked, boolean activeAndAcked, boolean clearAndUnacked, boolean clearAndAcked,
			boolean flatten) throws Exception {
		// Both query hooks build the filter from the same ten criteria in the same order; flatten
		// is not part of the filter but travels as a separate argument.
		DefaultAlertEventFilterParams filter = new DefaultAlertEventFilterParams(system, path, displayPath, stateName, minSeverity, maxSeverity, activeAndUnacked, activeAndAcked, clearAndUnacked, clearAndAcked);
		return (List<AlertEvent>)GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Alert.queryStatus", filter, flatten);
	}

	@NoHint
	@Override
	protected List<AlertEvent> queryAlertHistoryImpl(String storageProfile,
			Date startDate, Date endDate, String system, String path, String displayPath,
			String stateName, Integer minSeverity, Integer maxSeverity, boolean activeAndUnacked,
			boolean activeAndAcked, boolean clearAndUnacked, boolean clearAndAcked, String sort)
					throws Exception {
		DefaultAlertEventFilterParams filter = new DefaultAlertEventFilterParams(system, path, displayPath, stateName, minSeverity, maxSeverity, activeAndUnacked, activeAndAcked, clearAndUnacked, clearAndAcked);
		// The order on the wire differs from the method signature: sort is sent before the filter,
		// after the storage profile and date range.
		return (List<AlertEvent>)GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Alert.queryHistory", storageProfile, startDate, endDate, sort, filter);
	}

	@NoHint
	@ScriptFunction(docBundlePrefix="ClientAlertUtilities")
	public static void acknowledgeAlert(
			@ScriptArg("system") String system,
			@ScriptArg("path") String path,
			@ScriptArg("stateName") String stateName) throws GatewayException {
		// Being static, this needs no instance, and any result of the gateway call is discarded.
		GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Alert.acknowledge", system, path, stateName);
	}
	
	
	
}
