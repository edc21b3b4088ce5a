package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.common.sqltags.model.types.DataType;

/**
 * A client system tag whose value is set once, when it is made, and never changes.
 */
public class StaticClientSystemTag extends AbstractClientSystemTag {

	/**
	 * No polling and no listener: the value given here stays the tag's value.
	 */
	public StaticClientSystemTag(String name, DataType dataType, Object value) {
		super(name, dataType, value);
	}
}
