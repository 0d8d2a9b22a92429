/*
 * Callback for a request's result; fromCache is true when it came from the response cache.
 */
package com.obtalor.blowfish;

public interface FinishListener<T> {

	void onFinish(T result, boolean fromCache);
}
