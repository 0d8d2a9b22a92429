/*
 * Decodes the response bytes as UTF-8 JSON and hands the object to the subclass's parseJson.
 * Failures in decoding, syntax or mapping all surface as ConsumeRawResponseError.
 */
package com.obtalor.blowfish;

import com.obtalor.blowfish.exception.ConsumeRawResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequest<T> extends Request<T>{

	@Override
	public T parse(byte[] data, boolean fromCache) throws ConsumeRawResponseError {
		JSONObject jsonObj = null;
		try {
			String body = new String(data, "UTF-8");
			jsonObj = new JSONObject(body);
		} catch (Exception e) {
			throw new ConsumeRawResponseError();
		}
		try {
			return parseJson(jsonObj, fromCache);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ConsumeRawResponseError();
		}
	}

	public abstract T parseJson(JSONObject jsonObj, boolean fromCache) throws JSONException;

}
