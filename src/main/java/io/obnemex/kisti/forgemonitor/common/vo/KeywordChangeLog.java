/*
 * One change to a keyword: the word, a free-text change type (the tests use ADD and DELETE) and
 * the time it happened. The change logs of a word are listed newest first.
 */
package io.obnemex.kisti.forgemonitor.common.vo;

import java.time.ZonedDateTime;

public class KeywordChangeLog {
	private String word;
	private String changeType;
	private ZonedDateTime changeTime;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public ZonedDateTime getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(ZonedDateTime changeTime) {
		this.changeTime = changeTime;
	}
}
