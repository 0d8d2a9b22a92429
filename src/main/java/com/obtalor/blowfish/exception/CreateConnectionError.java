/*
 * Field-less BlowFishError subtype; only its class tells listeners apart.
 */
package com.obtalor.blowfish.exception;

public class CreateConnectionError extends BlowFishError {
}
