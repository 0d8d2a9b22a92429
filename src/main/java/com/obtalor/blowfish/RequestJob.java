/*
 * Holds a FIFO queue of requests, a stop flag and two counters, all in concurrent types, so a
 * worker thread can take and count requests while the creating thread adds requests or stops the
 * job. Only the two notify methods reach back to the creating thread, through a Handler bound to
 * it when the job is built.
 */
package com.obtalor.blowfish;

import android.os.Handler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Requests run one after another by the executor. Requests without a config of their own use the
 * job's. The job listener is posted to the thread that made the job, as Request's listeners are.
 */
public class RequestJob {

	protected NetworkConfig config;
	/**
	 * poll removes each request as it is taken, so a drained job cannot be run again.
	 */
	protected final Queue<Request<?>> requests = new ConcurrentLinkedQueue<Request<?>>();
	protected final AtomicBoolean stopped = new AtomicBoolean();
	protected final AtomicInteger doneCount = new AtomicInteger();
	protected final AtomicInteger failedCount = new AtomicInteger();
	/**
	 * The no-argument Handler binds to the constructing thread's Looper and throws if that thread
	 * has none, so jobs must be created on a Looper thread.
	 */
	protected final Handler handler = new Handler();
	protected JobListener jobListener;

	protected RequestJob(NetworkConfig config) {
		this.config = config;
	}

	public static RequestJob newInstance() {
		return create(null);
	}

	public static RequestJob create(NetworkConfig config) {
		return new RequestJob(config);
	}

	public void add(Request<?> request) {
		requests.add(request);
	}

	public boolean isEmpty() {
		return requests.isEmpty();
	}

	public Request<?> nextRequest() {
		return requests.poll();
	}

	public boolean isStopped() {
		return stopped.get();
	}

	/**
	 * No further request is started, and neither finish nor failure is reported by the executor.
	 */
	public void stop() {
		stopped.set(true);
	}

	public NetworkConfig getConfig() {
		return config;
	}

	public void setConfig(NetworkConfig config) {
		this.config = config;
	}

	public void setJobListener(JobListener jobListener) {
		this.jobListener = jobListener;
	}

	public void onRequestFailed() {
		failedCount.incrementAndGet();
	}

	public void onRequestDone(Request<?> request) {
		doneCount.incrementAndGet();
	}

	/**
	 * Requests run so far, failed ones included.
	 */
	public int getDoneCount() {
		return doneCount.get();
	}

	public int getFailedCount() {
		return failedCount.get();
	}

	public void notifyFailed() {
		if (jobListener != null) {
			// Nothing is posted when no listener is set; the callback runs later on the creating
			// thread, while the worker goes on.
			handler.post(new Runnable() {
				@Override
				public void run() {
					jobListener.onFailed(RequestJob.this);
				}
			});
		}
	}

	public void notifyFinished() {
		if (jobListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					jobListener.onFinished(RequestJob.this);
				}
			});
		}
	}
}
