/*
 * Response bytes and the timestamp that ResponseCache ages from; the array is kept, not copied.
 */
package com.obtalor.blowfish.cache;

public class ResponseCacheEntry {

	public final byte[] mData;
	public final long mTimeMillis;

	public ResponseCacheEntry(byte[] data, long timeMillis) {
		this.mData = data;
		this.mTimeMillis = timeMillis;
	}
}
