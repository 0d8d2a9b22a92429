/*
 * Base type for one HTTP request. It carries what the executor reads to build the call: config,
 * path, method, query params, form parameters and raw body. readResponse buffers the body in
 * memory under a size cap and honours stop(); parseResponse turns the bytes into T through the
 * subclass's parse. Listener callbacks are posted to a Handler created in the constructor, so they
 * run on the constructing thread's Looper, not on the worker thread that executes the request.
 */
package com.obtalor.blowfish;

import android.os.Handler;

import lib.core.common.log.Log2;

import com.obtalor.blowfish.exception.BlowFishError;
import com.obtalor.blowfish.exception.ConsumeInputStreamError;
import com.obtalor.blowfish.exception.ConsumeRawResponseError;
import com.obtalor.blowfish.exception.MaxResponseSizeReachedError;
import com.obtalor.blowfish.exception.RequestStoppedError;
import com.obtalor.blowfish.param.RequestParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Request<T>{

	protected final static String TAG = "Request";

	public enum Method {
		Get, Post, Delete, Put;
	}

	protected NetworkConfig config;
	protected String path;
	protected Method method = DEFAULT_METHOD;
	/**
	 * The default cap is 3 * 1024 * 1024 = 3,145,728 bytes; readResponse fails once the buffered
	 * size exceeds it.
	 */
	protected int maxResponseBytes = 1024 * 1024 * 3;
	protected String contentType = "application/x-www-form-urlencoded";
	/**
	 * Written in order into the body of POST and PUT requests, and only when requestBody is null.
	 */
	protected final List<RequestParameter> mimeParameters = new ArrayList<RequestParameter>();
	/**
	 * Bound to the Looper of the thread that builds the request; every listener callback is posted
	 * here.
	 */
	protected Handler handler;
	protected FinishListener<T> finishListener;
	protected ErrorListener errorListener;
	protected StopListener stopListener;
	protected ProgressListener progressListener;
	/**
	 * When true, notifyResult blocks the worker thread until the finish listener has run.
	 */
	protected boolean listenerSync;
	/**
	 * The executor stops the whole job when a mandatory request fails.
	 */
	protected boolean mandatory;
	/**
	 * When true, the executor reads the error stream of a failed status code and passes it to
	 * onErrorBody.
	 */
	protected boolean parseBodyOnError = false;
	/**
	 * Only the error and finish callbacks are wrapped; exceptions from progress and stop listeners
	 * still propagate on the handler thread.
	 */
	protected boolean catchCrashOnListeners = false;
	/**
	 * Atomic because stop() is called from one thread while the read loop polls it on another.
	 */
	protected AtomicBoolean stopped;
	/**
	 * When non-null, this body is sent instead of the form parameters.
	 */
	protected String requestBody;
	protected final Map<String, String> params = new HashMap<String, String>();
	/**
	 * In GET requests each string is appended to the query string exactly as it stands, after "?"
	 * or "&", so each entry must carry its own formatting.
	 */
	protected final List<String> headers = new ArrayList<String>();

	protected boolean debug;
	public static final Method DEFAULT_METHOD = Method.Get;

	public abstract T parse(byte[] data, boolean fromCache) throws ConsumeRawResponseError;
	/**
	 * The executor calls this on the worker thread, after parse and before any listener is
	 * notified.
	 */
	public abstract void deliver(T response, boolean fromCache);

	public Request() {
		super();
		this.stopped = new AtomicBoolean();
		// The no-argument Handler needs a Looper on the current thread, so requests must be built
		// on such a thread.
		this.handler = new Handler();
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setErrorListener(final ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public void setFinishListener(final FinishListener<T> finishListener) {
		this.finishListener = finishListener;
	}

	public void setProgressListener(final ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setStopListener(StopListener stopListener) {
		this.stopListener = stopListener;
	}

	public void setParseBodyOnError(boolean parseBodyOnError) {
		this.parseBodyOnError = parseBodyOnError;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setMaxResponseBytes(int maxResponseBytes) {
		this.maxResponseBytes = maxResponseBytes;
	}

	/**
	 * The stop listener is posted whether or not the request has started or already finished.
	 */
	public void stop() {
		this.stopped.set(true);
		if (stopListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					stopListener.onStop();
				}
			});
		}
	}

	public void addMimeParameter(RequestParameter requestParameter) {
		mimeParameters.add(requestParameter);
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Example: with the 3 MiB cap and 4096-byte chunks, 768 full chunks reach exactly 3,145,728
	 * bytes and pass the check. The 769th chunk brings the total to 3,149,824 bytes and throws.
	 */
	protected byte[] readResponse(InputStream in, HttpURLConnection connection)
			throws ConsumeInputStreamError, MaxResponseSizeReachedError, RequestStoppedError {

		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConsumeInputStreamError();
		}

		try {

			final int chunkSize = 1024 * 4;

			byte[] partialData = new byte[chunkSize];

			int bytesRead;
			try {
				bytesRead = in.read(partialData, 0, chunkSize);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ConsumeInputStreamError();
			}

			while (bytesRead != -1) {
				// The stop flag is checked before each buffered chunk, so at most one more chunk
				// is read after stop().
				if (!stopped.get()) {
					out.write(partialData, 0, bytesRead);
					if (out.size() > maxResponseBytes) {
						throw new MaxResponseSizeReachedError();
					}
					notifyProgress(out.size());
					try {
						bytesRead = in.read(partialData, 0, chunkSize);
					} catch (Exception e) {
						e.printStackTrace();
						throw new ConsumeInputStreamError();
					}
				} else {
					throw new RequestStoppedError();
				}
			}
			// Catches a stop that arrives during the final read, so a stopped request never
			// returns data.
			if (stopped.get()) {
				throw new RequestStoppedError();
			}

			return out.toByteArray();
		} finally {
			try {
				out.flush();
			} catch (Exception e) {
			}

		}
	}

	public NetworkConfig getConfig() {
		return config;
	}

	public String getContentType() {
		return contentType;
	}

	public Method getMethod() {
		return method;
	}

	public List<RequestParameter> getMimeParameters() {
		return mimeParameters;
	}

	public String getPath() {
		return path;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public List<String> getHeaders() {
		return headers;
	}

	/**
	 * In debug mode the raw body is logged, decoded with the platform default charset.
	 */
	public T parseResponse(byte[] data, boolean fromCache) throws ConsumeRawResponseError {
		if (debug) {
			String res = new String(data);
			Log2.log(TAG, "Received response");
			Log2.log(TAG, res);
		}

		return parse(data, fromCache);
	}

	public boolean isListenerSync() {
		return listenerSync;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isParseBodyOnError() {
		return parseBodyOnError;
	}

	/**
	 * Hook for subclasses; body is null when the connection offers no error stream.
	 */
	public void onErrorBody(String body, int statusCode) {
	}

	/**
	 * Posted asynchronously, so the caller does not wait for the listener.
	 */
	protected synchronized void notifyError(final BlowFishError error) {
		if (errorListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (catchCrashOnListeners) {
						try {
							errorListener.onError(error);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						errorListener.onError(error);
					}
				}
			});
		}
	}

	/**
	 * Chooses between a blocking and a posted finish callback, based on listenerSync.
	 */
	public synchronized void notifyResult(final T result, final boolean fromCache) {
		if (isListenerSync()) {
			notifySuccessSync(result, fromCache);
		} else {
			notifySuccess(result, fromCache);
		}
	}

	protected synchronized void notifySuccess(final T result, final boolean fromCache) {
		if (finishListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (catchCrashOnListeners) {
						try {
							finishListener.onFinish(result, fromCache);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						finishListener.onFinish(result, fromCache);
					}
				}
			});
		}
	}

	/**
	 * The worker waits on a latch that the posted runnable releases. If this were called on the
	 * handler's own thread, the runnable could never run while that thread waits.
	 */
	protected synchronized void notifySuccessSync(final T result, final boolean fromCache) {
		if (finishListener != null) {
			final CountDownLatch latch = new CountDownLatch(1);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (catchCrashOnListeners) {
						try {
							finishListener.onFinish(result, fromCache);
							latch.countDown();
						} catch (Exception e) {
							e.printStackTrace();
							latch.countDown();
						}
					} else {
						finishListener.onFinish(result, fromCache);
						latch.countDown();
					}
				}
			});
			try {
				// An interrupt ends the wait early; the caller then goes on as if delivery had
				// finished.
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String toString() {
		return "Request [mConfiguration=" + config + ", mPath=" + path + ", mMethod=" + method + ", mResponseMaxBytesSize="
				+ maxResponseBytes + ", mContentType=" + contentType + ", mMimeParameters=" + mimeParameters + ", mHandler="
				+ handler + ", mOnFinishListener=" + finishListener + ", mOnErrorListener=" + errorListener + ", mOnStopListener="
				+ stopListener + ", mOnProgressListener=" + progressListener + ", mListenerSync=" + listenerSync + ", mMandatory="
				+ mandatory + ", mParseBodyOnError=" + parseBodyOnError + ", mCatchCrashOnListeners=" + catchCrashOnListeners
				+ ", mRequestBody=" + requestBody + "]";
	}

	/**
	 * progress is the cumulative byte count so far, posted once per chunk read.
	 */
	public void notifyProgress(final int progress) {
		if (progressListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressListener.onProgress(progress);
				}
			});
		}
	}

	public void setConfig(NetworkConfig config) {
		this.config = config;
	}

	public void setListenerSync(boolean listenerSync) {
		this.listenerSync = listenerSync;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

}
