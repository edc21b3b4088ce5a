/*
 * Runs a named query through the client context's named query manager and returns the result as a
 * Dataset. The constructor normalises its inputs so execute never sees a null path or a null
 * parameter map.
 */
package com.garvozo.factorypmi.application.gateway;

import com.google.common.collect.Maps;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An object representing a named query.
 */
public class NQuery implements IQuery {
	private final String queryPath;
	private final HashMap<String,Object> paramValues;
	private final VisionClientContext context;


	public NQuery(@Nullable String queryPath, @Nullable Map<String, Object> paramValues,
				  @Nonnull VisionClientContext context) {
		// A null path becomes an empty string and a null map becomes an empty map.
		this.queryPath = queryPath == null ? "" : queryPath;
		if( paramValues == null ) {
			this.paramValues = new HashMap<String, Object>();
		} else {
			// The map is copied into a new HashMap, so later changes to the caller's map do not
			// affect runs.
			this.paramValues = Maps.newHashMap(paramValues);
		}
		this.context = context;
	}

	public Dataset execute(GatewayInterface ifc) throws GatewayException {
		Project project = context.getProject();

		// Results are cached outside the designer; in the designer they may be limited instead
        boolean isDesigner = ApplicationScope.isDesigner(ApplicationScope.getGlobalScope());
        boolean canCache = !isDesigner;
		boolean canLimit = isDesigner;

		try {
			Object val = context.getNamedQueryManager()
					.execute(project.getName(), queryPath, paramValues, canCache, canLimit, null, false);
			// A result that is not a Dataset, including null, is wrapped as a one-row, one-column
			// Dataset whose column is named result and typed Object. Example: a scalar 42 becomes
			// a 1x1 dataset whose cell (0,0) is 42, and QueryManager then reads that first cell.
			if(!(val instanceof  Dataset)) {
				val = DatasetBuilder.newBuilder()
						           .colTypes(new Class[] {Object.class})
						           .colNames(new String[] {"result"})
						           .addRow(new Object[] {val})
						           .build();
			}

			return (Dataset)val;
		} catch( GatewayException e ) {
			// A GatewayException passes through unchanged; any other exception becomes a
			// GatewayException with code 301, so callers handle a single exception type.
			throw e;
		} catch (Exception e) {
			throw new GatewayException(301, "Error in named query", e.getCause());
		}
    }
}
