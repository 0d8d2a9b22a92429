package com.obtalor.blowfish;

public class RequestManager {

	protected static RequestExecutor executor;

	/**
	 * Returns a fresh job on every call; nothing is shared between callers.
	 */
	public static RequestJob getQueue() {
		return RequestJob.newInstance();
	}

	/**
	 * Lazily creates the single shared executor on first use.
	 */
	protected static synchronized RequestExecutor getExecutor() {
		if (executor == null) {
			executor = RequestExecutor.create();
		}
		return executor;
	}

	/**
	 * will run a queue in a new thread that can be managed via the job
	 */
	public static void execute(RequestJob job) {
		getExecutor().startQueue(job);
	}

	/**
	 * will run a single request in a new thread
	 */
	public static void enqueue(Request<?> request) {
		getExecutor().enqueue(request);
	}
}
