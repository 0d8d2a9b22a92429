/*
 * Thread-shared map from key to entry, with one maximum age fixed at construction; nothing ever
 * removes an entry.
 */
package com.obtalor.blowfish.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responses held in memory. get gives an entry only while it is younger than the maximum age;
 * getStale gives it whatever its age.
 */
public class ResponseCache {

	protected final long maxAgeMillis;
	protected final Map<String, ResponseCacheEntry> entries = new ConcurrentHashMap<String, ResponseCacheEntry>();

	public ResponseCache(long maxAgeMillis) {
		this.maxAgeMillis = maxAgeMillis;
	}

	public ResponseCacheEntry get(String key) {
		ResponseCacheEntry entry = entries.get(key);
		// Age counts from the entry's own time and must stay strictly below the limit: with 2000,
		// an entry stamped at t is returned at t+1999 but not at t+2000.
		if (entry != null && System.currentTimeMillis() - entry.mTimeMillis < maxAgeMillis) {
			return entry;
		}
		return null;
	}

	public ResponseCacheEntry getStale(String key) {
		return entries.get(key);
	}

	public void put(String key, ResponseCacheEntry entry) {
		entries.put(key, entry);
	}
}
