/*
 * Field-less BlowFishError; the tests expect it for a 200 body that is not JSON.
 */
package com.obtalor.blowfish.exception;

public class ConsumeRawResponseError extends BlowFishError {
}
