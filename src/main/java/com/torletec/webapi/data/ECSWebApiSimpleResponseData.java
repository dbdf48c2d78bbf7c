/*
 * Only the id, status and time of an answer, opened from the same envelope as the full data but
 * without the other fields.
 */
package com.torletec.webapi.data;

import java.util.Date;

/**
 * Short data of an ECS Server answer, as opened by ECSWebApiClient.getSimpleResponseData
 */
public class ECSWebApiSimpleResponseData {

	private String id;
	private TransactionStatus status;
	private Date timeStamp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public TransactionStatus getStatus() {
		return status;
	}

	public void setStatus(TransactionStatus status) {
		this.status = status;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
}
