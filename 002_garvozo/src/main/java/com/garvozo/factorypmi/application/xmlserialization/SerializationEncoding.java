package com.garvozo.factorypmi.application.xmlserialization;

/**
 * Denotes a kind of serialization encoding.
 */
public enum SerializationEncoding {
	/**
	 * ordinal() follows declaration order, so reordering these constants changes their ordinal
	 * values.
	 */
	AUTO, BINARY, XML;
}
