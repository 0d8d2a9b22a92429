/*
 * StatusCodeError fixed to HTTP_INTERNAL_ERROR, the 500 status code.
 */
package com.obtalor.blowfish.exception;

import java.net.HttpURLConnection;

public class InternalServerError extends StatusCodeError {

	public InternalServerError() {
		super(HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
}
