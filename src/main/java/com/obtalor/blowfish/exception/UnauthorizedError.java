package com.obtalor.blowfish.exception;

public class UnauthorizedError extends StatusCodeError {

	public UnauthorizedError() {
		super(401);
	}
}
