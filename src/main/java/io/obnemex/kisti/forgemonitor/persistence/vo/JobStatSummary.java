/*
 * Holds counts for a reporting period given as start and end strings: total and doubtful jobs,
 * total and doubtful URLs, and per-category counts for image, keyword and source. The three
 * category counts bind in JSON to IMAGE, KEYWORD and SOURCE, the same names AlertLevel uses for
 * its thresholds. The other fields use their Java property names. The accessors do no checks, so
 * counts default to 0 and the period strings to null.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JobStatSummary {

	private String startPeriod;
	private String endPeriod;
	
	/**
	 * Nothing here keeps doubtfulJobs at or below totalJobs, or doubtfulUrls at or below
	 * totalUrls.
	 */
	private int totalJobs;
	private int doubtfulJobs;	
	
	private int totalUrls;
	private int doubtfulUrls;
	
	/**
	 * Jackson reads and writes these under the upper-case names, so renaming the Java fields does
	 * not change the JSON.
	 */
	@JsonProperty("IMAGE")
	private int imageCount;
	@JsonProperty("KEYWORD")
	private int keywordCount;
	@JsonProperty("SOURCE")
	private int sourceCount;
	
	public String getStartPeriod() {
		return startPeriod;
	}
	
	public void setStartPeriod(String startPeriod) {
		this.startPeriod = startPeriod;
	}
	
	public String getEndPeriod() {
		return endPeriod;
	}
	
	public void setEndPeriod(String endPeriod) {
		this.endPeriod = endPeriod;
	}
	
	public int getTotalJobs() {
		return totalJobs;
	}
	
	public void setTotalJobs(int totalJobs) {
		this.totalJobs = totalJobs;
	}
	
	
	
	public int getDoubtfulJobs() {
		return doubtfulJobs;
	}

	public void setDoubtfulJobs(int doubtfulJobs) {
		this.doubtfulJobs = doubtfulJobs;
	}

	public int getTotalUrls() {
		return totalUrls;
	}
	
	public void setTotalUrls(int totalUrls) {
		this.totalUrls = totalUrls;
	}
	
	public int getDoubtfulUrls() {
		return doubtfulUrls;
	}
	
	public void setDoubtfulUrls(int doubtfulUrls) {
		this.doubtfulUrls = doubtfulUrls;
	}
	
	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public int getKeywordCount() {
		return keywordCount;
	}

	public void setKeywordCount(int keywordCount) {
		this.keywordCount = keywordCount;
	}

	public int getSourceCount() {
		return sourceCount;
	}

	public void setSourceCount(int sourceCount) {
		this.sourceCount = sourceCount;
	}

	/**
	 * Prints the category counts under their Java field names, not their JSON names.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("JobStatSummary [startPeriod=");
		builder.append(startPeriod);
		builder.append(", endPeriod=");
		builder.append(endPeriod);
		builder.append(", totalJobs=");
		builder.append(totalJobs);
		builder.append(", doubtfulJobs=");
		builder.append(doubtfulJobs);
		builder.append(", totalUrls=");
		builder.append(totalUrls);
		builder.append(", doubtfulUrls=");
		builder.append(doubtfulUrls);
		builder.append(", imageCount=");
		builder.append(imageCount);
		builder.append(", keywordCount=");
		builder.append(keywordCount);
		builder.append(", sourceCount=");
		builder.append(sourceCount);
		builder.append("]");
		return builder.toString();
	}
	
	
}
