/*
 * Holds the settings of a tag history binding as public fields, with value-based equals and
 * hashCode, so two configs with the same settings compare equal. Callers read and write the fields
 * directly, and getBindingType always reports the fixed TYPE key. Dates, lengths and the return
 * size are kept as strings, paired with separate unit or mode enum fields, and nothing here parses
 * or checks them.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import com.garvozo.factorypmi.application.binding.TagHistoryAdapter;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.List;
import java.util.Map;

/**
 * A tag history binding config.
 */
public class TagHistoryBindingConfig implements BindingConfiguration {

	/**
	 * Key returned by getBindingType; it is the same for every instance and is left out of equals
	 * and hashCode.
	 */
	public static final String TYPE = "tag-history";

	@Searchable
	public List<String> tagPaths;

	public List<String> columnAliases;

	@Searchable
	public Map<Integer, String> indirection;

	public TagHistoryAdapter.RangeMode rangeMode;

	public TagHistoryAdapter.ReturnMode returnMode;

	@Searchable
	public String startDate;

	@Searchable
	public String endDate;

	/**
	 * Kept as text, so equals treats "5" and "05" as different lengths; the unit is held
	 * separately in rangeUnit.
	 */
	@Searchable
	public String rangeLength;

	public TimeUnits rangeUnit;

	@Searchable
	public String intervalLength;

	public TimeUnits intervalUnit;

	@Searchable
	public String returnSize;

	public AggregationMode aggregationMode;

	public ReturnFormat returnFormat;

	@Searchable
	public PollingConfig polling;

	public Flags queryFlags;

	/**
	 * The only primitive field: equals compares it with != and hashCode folds it in as 1 or 0.
	 */
	public boolean serializableDataset;



	@Override
	public String getBindingType() {
		return TYPE;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same class, so a subclass instance never equals a plain
		// TagHistoryBindingConfig, even with identical fields.
		if (o == null || getClass() != o.getClass()) return false;

		TagHistoryBindingConfig that = (TagHistoryBindingConfig) o;

		if (serializableDataset != that.serializableDataset) return false;
		if (tagPaths != null ? !tagPaths.equals(that.tagPaths) : that.tagPaths != null) return false;
		if (columnAliases != null ? !columnAliases.equals(that.columnAliases) : that.columnAliases != null)
			return false;
		if (indirection != null ? !indirection.equals(that.indirection) : that.indirection != null) return false;
		if (rangeMode != that.rangeMode) return false;
		if (returnMode != that.returnMode) return false;
		if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null) return false;
		if (endDate != null ? !endDate.equals(that.endDate) : that.endDate != null) return false;
		if (rangeLength != null ? !rangeLength.equals(that.rangeLength) : that.rangeLength != null) return false;
		if (rangeUnit != that.rangeUnit) return false;
		if (intervalLength != null ? !intervalLength.equals(that.intervalLength) : that.intervalLength != null)
			return false;
		if (intervalUnit != that.intervalUnit) return false;
		if (returnSize != null ? !returnSize.equals(that.returnSize) : that.returnSize != null) return false;
		if (aggregationMode != that.aggregationMode) return false;
		if (returnFormat != that.returnFormat) return false;
		if (polling != null ? !polling.equals(that.polling) : that.polling != null) return false;
		// The double negation returns true only when queryFlags are both null or equal, which is
		// the last check after all the others have passed.
		return !(queryFlags != null ? !queryFlags.equals(that.queryFlags) : that.queryFlags != null);

	}

	@Override
	public int hashCode() {
		int result = tagPaths != null ? tagPaths.hashCode() : 0;
		result = 31 * result + (columnAliases != null ? columnAliases.hashCode() : 0);
		result = 31 * result + (indirection != null ? indirection.hashCode() : 0);
		result = 31 * result + (rangeMode != null ? rangeMode.hashCode() : 0);
		result = 31 * result + (returnMode != null ? returnMode.hashCode() : 0);
		result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
		result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
		result = 31 * result + (rangeLength != null ? rangeLength.hashCode() : 0);
		result = 31 * result + (rangeUnit != null ? rangeUnit.hashCode() : 0);
		result = 31 * result + (intervalLength != null ? intervalLength.hashCode() : 0);
		result = 31 * result + (intervalUnit != null ? intervalUnit.hashCode() : 0);
		result = 31 * result + (returnSize != null ? returnSize.hashCode() : 0);
		result = 31 * result + (aggregationMode != null ? aggregationMode.hashCode() : 0);
		result = 31 * result + (returnFormat != null ? returnFormat.hashCode() : 0);
		result = 31 * result + (polling != null ? polling.hashCode() : 0);
		result = 31 * result + (queryFlags != null ? queryFlags.hashCode() : 0);
		result = 31 * result + (serializableDataset ? 1 : 0);
		return result;
	}
}
