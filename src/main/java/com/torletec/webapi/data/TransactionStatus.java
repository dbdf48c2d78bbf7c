/*
 * Outcome an answer reports; the server sends the constant's name.
 */
package com.torletec.webapi.data;

public enum TransactionStatus {
	PENDING, SUCCESS, FAILED
}
