package com.obtalor.blowfish.exception;

public class InternalServerError extends StatusCodeError {

	public InternalServerError() {
		super(500);
	}
}
