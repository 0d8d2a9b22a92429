/*
 * Contract for a request-body part that writes its own bytes straight to the connection's stream.
 */
package com.obtalor.blowfish.param;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a request body. writeTo is called more than once per request, so it must be
 * repeatable.
 */
public interface RequestParameter {

	void writeTo(OutputStream out) throws IOException;
}
