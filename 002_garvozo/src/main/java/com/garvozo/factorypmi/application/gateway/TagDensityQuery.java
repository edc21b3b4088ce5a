/*
 * Runs a tag density query over a list of paths and a date range through the gateway interface.
 * toString formats those inputs as a multi-line description for logs.
 */
package com.garvozo.factorypmi.application.gateway;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;

import java.util.Date;
import java.util.List;

public class TagDensityQuery implements IQuery {

	List<QualifiedPath> paths;
	Date startDate;
	Date endDate;
	
	/**
	 * Keeps the given list and dates by reference, so changes to them affect later runs and
	 * descriptions.
	 */
	public TagDensityQuery(List<QualifiedPath> paths, Date start, Date end) {
		this.paths = paths;
		this.startDate = start;
		this.endDate = end;
	}
	
	public Dataset execute(GatewayInterface ifc) throws GatewayException {
		return ifc.runTagDensityQuery(paths, startDate, endDate);
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Tag Density Histogram Query\n");
		builder.append(String.format("Range: %s->%s\n", startDate, endDate));
		builder.append("Paths:\n");
		
		for(QualifiedPath p : paths) {
			builder.append(p.toString()).append("\n");
		}
		return builder.toString();
	}

}
