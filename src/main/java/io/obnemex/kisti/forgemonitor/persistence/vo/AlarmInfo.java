package io.obnemex.kisti.forgemonitor.persistence.vo;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;

import java.time.ZonedDateTime;

/**
 * The alarm state of one URL: the last forged status alarmed, how many times in a row, and when.
 */
public class AlarmInfo {
	private String urlId;
	private ForgedStatus forgedStatus;
	private int numTimes;
	private ZonedDateTime lastAlarmTime;

	public String getUrlId() {
		return urlId;
	}

	public void setUrlId(String urlId) {
		this.urlId = urlId;
	}

	public ForgedStatus getForgedStatus() {
		return forgedStatus;
	}

	public void setForgedStatus(ForgedStatus forgedStatus) {
		this.forgedStatus = forgedStatus;
	}

	public int getNumTimes() {
		return numTimes;
	}

	public void setNumTimes(int numTimes) {
		this.numTimes = numTimes;
	}

	public ZonedDateTime getLastAlarmTime() {
		return lastAlarmTime;
	}

	public void setLastAlarmTime(ZonedDateTime lastAlarmTime) {
		this.lastAlarmTime = lastAlarmTime;
	}
}
