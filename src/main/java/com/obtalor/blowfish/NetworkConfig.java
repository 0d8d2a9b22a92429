/*
 * Mutable connection settings that a request or a job reads when it builds its URL and opens its
 * connection. Setters store any value without checks. In the tests, base path "api" with request
 * path "/items" reached the server as "/api/items".
 */
package com.obtalor.blowfish;

import com.obtalor.blowfish.auth.Authentication;
import com.obtalor.blowfish.cache.ResponseCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where and how requests connect. A field that is not set reads null or 0, so buildBaseUrl can fall
 * back to the job's config.
 */
public class NetworkConfig {

	public enum Protocol {
		Http, Https;

		/**
		 * Gives the lower-case scheme text; any value other than Https gives "http".
		 */
		@Override
		public String toString() {
			return this == Https ? "https" : "http";
		}
	}

	protected Protocol protocol;
	protected String host;
	protected int port;
	protected String basePath;
	protected int readTimeout;
	protected int connectTimeout;
	protected Authentication authentication;
	/**
	 * Chooses between the two ways Authentication offers: false sends the credentials as a Basic
	 * header, and true leaves them to an Authenticator when the server asks.
	 */
	protected boolean useAuthenticator;
	/**
	 * Both switches start true; every other field starts null, 0 or false.
	 */
	protected boolean followRedirects = true;
	protected boolean compressionEnabled = true;
	/**
	 * A copy-on-write list lets requests iterate the headers while another thread adds one,
	 * without ConcurrentModificationException.
	 */
	protected final List<RequestHeader> headers = new CopyOnWriteArrayList<RequestHeader>();
	protected ResponseCache cache;

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * 0 means no port in the URL.
	 */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public Authentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}

	public boolean isUseAuthenticator() {
		return useAuthenticator;
	}

	public void setUseAuthenticator(boolean useAuthenticator) {
		this.useAuthenticator = useAuthenticator;
	}

	public boolean isFollowRedirects() {
		return followRedirects;
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	/**
	 * Returns the live list, not a copy, so callers can add or remove headers directly.
	 */
	public List<RequestHeader> getHeaders() {
		return headers;
	}

	/**
	 * Headers are appended; a second header with the same name is kept alongside the first.
	 */
	public void addHeader(RequestHeader header) {
		headers.add(header);
	}

	public ResponseCache getCache() {
		return cache;
	}

	public void setCache(ResponseCache cache) {
		this.cache = cache;
	}
}
