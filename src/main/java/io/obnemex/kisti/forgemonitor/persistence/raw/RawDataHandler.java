/*
 * Declares the raw persistence operations the monitor needs: adding, updating, removing and
 * looking up URL metadata; storing and listing original and current crawl job results with their
 * transaction ids, image snapshots and page sources; ML training results keyed by job id; keyword
 * change logs; and a single alert level. openSession exposes a MyBatis SqlSession, so callers can
 * reach the database directly. The interface fixes only signatures, and any ordering or storage
 * rules belong to implementations.
 */
package io.obnemex.kisti.forgemonitor.persistence.raw;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordChangeLog;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.vo.AlertLevel;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;

import java.time.ZonedDateTime;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public interface RawDataHandler {
	SqlSession openSession();
	List<UrlMeta> getUrls();
	UrlMeta getUrl(String urlId);
	void addDistUrl(UrlMeta urlMeta);
	void updateDistUrl(UrlMeta urlMeta);
	void removeDistUrl(UrlMeta urlMeta);
	void putOriginalJobResult(UrlMeta urlMeta, OriginalJobResult result);
	OriginalJobResult getRecentOriginalJob(UrlMeta urlMeta);
	OriginalJobResult getOriginalJobMeta(UrlMeta urlMeta, String jobId);
	String findTxIdOfOriginalJob(String urlId, String jobId);
	/**
	 * The startingTime/size pair and the fromTime/toTime window are separate arguments, so a caller
	 * supplies both a paging start and a time range.
	 */
	List<OriginalJobResult> listOriginalJobs(UrlMeta urlMeta, ZonedDateTime startingTime, int size, ZonedDateTime fromTime, ZonedDateTime toTime);
	void putMLTrainResult(String jobId, MLTrainResult trainResult);
	MLTrainResult getMLTrainResult(String jobId);
	ImageSnapshot getOriginalImageSnapshot(String jobId);
	/**
	 * Training snapshots are chosen per URL id, bounded by a reset time and capped at maxSize
	 * entries.
	 */
	List<ImageSnapshot> getOriginalSnapshotsForTrain(String urlId, ZonedDateTime recentReset, int maxSize);
	List<PageSource> getOriginalPageSources(String jobId);
	/**
	 * Unlike listOriginalJobs, current-job listing also filters by ForgedStatus. The private-job
	 * variant below takes the same arguments without the URL.
	 */
	List<CurrentJobResult> listCurrentJobs(UrlMeta urlMeta, ZonedDateTime tokenKey, int size, ZonedDateTime fromTime, ZonedDateTime toTime, ForgedStatus forgedStatus);
	List<CurrentJobResult> listAllPrivateCurrentJobs(ZonedDateTime tokenKey, int size, ZonedDateTime fromTime, ZonedDateTime toTime, ForgedStatus forgedStatus);
	CurrentJobResult getCurrentJobMeta(UrlMeta urlMeta, String jobId);
	/**
	 * Counts the current jobs of a URL between from and to instead of listing them.
	 */
	int getCurrentJobCount(UrlMeta urlMeta, ZonedDateTime from, ZonedDateTime to);
	List<CurrentJobResult> listForgedJobs(ZonedDateTime startTime, ZonedDateTime endTime);
	void putCurrentJobResult(UrlMeta urlMeta, CurrentJobResult result);
	String findTxIdOfCurrentJob(String urlId, String jobId);
	ImageSnapshot getCurrentImageSnapshot(String jobId);
	List<PageSource> getCurrentPageSources(String jobId);
	void addKeywordChangeLog(KeywordChangeLog changeLog);
	/**
	 * Keyword change logs are paged by offset and size, and can be narrowed to one word or read
	 * across all words.
	 */
	List<KeywordChangeLog> getKeywordChangeLogs(String word, int offset, int size);
	List<KeywordChangeLog> getAllKeywordChangeLogs(int offset, int size);
	AlertLevel getAlertLevel();
	void putAlertLevel(AlertLevel alertLevel);
}
