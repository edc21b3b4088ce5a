/*
 * Defines a binding type that queries an alarm journal and returns the result as a Dataset. The
 * constructor declares the parameters, and execute reads them by the same names, fills in default
 * dates and builds an AlarmFilter from time, priority, source path, display path and a
 * system-event flag. The filter and profile name are sent to the gateway as
 * "Alarming.queryJournal". Path errors and gateway errors are raised as BindingExceptions with
 * different quality codes.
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
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.conditions.DateTimeCondition;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.AbstractAlarmUtilities;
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

public class QueryAlarmJournalBinding implements BindingType {

	/**
	 * Filled once in the constructor; each name must match a key that execute reads from params.
	 */
	List<BindingParameter<?>> parameters = new ArrayList<BindingParameter<?>>();

	public QueryAlarmJournalBinding() {
		// Both dates default to null, and execute replaces a null with its own default.
		parameters.add(new DefaultBindingParameter("startDate", "fpmi.Binding.StartDate", null, Date.class));
		parameters.add(new DefaultBindingParameter("endDate", "fpmi.Binding.EndDate", null, Date.class));
		parameters.add(new DefaultBindingParameter("profileName", "fpmi.Binding.QueryAlarm.ProfileName", ""));
		parameters.add(new DefaultBindingParameter("path", "fpmi.Binding.QueryAlert.Path", ""));
		parameters.add(new DefaultBindingParameter("displayPath", "fpmi.Binding.QueryAlert.DisplayPath", ""));

		// Options for both priority bounds come from the AlarmPriority constants via
		// createOrdinalBasedEnumOptions.
		parameters.add(new DefaultBindingParameter<Integer>("minPriority", "fpmi.Binding.QueryAlarm.MinPriority", null,
				Integer.class) {
			@Override
			public List<StringPair> getOptionMap() {
				return createOrdinalBasedEnumOptions(AlarmPriority.class, true);
			}
		});

		parameters.add(new DefaultBindingParameter<Integer>("maxPriority", "fpmi.Binding.QueryAlarm.MaxPriority", null,
				Integer.class) {
			@Override
			public List<StringPair> getOptionMap() {
				return createOrdinalBasedEnumOptions(AlarmPriority.class, true);
			}
		});

		// Defaults to TRUE, so system events are included unless the value is explicitly set to
		// false.
		parameters.add(new DefaultBindingParameter("includeSystem", "fpmi.Binding.QueryAlarm.IncludeSystem",
				Boolean.TRUE));

	}

	@Override
	public Object execute(ClientContext context, GatewayInterface gi, Map<String, Object> params)
			throws BindingException {

		Date startDate = (Date) params.get("startDate");
		if (startDate == null) {
			// Default window: starting 8 hours before now, e.g. a 14:00 run starts at 06:00, with
			// endDate defaulting to the current time.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.HOUR_OF_DAY, -8);
			startDate = cal.getTime();
		}

		Date endDate = (Date) params.get("endDate");
		if (endDate == null) {
			endDate = new Date();
		}

		String profileName = (String) params.get("profileName");
		String path = (String) params.get("path");
		String displayPath = (String) params.get("displayPath");
		Integer minPriority = (Integer) params.get("minPriority");
		Integer maxPriority = (Integer) params.get("maxPriority");
		Boolean includeSys = (Boolean) params.get("includeSystem");

		try {
			AlarmFilter filter = new AlarmFilter();

			filter.and(AlarmFilter.EVENTTIME, new DateTimeCondition(startDate, endDate, false, true));

			// Compute the priority condition
			if (minPriority != null || maxPriority != null) {
				// When only one bound is given, the other stays at these defaults, e.g. only a
				// minimum selects everything from that level up to Critical.
				AlarmPriority min = AlarmPriority.Diagnostic;
				AlarmPriority max = AlarmPriority.Critical;

				if (minPriority != null) {
					min = AlarmPriority.fromIntValue(minPriority);
				}
				if (maxPriority != null) {
					max = AlarmPriority.fromIntValue(maxPriority);
				}

				// Enumerates each level from min to max inclusive. Example: integer values 1 and 3
				// give an array of length 3 filled with levels 1, 2 and 3 at indices 0, 1 and 2.
				AlarmPriority[] validPrios = new AlarmPriority[max.getIntValue() - min.getIntValue() + 1];
				for (int i = min.getIntValue(); i <= max.getIntValue(); i++) {
					validPrios[i - min.getIntValue()] = AlarmPriority.fromIntValue(i);
				}

				filter.and(AlarmFilter.PRIORITY, new EnumCondition<AlarmPriority>(validPrios));
			}

			// Add in the path.
			if (StringUtils.isNotBlank(path)) {
				try {
					// StringUtils.split drops empty tokens, so "a,,b" gives the two paths "a" and
					// "b".
					AbstractAlarmUtilities.processPathCondition(StringUtils.split(path, ','), filter,
							AlarmFilter.SOURCE);
				} catch (Exception ex) {
					// Path processing failures are reported as Error_Configuration, separate from
					// the Error_IO used for gateway failures.
					throw new BindingException(QualityCode.Error_Configuration, ex);
				}
			}

			// Add in the display path.
			if (StringUtils.isNotBlank(displayPath)) {
				// Uses the same comma splitting as the source path, but matches against the
				// display path field.
				AbstractAlarmUtilities.processPathCondition(StringUtils.split(displayPath, ','), filter,
						AlarmFilter.DISPPATH);
			}

			// Add in a flag condition if we don't want system events
			if (includeSys != null && !includeSys) {
				// The flag is set only for an explicit false; a null includeSystem leaves it
				// unset, just as TRUE does.
				filter.getFlags().setFlag(512, true);
			}

			// The request goes through GatewayConnectionManager's interface, with the profile name
			// and filter as arguments, and the result is cast to AlarmQueryResult.
			AlarmQueryResult result = (AlarmQueryResult) GatewayConnectionManager.getInstance().getGatewayInterface()
					.invoke("Alarming.queryJournal", new Serializable[] { profileName, filter });

			return result.getDataset();
		} catch (GatewayException e) {
			// Gateway communication failures are reported with Error_IO quality.
			throw new BindingException(QualityCode.Error_IO, e);
		}
	}

	@Override
	public String getCategoryKey() {
		// These methods return keys, not display text.
		return "fpmi.Binding.Category.Alarms";
	}

	@Override
	public List<BindingParameter<?>> getParameters() {
		return parameters;
	}

	@Override
	public Class<?> getReturnType() {
		return Dataset.class;
	}

	@Override
	public String getTitleKey() {
		return "fpmi.Binding.QueryAlarmJournal.Title";
	}

	@Override
	public String getTypeKey() {
		return "fpmi.alarm.journal";
	}
}
