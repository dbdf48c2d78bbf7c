/*
 * Opened content of an answer: the request fields the server echoes back, plus what it adds,
 * namely time, status, error flag, error message and UIDAI data.
 */
package com.torletec.webapi.data;

import java.util.Date;

/**
 * Data of an ECS Server answer, as opened by ECSWebApiClient.getResponseData
 */
public class ECSWebApiResponseData {

	private String id;
	/**
	 * The Aadhaar number sent in the request; the tests expect it back unchanged.
	 */
	private String uid;
	/**
	 * Comes back as the client sent it, which the tests show trimmed and upper-cased: " abc "
	 * returns as "ABC".
	 */
	private String clientId;
	private Action action;
	private ActionType actionType;
	/**
	 * The server writes it as a "yyyy-MM-dd HH:mm:ss" string, so it carries whole seconds only.
	 */
	private Date timeStamp;
	private TransactionStatus status;
	/**
	 * Each udf is null when the request gave none, as the tests check for udf2.
	 */
	private String udf1;
	private String udf2;
	private String udf3;
	/**
	 * Boxed, so it can hold null as well as true or false; the tests send true and read it back.
	 */
	private Boolean error;
	private String errorMessage;
	private byte[] uidaiData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public TransactionStatus getStatus() {
		return status;
	}

	public void setStatus(TransactionStatus status) {
		this.status = status;
	}

	public String getUdf1() {
		return udf1;
	}

	public void setUdf1(String udf1) {
		this.udf1 = udf1;
	}

	public String getUdf2() {
		return udf2;
	}

	public void setUdf2(String udf2) {
		this.udf2 = udf2;
	}

	public String getUdf3() {
		return udf3;
	}

	public void setUdf3(String udf3) {
		this.udf3 = udf3;
	}

	public Boolean getError() {
		return error;
	}

	public void setError(Boolean error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public byte[] getUidaiData() {
		return uidaiData;
	}

	public void setUidaiData(byte[] uidaiData) {
		this.uidaiData = uidaiData;
	}
}
