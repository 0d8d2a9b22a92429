/*
 * Immutable header name and value held by NetworkConfig; neither is checked for null or emptiness.
 */
package com.obtalor.blowfish;

public class RequestHeader {

	protected final String name;
	protected final String value;

	public RequestHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
