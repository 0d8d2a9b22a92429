package com.obtalor.blowfish.exception;

public class NotFoundError extends StatusCodeError {

	public NotFoundError() {
		super(404);
	}
}
