/*
 * StatusCodeError for any code without its own type, such as 418 in the tests.
 */
package com.obtalor.blowfish.exception;

public class GenericStatusCodeError extends StatusCodeError {

	public GenericStatusCodeError(int code) {
		super(code);
	}
}
