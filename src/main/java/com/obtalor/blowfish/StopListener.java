/*
 * Callback with no arguments, heard after a request is stopped.
 */
package com.obtalor.blowfish;

public interface StopListener {

	void onStop();
}
