/*
 * Records a transaction hash against a BlkCLogDataType, together with a start time, a sequence
 * number and a remark. The start time is stored only as a long index. getStartTime and
 * setStartTime convert through DatetimeUtil, so the raw accessors and the ZonedDateTime accessors
 * read and write the same field.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import io.obnemex.kisti.forgemonitor.common.misc.DatetimeUtil;

import java.time.ZonedDateTime;

/**
 * saves transaction id which changed particular type of data into the block chain
 *
 */
public class BlockDataChangeLog {

	private BlkCLogDataType dataType;
	private long rStartTime;
	private String txHash;
	private long optSeq;
	private String optRemark;
	

	public BlkCLogDataType getDataType() {
		return dataType;
	}

	public void setDataType(BlkCLogDataType dataType) {
		this.dataType = dataType;
	}

	public long getrStartTime() {
		return rStartTime;
	}
	
	public void setrStartTime(long rStartTime) {
		this.rStartTime = rStartTime;
	}
	
	/**
	 * Converted from rStartTime on every call; there is no separate ZonedDateTime field.
	 */
	public ZonedDateTime getStartTime() {
		return DatetimeUtil.fromRIndextoDateTime(rStartTime);
	}
	
	public void setStartTime(ZonedDateTime startTime) {
		setrStartTime(DatetimeUtil.fromDateTimeToRIndex(startTime));
	}
	
	public String getTxHash() {
		return txHash;
	}

	public void setTxHash(String txHash) {
		this.txHash = txHash;
	}

	public long getOptSeq() {
		return optSeq;
	}

	public void setOptSeq(long optSeq) {
		this.optSeq = optSeq;
	}

	public String getOptRemark() {
		return optRemark;
	}

	public void setOptRemark(String optRemark) {
		this.optRemark = optRemark;
	}
}
