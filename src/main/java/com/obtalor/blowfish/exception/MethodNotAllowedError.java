package com.obtalor.blowfish.exception;

public class MethodNotAllowedError extends StatusCodeError {

	public MethodNotAllowedError() {
		super(405);
	}
}
