/*
 * Kinds of action a request names; the example picks one with valueOf by exact name.
 */
package com.torletec.webapi.data;

public enum ActionType {
	FINGERPRINT, IRIS, OTP
}
