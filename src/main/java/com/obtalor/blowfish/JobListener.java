/*
 * Callback pair that a RequestJob posts to the thread that created it.
 */
package com.obtalor.blowfish;

/**
 * Hears the end of a job: finished when it ran to the end, failed when a mandatory request failed.
 */
public interface JobListener {

	void onFinished(RequestJob job);

	void onFailed(RequestJob job);
}
