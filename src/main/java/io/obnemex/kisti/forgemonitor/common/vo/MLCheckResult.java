/*
 * Holds a machine-learning check verdict, bound by Jackson through the constructor's forged
 * property, plus a score and free-form extra details.
 */
package io.obnemex.kisti.forgemonitor.common.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MLCheckResult {
	private static final double NaN_PLACEHOLDER = 9999.9;
	
	private final boolean forged;
	private double score;
	private String moreInfo;
	
	public MLCheckResult(@JsonProperty("forged") boolean forged) {
		this.forged = forged;
	}
	
	public boolean isForged() {
		return forged;
	}
	
	public double getScore() {
		return score;
	}

	/**
	 * A NaN score is stored as NaN_PLACEHOLDER (9999.9) instead, so getScore never returns NaN.
	 */
	public void setScore(double score) {
		if (Double.isNaN(score))
			this.score = NaN_PLACEHOLDER;
		else
			this.score = score;
	}
	
	public String getMoreInfo() {
		return moreInfo;
	}
	
	public void setMoreInfo(String moreInfo) {
		this.moreInfo = moreInfo;
	}
}
