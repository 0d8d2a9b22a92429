/*
 * Writes one form field into a request body and leaves the encoding to QueryEncoder.
 */
package com.obtalor.blowfish.param;

import com.obtalor.blowfish.QueryEncoder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

/**
 * A name/value field of an application/x-www-form-urlencoded body.
 */
public class UrlEncodedParameter implements RequestParameter {

	protected final String name;
	protected final String value;

	public UrlEncodedParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// The connection's stream counts what it holds: a field after the first is joined with "&".
		if (out instanceof DataOutputStream && ((DataOutputStream) out).size() > 0) {
			out.write('&');
		}
		// A singleton map gives exactly "name=value", and the encoded text is pure ASCII, so
		// US-ASCII loses nothing; fields a=1 and b=2 arrive as "a=1&b=2".
		out.write(QueryEncoder.encode(Collections.singletonMap(name, value)).getBytes("US-ASCII"));
	}
}
