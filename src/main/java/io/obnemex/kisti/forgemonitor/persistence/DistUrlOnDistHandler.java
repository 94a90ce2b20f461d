/*
 * Handles one distributed URL on a distributed node, sending every read and write to the private
 * database through RawDataHandler, with no block step. Stored job results get the constant
 * DUMMY_TXHASH as their tx hash, and lookup by transaction id is always rejected. Page sources
 * come back as maps keyed by context path in the order the database returns them. A missing
 * snapshot or train result raises IllegalArgumentException instead of returning null, and
 * deleteSelf removes the URL from the private database.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.raw.RawDataHandler;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistUrlOnDistHandler implements UrlHandler {
	
	/**
	 * Set as the tx hash of every job result stored through this handler, since these jobs are
	 * written only to the private database and this handler makes no block transaction.
	 */
	private static final String DUMMY_TXHASH = "00000000000000000000000000000000";
	
	private Logger log = LoggerFactory.getLogger(DistUrlOnDistHandler.class);
	
	private final UrlMeta urlMeta;
	/**
	 * Kept separately because the train-snapshot query takes the URL id rather than the UrlMeta.
	 */
	private final String urlId;
	private final RawDataHandler privateDBHandler;
	
	public DistUrlOnDistHandler (UrlMeta urlMeta, 
			RawDataHandler privateDBHandler){
		this.urlMeta = urlMeta;
		this.urlId = urlMeta.getUrlId();
		this.privateDBHandler = privateDBHandler;
	}

	@Override
	public UrlMeta getUrlMeta() {
		return urlMeta;
	}

	@Override
	public void putCrawlOriginalDataJob(OriginalJobResult jobResult) {
		// Any tx hash the caller set on the result is replaced before the result is stored.
		jobResult.setTxHash(DUMMY_TXHASH);
		privateDBHandler.putOriginalJobResult(urlMeta, jobResult);
	}

	@Override
	public void putCrawlCurrentDataJob(CurrentJobResult jobResult) {
		jobResult.setTxHash(DUMMY_TXHASH);
		privateDBHandler.putCurrentJobResult(urlMeta, jobResult);
	}

	@Override
	public OriginalJobResult getRecentOriginalJob() {
		return privateDBHandler.getRecentOriginalJob(urlMeta);
	}
	
	@Override
	public OriginalJobResult getOriginalJobInfo(String jobId) {
		// Job lookups are scoped by urlMeta, while the page source and snapshot lookups below use
		// the job id alone.
		return privateDBHandler.getOriginalJobMeta(urlMeta, jobId);
	}

	@Override
	public CurrentJobResult getCurrentJobInfo(String jobId) {
		return privateDBHandler.getCurrentJobMeta(urlMeta, jobId);
	}

	@Override
	public CurrentJobResult getCurrentJobInfoByTx(String jobTx) {
		// Always throws, because jobs of distributed URLs carry only the constant tx hash and
		// cannot be found by transaction.
		throw new IllegalArgumentException("No txId in dist url jobs.");
	}

	@Override
	public Map<String, PageSource> getOriginalPageSources(String jobId) {
		List<PageSource> sources = privateDBHandler.getOriginalPageSources(jobId);
		// A LinkedHashMap keeps the database order; with context paths "/a", "/b", "/a" the map
		// holds "/a" (the later source) and then "/b", because putting an existing key keeps its
		// first position.
		LinkedHashMap<String, PageSource> resultMap = new LinkedHashMap<>(sources.size());
		for (PageSource pageSource : sources) {
			resultMap.put(pageSource.getContextPath(), pageSource);
		}
		return resultMap;
	}

	@Override
	public ImageSnapshot getOriginalSnapshot(String jobId) {
		ImageSnapshot result = privateDBHandler.getOriginalImageSnapshot(jobId);
		// A missing snapshot is reported as an exception, so callers never receive null here.
		if (null == result) {
			throw new IllegalArgumentException("No image snapshot found: jobId " + jobId);
		}
		
		return result;
	}

	@Override
	public List<ImageSnapshot> getOriginalSnapshotsForTrain(ZonedDateTime recentReset, int maxSize) {
		return privateDBHandler.getOriginalSnapshotsForTrain(urlId, recentReset, maxSize);
	}

	@Override
	public MLTrainResult getTrainResult(OriginalJobResult jobResult) {
		MLTrainResult result = privateDBHandler.getMLTrainResult(jobResult.getJobId());
		if (null == result) {
			// A job without a stored train result fails here rather than returning null.
			throw new IllegalArgumentException("No train result found: jobId " + jobResult.getJobId());
		}
		return result;
	}

	@Override
	public Map<String, PageSource> getCurrentPageSources(String jobId) {
		List<PageSource> sources = privateDBHandler.getCurrentPageSources(jobId);
		LinkedHashMap<String, PageSource> resultMap = new LinkedHashMap<>(sources.size());
		for (PageSource pageSource : sources) {
			resultMap.put(pageSource.getContextPath(), pageSource);
		}
		return resultMap;
	}

	@Override
	public ImageSnapshot getCurrentSnapshot(String jobId) {
		ImageSnapshot result = privateDBHandler.getCurrentImageSnapshot(jobId);
		if (null == result) {
			throw new IllegalArgumentException("No image snapshot found: jobId " + jobId);
		}
		
		return result;
	}

	@Override
	public List<OriginalJobResult> getOriginalJobListByToken(
			ZonedDateTime startTime, ZonedDateTime endTime,
			ZonedDateTime token, int size) {
		// The handler's parameters are reordered for the raw handler, which takes the token and
		// size before the time range.
		return privateDBHandler.listOriginalJobs(urlMeta, token, size, startTime, endTime);
	}

	@Override
	public List<CurrentJobResult> getCurrentJobListByToken(
			ZonedDateTime startTime, ZonedDateTime endTime,
			ForgedStatus forgedStatus, ZonedDateTime token, int size) {
		return privateDBHandler.listCurrentJobs(
				urlMeta, token, size, startTime, endTime, forgedStatus);
	}

	@Override
	public void deleteSelf() {
		// Only removes the URL entry through the private handler; the handler object stays usable
		// but its URL no longer exists.
		privateDBHandler.removeDistUrl(urlMeta);
	}

}
