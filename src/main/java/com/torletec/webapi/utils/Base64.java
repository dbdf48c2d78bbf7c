/*
 * Thin wrapper over java.util.Base64 for the envelopes' binary fields.
 */
package com.torletec.webapi.utils;

/**
 * Standard Base64, without line breaks
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Throws IllegalArgumentException on text that is not valid Base64.
	 */
	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
