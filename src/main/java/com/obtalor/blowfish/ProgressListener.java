/*
 * Callback reporting the running total of response bytes read.
 */
package com.obtalor.blowfish;

public interface ProgressListener {

	/**
	 * @param progress bytes read so far
	 */
	void onProgress(int progress);
}
