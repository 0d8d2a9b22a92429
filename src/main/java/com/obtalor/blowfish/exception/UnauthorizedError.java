/*
 * StatusCodeError fixed to HTTP_UNAUTHORIZED, the 401 status code.
 */
package com.obtalor.blowfish.exception;

import java.net.HttpURLConnection;

public class UnauthorizedError extends StatusCodeError {

	public UnauthorizedError() {
		super(HttpURLConnection.HTTP_UNAUTHORIZED);
	}
}
