/*
 * StatusCodeError fixed to HTTP_NOT_FOUND, the 404 status code.
 */
package com.obtalor.blowfish.exception;

import java.net.HttpURLConnection;

public class NotFoundError extends StatusCodeError {

	public NotFoundError() {
		super(HttpURLConnection.HTTP_NOT_FOUND);
	}
}
