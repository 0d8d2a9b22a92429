/*
 * StatusCodeError fixed to HTTP_BAD_METHOD, the 405 status code.
 */
package com.obtalor.blowfish.exception;

import java.net.HttpURLConnection;

public class MethodNotAllowedError extends StatusCodeError {

	public MethodNotAllowedError() {
		super(HttpURLConnection.HTTP_BAD_METHOD);
	}
}
