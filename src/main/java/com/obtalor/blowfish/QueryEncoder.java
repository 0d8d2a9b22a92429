/*
 * Joins map entries into an application/x-www-form-urlencoded string, in the map's own iteration
 * order.
 */
package com.obtalor.blowfish;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class QueryEncoder {

	/**
	 * Gives "k=v&k2=v2", names and values URL-encoded as UTF-8.
	 */
	public static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				sb.append("=");
				// Spaces become "+" and reserved characters are escaped, so "a b&c" gives
				// "a+b%26c"; a null key or value makes URLEncoder throw NullPointerException.
				sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
