/*
 * Exposes the user's roles from the gateway connection manager as a dataset with the single header
 * "Rolename" of type String. The dataset is built at construction. While bound, it is rebuilt from
 * a fresh getRoles call on every "roles" property change; the event's own value is not used.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RolesDataSetTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public RolesDataSetTag() {
		super("RolesDataSet", DataType.DataSet, rolesToDataSet(GatewayConnectionManager.getInstance().getRoles()));
	}
	
	public void propertyChange(PropertyChangeEvent e) {
		_setValue(rolesToDataSet(GatewayConnectionManager.getInstance().getRoles()));
	}
	
	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		super.startBinding(appContext, pathContext, rootListener);
		GatewayConnectionManager.getInstance().addPropertyChangeListener("roles", this);
	}
	
	@Override
	public void stopBinding() {
		GatewayConnectionManager.getInstance().removePropertyChangeListener("roles", this);
	}
	
	/**
	 * A null list counts as empty. The roles fill row 0, one per column: for ["A","B"] the array
	 * is 1 by 2, with data[0][0]="A" and data[0][1]="B". An empty list gives a 1 by 0 array.
	 */
	private static Dataset rolesToDataSet(List<String> roles) {
		if( roles == null )
			roles = Collections.emptyList();
		Object[][] data = new Object[1][roles.size()];
		for( int i=0; i<roles.size(); i++) {
			data[0][i] = roles.get(i);
		}
		return new BasicDataset(_headers, _types, data);
	}
	
	
	/**
	 * Shared by every dataset this class builds. Static initialization finishes before any
	 * constructor runs, so the constructor's call already sees these lists filled.
	 */
	private static List<String> _headers = new ArrayList<String>(0);
	static {
		_headers.add("Rolename");
	}
	private static List<Class<?>> _types = new ArrayList<Class<?>>(0);
	static {
		_types.add(String.class);
	}
}
