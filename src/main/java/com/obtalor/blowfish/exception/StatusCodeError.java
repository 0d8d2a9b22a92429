/*
 * Base of the status errors; it holds the HTTP code supplied by its subclass or caller.
 */
package com.obtalor.blowfish.exception;

public class StatusCodeError extends BlowFishError {

	protected final int statusCode;

	public StatusCodeError(int statusCode) {
		super();
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
