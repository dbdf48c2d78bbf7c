/*
 * Envelope of a signed, encrypted message, as parseResponse yields it from an answer or, in the
 * tests, from a request.
 */
package com.torletec.webapi.data;

/**
 * Signed, encrypted answer of the ECS Server, as read by ECSWebApiClient.parseResponse
 */
public class ECSWebApiResponse {

	private String clientId;
	private byte[] data;
	private byte[] signature;
	/**
	 * AES key of data, encrypted with the receiver's RSA key; the tests hand it straight to an RSA
	 * cipher, so it is held already Base64-decoded.
	 */
	private byte[] sKey;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public byte[] getsKey() {
		return sKey;
	}

	public void setsKey(byte[] sKey) {
		this.sKey = sKey;
	}
}
