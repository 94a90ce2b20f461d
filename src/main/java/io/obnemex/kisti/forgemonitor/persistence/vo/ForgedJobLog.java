/*
 * A flat log record of one forged-status check, built from a CurrentJobResult by
 * fromCurrentJobResult. It copies the ids, start time and forged status, keeps only the ML image
 * score, and stores the source check result as a JSON string in additional. Both directions use
 * one shared static ObjectMapper. getSourceCheckResult parses that string again on each call and
 * returns null when the JSON is absent or unreadable. The start time is held as a long index that
 * DatetimeUtil converts.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.obnemex.kisti.forgemonitor.common.misc.DatetimeUtil;
import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;

import java.io.IOException;
import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgedJobLog {
	private static Logger log = LoggerFactory.getLogger(ForgedJobLog.class);
	
	private String urlId;
	private String nodeId;
	private String jobId;
	private long rStartTime;
	private ForgedStatus forgedStatus;
	/**
	 * Stays 0 when the job had no ML result.
	 */
	private double mlimageScore = 0D;
	private String additional;
	
	public String getUrlId() {
		return urlId;
	}
	
	public void setUrlId(String urlId) {
		this.urlId = urlId;
	}
	
	public String getNodeId() {
		return nodeId;
	}
	
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	
	public String getJobId() {
		return jobId;
	}
	
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	
	public long getrStartTime() {
		return rStartTime;
	}
	
	public void setrStartTime(long rStartTime) {
		this.rStartTime = rStartTime;
	}
	
	public ZonedDateTime getStartTime() {
		return DatetimeUtil.fromRIndextoDateTime(rStartTime);
	}
	
	public void setStartTime(ZonedDateTime startTime) {
		setrStartTime(DatetimeUtil.fromDateTimeToRIndex(startTime));
	}
	
	public ForgedStatus getForgedStatus() {
		return forgedStatus;
	}
	
	public void setForgedStatus(ForgedStatus forgedStatus) {
		this.forgedStatus = forgedStatus;
	}
	
	public double getMlimageScore() {
		return mlimageScore;
	}
	
	public void setMlimageScore(double mlimageScore) {
		this.mlimageScore = mlimageScore;
	}
	
	public String getAdditional() {
		return additional;
	}
	
	public void setAdditional(String additional) {
		this.additional = additional;
	}

	/**
	 * Each call parses a fresh object, so changes made to the returned object are not written back
	 * to additional.
	 */
	public SourceCheckResult getSourceCheckResult() {
		if (null == additional) {
			return null;
		}
		
		try {
			return om.readValue(additional, SourceCheckResult.class);
		} catch (IOException e) {
			log.warn("invalid json data for source check result.", e);
			return null;
		}
	}

	/**
	 * Serializes a shallowCopy instead of the argument itself, and a null argument throws
	 * NullPointerException. A write failure surfaces as IllegalArgumentException, which
	 * fromCurrentJobResult catches.
	 */
	public void setSourceCheckResult(SourceCheckResult sourceResult) {
		SourceCheckResult copy = sourceResult.shallowCopy();
		
		try {
			setAdditional(om.writeValueAsString(copy));
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * All instances share one mapper. Its modules are registered, and the static block below
	 * configures it, once at class load in textual order, before any method can use it.
	 */
	private static ObjectMapper om = new ObjectMapper()
			.registerModule(new ParameterNamesModule())
			.registerModule(new Jdk8Module())
			.registerModule(new JavaTimeModule());	
	
	static {
		// JSON properties that SourceCheckResult does not declare are ignored, so extra fields in
		// a stored additional string do not make parsing fail.
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ForgedJobLog [urlId=");
		builder.append(urlId);
		builder.append(", nodeId=");
		builder.append(nodeId);
		builder.append(", jobId=");
		builder.append(jobId);
		builder.append(", startTime=");
		// Shows the converted date-time instead of the raw index.
		builder.append(DatetimeUtil.fromRIndextoDateTime(rStartTime));
		builder.append(", forgedStatus=");
		builder.append(forgedStatus);
		builder.append(", mlimageScore=");
		builder.append(mlimageScore);
		builder.append(", additional=");
		builder.append(additional);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * The ML score and the source result are copied only when present. If the source result fails
	 * to serialize, the failure is logged, additional stays null, and the log is still returned.
	 */
	public static ForgedJobLog fromCurrentJobResult(CurrentJobResult jobResult) {
		final ForgedJobLog jobLog = new ForgedJobLog();
		jobLog.setUrlId(jobResult.getUrlId());
		jobLog.setNodeId(jobResult.getNodeId());
		jobLog.setJobId(jobResult.getJobId());
		jobLog.setStartTime(jobResult.getStartTime());
		jobLog.setForgedStatus(jobResult.getForgedStatus());
		
		if (null != jobResult.getMlResult()) {
			jobLog.setMlimageScore(jobResult.getMlResult().getScore());
		}	
		if (null != jobResult.getSourceCheckResult()) {
			try {
				jobLog.setSourceCheckResult(jobResult.getSourceCheckResult());
			} catch(IllegalArgumentException e) {
				log.warn("invalid source check result data.", e);
			}
		}	
		
		return jobLog;
	}
}
