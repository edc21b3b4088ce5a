/*
 * Exposes alarm scripting functions under system.alarm for client scope by forwarding each
 * operation to the gateway as a named remote invocation. The abstract base's hooks (status and
 * journal queries, shelving, cancellation) and the two public script functions each fetch the
 * current gateway interface from the connection manager singleton and pass their arguments
 * through. The one exception is acknowledge, which first converts string ids to UUIDs. The static
 * block registers the class's resource bundle under its simple name, the same key the script
 * function annotations give as docBundlePrefix.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.script.builtin.AbstractAlarmUtilities;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@PythonBuiltinLib(mountPath="system.alarm", scope="C")
public class ClientAlarmUtilities extends AbstractAlarmUtilities
{
	static {
		// Runs once at class load, before any instance is used; the bundle base name is the fully
		// qualified class name with dots turned into slashes, e.g.
		// com/garvozo/factorypmi/application/script/builtin/ClientAlarmUtilities.
		BundleUtil.get().addBundle(ClientAlarmUtilities.class.getSimpleName(), 
				ClientAlarmUtilities.class.getClassLoader(), 
				ClientAlarmUtilities.class.getName().replace('.', '/'));
	}
	
	@ScriptFunction(docBundlePrefix="ClientAlarmUtilities")
	public List<ShelvedPath> getShelvedPaths() throws Exception {
		GatewayInterface gw = GatewayConnectionManager.getInstance().getGatewayInterface();
		// The cast is unchecked, so list elements are not verified here; a reply of another
		// element type fails only when a caller reads an element.
		return (List<ShelvedPath>) gw.invoke("Alarming.getShelvedPaths");
	}
	
	@NoHint
	@Override
	protected List<AlarmEvent> queryStatusImpl(AlarmFilter filter) throws Exception {
		GatewayInterface gw = GatewayConnectionManager.getInstance().getGatewayInterface();
		return (List<AlarmEvent>)gw.invoke("Alarming.queryStatus", filter);
	}

	@NoHint
	@Override
	protected List<AlarmEvent> queryJournalImpl(String journalName, AlarmFilter filter) throws Exception {
		GatewayInterface gw = GatewayConnectionManager.getInstance().getGatewayInterface();
		return (List<AlarmEvent>)gw.invoke("Alarming.queryJournal", journalName, filter);
	}

	@NoHint
	@Override
	protected void shelveImpl(Collection<Path> paths, int duration) throws Exception {
		GatewayInterface gw = GatewayConnectionManager.getInstance().getGatewayInterface();
		gw.invoke("Alarming.shelve", (Serializable) paths, duration);
	}

	@NoHint
	@Override
	protected void cancelImpl(Set<UUID> ids) throws Exception {
		GatewayInterface gw = GatewayConnectionManager.getInstance().getGatewayInterface();
		gw.invoke("Alarming.cancel", (Serializable) ids);
	}

	@ScriptFunction(docBundlePrefix="ClientAlarmUtilities")
	public void acknowledge(
			@ScriptArg("alarmIds") String[] alarmIds,
			@ScriptArg("notes") String notes) throws Exception 
	{
		// A HashSet folds duplicate ids into one, and a null array sends an empty set rather than
		// failing.
		Set<UUID> ids = new HashSet<UUID>();
		if(alarmIds != null) {
			for(String idString: alarmIds){
				// A malformed id makes UUID.fromString throw IllegalArgumentException, so nothing
				// is sent to the gateway.
				UUID id = UUID.fromString(idString);
				ids.add(id);
			}
		}
		GatewayInterface gw = GatewayConnectionManager.getInstance().getGatewayInterface();
		// The acknowledgement time comes from this client's clock at the moment of the call.
		gw.invoke("Alarming.acknowledge", (Serializable) ids, System.currentTimeMillis(), notes);
	}
	
}
