/*
 * Wraps a Dataset and forwards every call it overrides, including toString, unchanged to the
 * wrapped one. The wrapper adds no data of its own and is told apart only by its type.
 * getDelegateDataset hands back the wrapped dataset for code that needs the original.
 */
package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.List;

/**
 * Wraps any {@link com.garvozo.ignition.common.Dataset} implementation
 * in a Dataset that delegates all calls to the wrapped one, marking its value as
 * one that should not be serialized.
 */
public class NonSerializingDataset implements Dataset {

	private final Dataset delegate;

	/**
	 * Convenience form that builds a fresh BasicDataset from the given column names and types and
	 * wraps it.
	 */
	public NonSerializingDataset(List<String> columnNames, List<Class<?>> columnTypes) {
		this(new BasicDataset(columnNames, columnTypes));
	}

	public Dataset getDelegateDataset() {
		return delegate;
	}

	public NonSerializingDataset(Dataset delegate) {
		// Stores the reference as given; a null delegate is accepted here and fails only on the
		// first forwarded call.
		this.delegate = delegate;
	}

	@Override
	public List<String> getColumnNames() {
		return delegate.getColumnNames();
	}

	@Override
	public List<Class<?>> getColumnTypes() {
		return delegate.getColumnTypes();
	}

	@Override
	public int getColumnCount() {
		return delegate.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return delegate.getRowCount();
	}

	@Override
	public int getColumnIndex(String name) {
		return delegate.getColumnIndex(name);
	}

	@Override
	public String getColumnName(int col) {
		return delegate.getColumnName(col);
	}

	@Override
	public Class<?> getColumnType(int col) {
		return delegate.getColumnType(col);
	}

	@Override
	public Object getValueAt(int row, int col) {
		return delegate.getValueAt(row, col);
	}

	@Override
	public QualityCode getQualityAt(int row, int col) {
		return delegate.getQualityAt(row, col);
	}

	@Override
	public Object getValueAt(int row, String colName) {
		return delegate.getValueAt(row, colName);
	}

	@Override
	public double getPrimitiveValueAt(int row, int col) {
		return delegate.getPrimitiveValueAt(row, col);
	}

	@Override
	public int binarySearch(int column, Object key) {
		return delegate.binarySearch(column, key);
	}

	/**
	 * Forwarding toString makes the wrapper print like its delegate. Equals and hashCode are left
	 * to Object, so two wrappers of one dataset are equal only when they are the same object.
	 */
	@Override
	public String toString() {
		return delegate.toString();
	}
}
