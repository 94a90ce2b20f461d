/*
 * Abstract base for the outcome of one crawl job on one URL: node, URL and job ids, job type,
 * start and end times, result status, message, page sources and an image snapshot. Subclasses fix
 * the job type through the protected constructor and supply getForgedStatus. The class is
 * Java-Serializable, but Jackson leaves txHash out of JSON.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;

/**
 * 하나의 URL 에 대한 작업 결과를 담는다
 *
 */
public abstract class CrawlJobResult implements Serializable, Cloneable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable; changing it makes earlier
	 * serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = 236067360605677060L;
	
	/**
	 * Used as the node id until setNodeId is called.
	 */
	private String nodeId = "TEMPNODE";
	private String urlId;	
	private String jobId;
	
	@JsonIgnore
	private String txHash;
	/**
	 * The constructor always replaces this initializer, so the value actually held is the
	 * subclass's choice.
	 */
	private CrawlJobType jobType = CrawlJobType.ORIGINAL;
	private ZonedDateTime startTime;
	private ZonedDateTime endTime;
	private JobResultStatus resultStatus;
	private String message;
	private ArrayList<PageSource> pageSources;
	private ImageSnapshot imageSnapshot;
	
	/**
	 * Only subclasses can call this; CurrentJobResult passes CURRENT.
	 */
	protected CrawlJobResult(CrawlJobType jobType) {
		this.jobType = jobType;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getUrlId() {
		return urlId;
	}

	public void setUrlId(String urlId) {
		this.urlId = urlId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getTxHash() {
		return txHash;
	}

	public void setTxHash(String txHash) {
		this.txHash = txHash;
	}

	public CrawlJobType getJobType() {
		return jobType;
	}

	public void setJobType(CrawlJobType jobType) {
		this.jobType = jobType;
	}

	public ZonedDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(ZonedDateTime startTime) {
		this.startTime = startTime;
	}

	public ZonedDateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(ZonedDateTime endTime) {
		this.endTime = endTime;
	}

	public JobResultStatus getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(JobResultStatus resultStatus) {
		this.resultStatus = resultStatus;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ArrayList<PageSource> getPageSources() {
		return pageSources;
	}

	public void setPageSources(ArrayList<PageSource> pageSources) {
		this.pageSources = pageSources;
	}

	public ImageSnapshot getImageSnapshot() {
		return imageSnapshot;
	}

	public void setImageSnapshot(ImageSnapshot imageSnapshot) {
		this.imageSnapshot = imageSnapshot;
	}
	
	/**
	 * Each subclass decides how the status is found; CurrentJobResult returns a stored field.
	 */
	public abstract ForgedStatus getForgedStatus();
	
	/**
	 * nodeId, txHash and jobType are left out of this text.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("CrawlJobResult [urlId=");
		builder.append(urlId);
		builder.append(", jobId=");
		builder.append(jobId);
		builder.append(", startTime=");
		builder.append(startTime);
		builder.append(", endTime=");
		builder.append(endTime);
		builder.append(", resultStatus=");
		builder.append(resultStatus);
		builder.append(", message=");
		builder.append(message);
		builder.append(", pageSources=");
		builder.append(pageSources);
		builder.append(", imageSnapshot=");
		builder.append(imageSnapshot);
		builder.append("]");
		return builder.toString();
	}
	
	
}
