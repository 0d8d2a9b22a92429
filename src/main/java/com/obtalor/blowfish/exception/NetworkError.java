/*
 * Field-less BlowFishError; the tests expect it for a refused connection and for an oversized
 * download.
 */
package com.obtalor.blowfish.exception;

public class NetworkError extends BlowFishError {
}
