/*
 * Uses the URL unchanged as the key, so parameter order changes the key.
 */
package com.obtalor.blowfish.cache;

public class CacheKeys {

	/**
	 * The full URL, query string included, is the key: the cache is held in memory.
	 */
	public static String fromUrl(String url) {
		return url;
	}
}
