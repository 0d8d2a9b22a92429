/*
 * Callback that receives the BlowFishError ending a failed request.
 */
package com.obtalor.blowfish;

import com.obtalor.blowfish.exception.BlowFishError;

public interface ErrorListener {

	void onError(BlowFishError error);
}
