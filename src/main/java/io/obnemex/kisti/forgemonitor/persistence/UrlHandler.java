/*
 * Declares storage for one URL, whose UrlMeta it returns. It writes original and current crawl job
 * results and reads them back by job id (current ones also by tx id) or in time windows paged by a
 * ZonedDateTime token. It also serves page sources keyed by String, image snapshots for both
 * kinds, training snapshots and results, and deleteSelf.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

public interface UrlHandler {
	public UrlMeta getUrlMeta();
	
	public void putCrawlOriginalDataJob(OriginalJobResult crawlResult);
	public void putCrawlCurrentDataJob(CurrentJobResult crawlResult);
	
	public OriginalJobResult getRecentOriginalJob();
	/**
	 * Unlike PersistenceManager's cross-URL listing, the page size here is a primitive int, so it
	 * cannot be left null.
	 */
	public List<OriginalJobResult> getOriginalJobListByToken(ZonedDateTime fromTime, ZonedDateTime toTime,
			ZonedDateTime token, int size);
	public OriginalJobResult getOriginalJobInfo(String jobId);
	public List<CurrentJobResult> getCurrentJobListByToken(ZonedDateTime fromTime, ZonedDateTime toTime, ForgedStatus forgedStatus,
			ZonedDateTime token, int size);
	public CurrentJobResult getCurrentJobInfo(String jobId);
	public CurrentJobResult getCurrentJobInfoByTx(String txId);
	
	public Map<String, PageSource> getOriginalPageSources(String jobId);
	public ImageSnapshot getOriginalSnapshot(String jobId);
	public List<ImageSnapshot> getOriginalSnapshotsForTrain(ZonedDateTime recentReset, int maxSize);
	/**
	 * Takes the whole OriginalJobResult rather than a job id.
	 */
	public MLTrainResult getTrainResult(OriginalJobResult job);
	
	public Map<String, PageSource> getCurrentPageSources(String jobId);	
	public ImageSnapshot getCurrentSnapshot(String jobId);
	
	public void deleteSelf();
}
