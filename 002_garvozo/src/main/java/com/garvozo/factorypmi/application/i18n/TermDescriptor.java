package com.garvozo.factorypmi.application.i18n;

/**
 * A simple class to represent a term and its value.
 */
public class TermDescriptor {
	/**
	 * Immutable pair of a term id and its value.
	 */
	private String termId;
	private String value;

	public TermDescriptor(String termId, String value) {
		this.termId = termId;
		this.value = value;
	}

	public String getTermId() {
		return termId;
	}

	public String getValue() {
		return value;
	}
}
