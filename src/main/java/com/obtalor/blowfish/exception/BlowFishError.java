/*
 * Checked base type of every error handed to an ErrorListener.
 */
package com.obtalor.blowfish.exception;

public class BlowFishError extends Exception {
}
