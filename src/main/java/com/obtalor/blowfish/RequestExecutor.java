/*
 * Executes requests over HttpURLConnection. startQueue drains a RequestJob on a background thread,
 * running each request in a fresh thread and waiting for it before starting the next.
 * executeRequest opens and configures the connection, then writes any body. It then tries a fresh
 * cache entry, then the network, falling back to a stale entry on failures other than status
 * codes. Bytes fetched from the network are cached, then parsed, delivered and reported.
 * Per-request config takes precedence over the job's config, field by field when building the URL
 * and as a whole for timeouts and auth. The queues list tracks running jobs and serves as the lock
 * that keeps the stop check and listener notification together.
 */
package com.obtalor.blowfish;

import android.util.Base64;

import lib.core.common.log.Log2;

import com.obtalor.blowfish.auth.Credentials;
import com.obtalor.blowfish.cache.CacheKeys;
import com.obtalor.blowfish.cache.ResponseCacheEntry;
import com.obtalor.blowfish.exception.BlowFishError;
import com.obtalor.blowfish.exception.ConsumeRawResponseError;
import com.obtalor.blowfish.exception.CreateConnectionError;
import com.obtalor.blowfish.exception.GenericStatusCodeError;
import com.obtalor.blowfish.exception.InternalServerError;
import com.obtalor.blowfish.exception.MethodNotAllowedError;
import com.obtalor.blowfish.exception.NetworkError;
import com.obtalor.blowfish.exception.NotFoundError;
import com.obtalor.blowfish.exception.ParseErrorResponseError;
import com.obtalor.blowfish.exception.RequestStoppedError;
import com.obtalor.blowfish.exception.StatusCodeError;
import com.obtalor.blowfish.exception.UnauthorizedError;
import com.obtalor.blowfish.param.RequestParameter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class RequestExecutor{

	protected final static String TAG = "RequestExecutor";

	/**
	 * Jobs whose threads are running; a job is removed when its thread ends. The list is also the
	 * monitor used by notifyError and notifySuccess.
	 */
	protected final List<RequestJob> queues = new CopyOnWriteArrayList<RequestJob>();

	protected RequestExecutor() {
		super();
	}

	public static RequestExecutor create() {
		return new RequestExecutor();
	}

	/**
	 * Each known failure code maps to its own error type; any other code is carried as a raw
	 * value, so 403 becomes GenericStatusCodeError(403).
	 */
	protected void checkStatusCode(int code) throws GenericStatusCodeError, InternalServerError,
			MethodNotAllowedError, NotFoundError, UnauthorizedError {
		Log2.log(TAG, "status code: " + code);
		// Only 200, and 206 for a resumed FileRequest, count as success. Any other code, including
		// other 2xx and 3xx codes, becomes an error.
		if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
			return;
		} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new UnauthorizedError();
		} else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			throw new InternalServerError();
		} else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new NotFoundError();
		} else if (code == HttpURLConnection.HTTP_BAD_METHOD) {
			throw new MethodNotAllowedError();
		} else {
			throw new GenericStatusCodeError(code);
		}
	}

	/**
	 * Parse, deliver, then notify: if parsing throws, neither deliver nor the listeners are
	 * reached.
	 */
	protected <T> void deliverResponse(RequestJob job, byte[] rawData, Request<T> request, boolean cached)
			throws ConsumeRawResponseError {
		T parsedDataObj = request.parseResponse(rawData, cached);

		request.deliver(parsedDataObj, cached);

		notifySuccess(job, request, parsedDataObj, cached);
	}

	protected final HttpURLConnection openConnection(RequestJob job, Request<?> request) throws CreateConnectionError {
		try {

			String fullUrl = buildBaseUrl(job, request);
			Log2.log(TAG, "request uri: " + fullUrl);
			HttpURLConnection conn = null;
			// Only GET puts params in the URL; other methods send data only through the body.
			if (Request.Method.Get.equals(request.getMethod())) {
				String queryString = buildQueryString(request);
				conn = (HttpURLConnection) new URL(fullUrl + queryString).openConnection();
				conn.setRequestMethod("GET");
			} else if (Request.Method.Post.equals(request.getMethod())) {
				conn = (HttpURLConnection) new URL(fullUrl).openConnection();
				conn.setRequestMethod("POST");
			} else if (Request.Method.Put.equals(request.getMethod())) {
				conn = (HttpURLConnection) new URL(fullUrl).openConnection();
				conn.setRequestMethod("PUT");
			} else if (Request.Method.Delete.equals(request.getMethod())) {
				conn = (HttpURLConnection) new URL(fullUrl).openConnection();
				conn.setRequestMethod("DELETE");
			} else {
				throw new NoSuchMethodError();
			}

			conn.setDoInput(true);

			return conn;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CreateConnectionError();
		}
	}

	/**
	 * Synchronized on the executor, so requests from different jobs that share this executor run
	 * one at a time.
	 */
	protected synchronized <T> void executeRequest(RequestJob job, Request<T> request)
			throws ConsumeRawResponseError, CreateConnectionError, GenericStatusCodeError, InternalServerError,
			NetworkError, UnauthorizedError, MethodNotAllowedError, NotFoundError,
			ParseErrorResponseError {

		Log2.log(TAG, "executing request: " + request.toString());
		HttpURLConnection conn = openConnection(job, request);
		try {

			// Timeouts, auth, headers and body must all be set before getResponseCode, which
			// commits the connection.
			configureConnection(job, request, conn);

			applyHeaders(job, request, conn);

			writeRequestBody(request, conn);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CreateConnectionError();
		}

		boolean fromCache = false;
		byte[] resData = null;

		// try to check the cache first
		Log2.log(TAG, "url: " + conn.getURL().toString());
		// The key comes from the full URL including the GET query string, so different params get
		// different entries; POST and PUT bodies play no part in the key.
		String key = CacheKeys.fromUrl(conn.getURL().toString());
		// A fresh cache hit returns before any status check or response read.
		resData = loadFromCache(request, key);
		if (resData != null) {
			Log2.log(TAG, "found in cache before network with key: " + key);
			fromCache = true;
			deliverResponse(job, resData, request, fromCache);
			return;
		}

		try {
			// not found in cache, let's hit the network
			int code = conn.getResponseCode();
			// Checked before reading, so only 200 and 206 responses reach readResponse.
			checkStatusCode(code);
			resData = request.readResponse(conn.getInputStream(), conn);
		} catch (StatusCodeError e) {
			if (request.isParseBodyOnError()) {
				String responseBody = readErrorStream(conn.getErrorStream());
				request.onErrorBody(responseBody, e.getStatusCode());
			}
			throw e;
		} catch (RequestStoppedError e) {
			return;
		} catch (Exception e) {
			e.printStackTrace();
			// try to load it from cache
			resData = loadFallbackFromCache(request, key);
			if (resData == null)
				throw new NetworkError();
			else {
				fromCache = true;
				Log2.log(TAG, "found in cache after network with key: " + key);
			}
		}

		// save response to cache
		if (resData != null) {
			// Data taken from the cache is not written back, so the entry keeps its original
			// timestamp.
			if (!fromCache)
				saveToCache(request, resData, key);
		}
		deliverResponse(job, resData, request, fromCache);
	}

	/**
	 * Differs from loadFromCache only in calling getStale, which is used after the network has
	 * failed.
	 */
	protected byte[] loadFallbackFromCache(Request<?> request, String key) {
		if (!isCacheEnabled(request))
			return null;
		ResponseCacheEntry cachedResponse = request.getConfig().getCache().getStale(key);
		if (cachedResponse != null) {
			return cachedResponse.mData;
		}
		return null;
	}

	protected byte[] loadFromCache(Request<?> request, String key) {
		if (!isCacheEnabled(request))
			return null;
		ResponseCacheEntry cachedResponse = request.getConfig().getCache().get(key);
		if (cachedResponse != null) {
			return cachedResponse.mData;
		}
		return null;
	}

	/**
	 * A null stream gives a null body rather than an error.
	 */
	protected String readErrorStream(InputStream stream) throws ParseErrorResponseError {
		String responseBody = null;
		try {
			if (stream != null)
				responseBody = readStream(stream);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParseErrorResponseError();
		}
		return responseBody;
	}

	/**
	 * Only the request's own config is consulted; a cache on the job config is never used.
	 */
	protected boolean isCacheEnabled(Request<?> request) {
		return request.getConfig() != null && request.getConfig().getCache() != null;
	}

	/**
	 * Skipped once the job is stopped; locking on queues keeps the check and the notification
	 * together.
	 */
	protected void notifyError(RequestJob job, Request<?> request, BlowFishError error) {
		Log2.log(TAG, "Notifying error");
		synchronized (queues) {
			if (!job.isStopped()) {
				request.notifyError(error);
			}
		}
	}

	protected <T> void notifySuccess(RequestJob job, Request<T> request, T result, boolean fromCache) {
		synchronized (queues) {
			if (!job.isStopped()) {
				request.notifyResult(result, fromCache);
			}
		}
	}

	/**
	 * toString() decodes the bytes with the platform default charset.
	 */
	protected String readStream(InputStream in) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {

			final int chunkSize = 1024 * 4;

			byte[] partialData = new byte[chunkSize];

			int bytesRead = in.read(partialData, 0, chunkSize);

			while (bytesRead != -1) {
				out.write(partialData, 0, bytesRead);
				bytesRead = in.read(partialData, 0, chunkSize);
			}

			return out.toString();
		} finally {
			out.flush();
		}
	}

	/**
	 * The request config wins as a whole; at least one of the two configs must be non-null or the
	 * timeout calls fail.
	 */
	protected void configureConnection(RequestJob job, Request<?> request, HttpURLConnection conn)
			throws UnsupportedEncodingException {
		NetworkConfig config = null;
		if (request.getConfig() != null) {
			config = request.getConfig();
		} else {
			config = job.getConfig();
		}
		conn.setReadTimeout(config.getReadTimeout());
		conn.setConnectTimeout(config.getConnectTimeout());
		if (config.getAuthentication() != null) {
			if (config.isUseAuthenticator()) {
				// Authenticator.setDefault is process-wide and affects every later connection in
				// the app, not only this one.
				Authenticator.setDefault(config.getAuthentication().getAuthenticator());
			} else {
				Credentials creds = config.getAuthentication().getCredentials();
				if (creds != null && creds.getUsername() != null && creds.getPassword() != null) {
					// Base64.DEFAULT appends a newline, hence trim. For example,
					// "user:pass" encodes to "dXNlcjpwYXNz".
					conn.addRequestProperty("Authorization", "Basic "
							+ Base64.encodeToString((creds.getUsername() + ":" + creds.getPassword()).getBytes("US-ASCII"), Base64.DEFAULT).trim());
				}
			}
		}
		conn.setInstanceFollowRedirects(config.isFollowRedirects());
	}

	/**
	 * Job headers are applied after request headers, so on a shared name setRequestProperty leaves
	 * the job's value. Compression is decided by the request config alone.
	 */
	protected void applyHeaders(RequestJob job, Request<?> request, HttpURLConnection conn) {
		if (request.getConfig() != null) {
			if (!request.getConfig().isCompressionEnabled()) {
				conn.setRequestProperty("Accept-Encoding", "identity");
			}
			for (RequestHeader header : request.getConfig().getHeaders()) {
				Log2.log(TAG, "header " + header.getName() + ": " + header.getValue());
				conn.setRequestProperty(header.getName(), header.getValue());
			}
		}
		if (job.getConfig() != null) {
			for (RequestHeader header : job.getConfig().getHeaders()) {
				Log2.log(TAG, "header " + header.getName() + ": " + header.getValue());
				conn.setRequestProperty(header.getName(), header.getValue());
			}
		}
	}

	protected String buildBaseUrl(RequestJob job, Request<?> request) {
		StringBuilder sb = new StringBuilder();
		if (request.getConfig() != null) {
			NetworkConfig requestConfig = request.getConfig();
			NetworkConfig jobConfig = job.getConfig();
			sb.append((requestConfig.getProtocol() != null ? requestConfig.getProtocol() : jobConfig.getProtocol()).toString());
			sb.append("://");
			sb.append(requestConfig.getHost() != null ? requestConfig.getHost() : jobConfig.getHost());
			if (requestConfig.getPort() != 0 || jobConfig != null && jobConfig.getPort() != 0) {
				sb.append(":");
				sb.append(requestConfig.getPort() != 0 ? requestConfig.getPort() : jobConfig.getPort());
			}
			if (requestConfig.getBasePath() != null || jobConfig != null && jobConfig.getBasePath() != null) {
				String basePath = requestConfig.getBasePath() != null ? requestConfig.getBasePath() : jobConfig.getBasePath();
				// Adds a slash before a base path that lacks one; the request path is appended
				// with no separator.
				if (!basePath.startsWith("/"))
					sb.append("/");
				sb.append(basePath);
			}
			sb.append(request.getPath());
		} else {
			NetworkConfig jobConfig = job.getConfig();
			sb.append(jobConfig.getProtocol().toString());
			sb.append("://");
			sb.append(jobConfig.getHost());
			if (jobConfig.getPort() != 0) {
				sb.append(":");
				sb.append(jobConfig.getPort());
			}
			if (jobConfig.getBasePath() != null) {
				if (!jobConfig.getBasePath().startsWith("/"))
					sb.append("/");
				sb.append(jobConfig.getBasePath());
			}
			sb.append(request.getPath());
		}
		return sb.toString();
	}

	/**
	 * Example: params {a=1} and headers ["x=y"] give "?" + encoded params + "&x=y"; with neither,
	 * the result is an empty string.
	 */
	protected String buildQueryString(Request<?> request) {
		StringBuilder sb = new StringBuilder();

		if (!request.getParams().isEmpty()) {
			String querystring = QueryEncoder.encode(request.getParams());
			if (querystring != null && querystring.length() > 0) {
				sb.append("?");
				sb.append(querystring);
			}
		}
		if (!request.getHeaders().isEmpty()) {
			if (sb.length() == 0) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			for (String kv : request.getHeaders()) {
				sb.append(kv);
			}
		}
		return sb.toString();
	}

	protected void saveToCache(Request<?> request, byte[] rawData, String key) {
		// Each entry is stamped with the current time in milliseconds.
		if (!isCacheEnabled(request) || rawData == null)
			return;
		ResponseCacheEntry cEntry = new ResponseCacheEntry(rawData, System.currentTimeMillis());
		request.getConfig().getCache().put(key, cEntry);
	}

	/**
	 * A string body is sent as its UTF-8 bytes.
	 */
	protected void writeRequestBody(Request<?> request, URLConnection conn) throws IOException {
		// A raw body takes priority over form parameters, and no Content-Type is set for it here.
		if (request.getRequestBody() != null) {

			conn.setDoOutput(true);
			DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
			writer.write(request.getRequestBody().getBytes("UTF-8"));
			writer.flush();
			writer.close();
		} else if (request.getMethod() == Request.Method.Get || request.getMethod() == Request.Method.Delete) {

		} else { // post or put
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", request.getContentType());
			DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
			for (RequestParameter param : request.getMimeParameters()) {
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				// Each parameter is written twice, once to a buffer for logging and once to the
				// stream, so writeTo must be repeatable.
				param.writeTo(bas);
				Log2.log(TAG, "Url encoded parameter " + bas.toString());
				param.writeTo(writer);
			}
			writer.flush();
			writer.close();
		}
	}

	/**
	 * The outer thread waits on a latch for each request's thread, so requests within a job run
	 * strictly in order. A failing mandatory request stops the job, which ends the loop and skips
	 * notifyFinished.
	 */
	public void startQueue(final RequestJob queue) {
		Log2.log(TAG, "queue starting");
		Thread queueThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Both conditions are rechecked before each request, so a stop takes effect only
				// between requests.
				while (!queue.isEmpty() && !queue.isStopped()) {
					final CountDownLatch latch = new CountDownLatch(1);
					new Thread(new Runnable() {
						public void run() {
							final Request<?> request = queue.nextRequest();
							try {
								executeRequest(queue, request);
							} catch (BlowFishError e) {
								notifyError(queue, request, e);
								queue.onRequestFailed();
								if (request.isMandatory()) {
									queue.stop();
									queue.notifyFailed();
								}
							} finally {
								// Runs for success and failure alike, and before the outer thread
								// is released.
								queue.onRequestDone(request);
								latch.countDown();
							}
						}
					}).start();
					Log2.log(TAG, "waiting for previous request to finish");
					try {
						// If interrupted, the loop goes on to the next request without waiting.
						latch.await();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				if (!queue.isStopped()) {
					queue.notifyFinished();
				}
				// The job is removed whether it finished or was stopped.
				queues.remove(queue);
			}
		});
		queueThread.start();
	}

	/**
	 * Each call gets its own job and thread; these still wait on executeRequest's lock, one
	 * request at a time.
	 */
	public void enqueue(Request<?> request) {
		RequestJob queue = RequestJob.create(null);
		queue.add(request);
		queues.add(queue);
		startQueue(queue);
	}
}
