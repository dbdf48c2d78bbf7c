/*
 * Operations a request names; the example picks one with valueOf by exact name.
 */
package com.torletec.webapi.data;

public enum Action {
	AUTH, EKYC
}
