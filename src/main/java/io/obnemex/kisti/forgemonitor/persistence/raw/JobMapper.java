/*
 * Declares the MyBatis mapper for monitoring jobs in two families, original jobs and current jobs,
 * each with an image snapshot and page sources attached by job id. Further per-job records sit
 * alongside them: ML train results, source and ML check results, file diffs, keyword occurrences
 * and transaction ids. Child records have their own insert and delete calls, separate from the job
 * row's, so storing or removing a job's full result takes several calls. Listing queries take a
 * ZonedDateTime startingKey and a limit together with a fromTime/toTime window; current-job
 * listings add a ForgedStatus filter.
 */
package io.obnemex.kisti.forgemonitor.persistence.raw;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;
import io.obnemex.kisti.forgemonitor.common.vo.MLCheckResult;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;
import io.obnemex.kisti.forgemonitor.persistence.vo.SourceCheckResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.UnitDiffResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.UnitKeywordInfo;

import java.time.ZonedDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface JobMapper { 
	void insertOriginalJobResult(OriginalJobResult result);
	void deleteOriginalJobResult(String jobId);
	void deleteOriginalJobsOfUrl(@Param("urlId") String urlId);
	/**
	 * Same window and paging arguments as selectOriginalJobs, narrowed to one urlId.
	 */
	List<OriginalJobResult> selectOriginalJobsByUrl(@Param("urlId") String urlId, 
							@Param("startingKey") ZonedDateTime startingKey, 
							@Param("limit") int limit, 
							@Param("fromTime") ZonedDateTime fromTime, 
							@Param("toTime") ZonedDateTime toTime);
	List<OriginalJobResult> selectOriginalJobs(
			@Param("startingKey") ZonedDateTime startingKey, 
			@Param("limit") int limit, 
			@Param("fromTime") ZonedDateTime fromTime, 
			@Param("toTime") ZonedDateTime toTime);
	OriginalJobResult selectOriginalJobByJobId(@Param("jobId") String jobId);
	int insertOriginalImageSnapshot(@Param("jobId") String jobId, @Param("image") ImageSnapshot snapshot);
	int deleteOriginalImageSnapshot(@Param("jobId") String jobId);
	ImageSnapshot selectOriginalImageSnapshot(@Param("jobId") String jobId);
	/**
	 * Takes urlId, a start time and a limit instead of a jobId, and returns a list, unlike
	 * selectOriginalImageSnapshot.
	 */
	List<ImageSnapshot> selectOriginalImagesForTrain(
			@Param("urlId") String urlId, @Param("startTime") ZonedDateTime start, @Param("limit") int limit);
	/**
	 * Writes a whole list in one call; the int is the row count MyBatis reports.
	 */
	int insertOriginalPageSources(@Param("jobId") String jobId, @Param("srcs") List<PageSource> src);
	/**
	 * fileSeq picks one source within the job, while deleteOriginalPageSourcesOfJob takes only the
	 * jobId.
	 */
	int deleteOriginalPageSource(@Param("jobId") String jobId, @Param("fileSeq") int fileSeq);
	int deleteOriginalPageSourcesOfJob(@Param("jobId") String jobId);
	List<PageSource> selectOriginalPageSources(@Param("jobId") String jobId);
	
	int insertMLTrainResult(@Param("jobId") String jobId, @Param("trainResult") MLTrainResult trainResult);
	int deleteMLTrainResult(@Param("jobId") String jobId);
	MLTrainResult selectMLTrainResult(String jobId);
	
	void insertCurrentJobResult(CurrentJobResult result);
	void deleteCurrentJobResult(String jobId);
	void deleteCurrentJobsOfUrl(@Param("urlId") String urlId);
	/**
	 * Adds a ForgedStatus filter to the urlId, paging and window arguments of the original-job
	 * listing.
	 */
	List<CurrentJobResult> selectCurrentJobsByUrl(@Param("urlId") String urlId, 
			                @Param("startingKey") ZonedDateTime startingKey, 
			                @Param("limit") int limit, 
			                @Param("fromTime") ZonedDateTime fromTime, 
			                @Param("toTime") ZonedDateTime toTime,
			                @Param("forgedStatus") ForgedStatus forgedStatus);
	List<CurrentJobResult> selectCurrentJobs(
			@Param("startingKey") ZonedDateTime startingKey, 
            @Param("limit") int limit, 
            @Param("fromTime") ZonedDateTime fromTime, 
            @Param("toTime") ZonedDateTime toTime,
            @Param("forgedStatus") ForgedStatus forgedStatus);
	/**
	 * Same arguments as selectCurrentJobs; the two differ only in the mapped statements behind
	 * them.
	 */
	List<CurrentJobResult> selectCurrentJobsOfDist(
			@Param("startingKey") ZonedDateTime startingKey, 
            @Param("limit") int limit, 
            @Param("fromTime") ZonedDateTime fromTime, 
            @Param("toTime") ZonedDateTime toTime, 
            @Param("forgedStatus") ForgedStatus forgedStatus);
	CurrentJobResult selectCurrentJobByJobId(@Param("jobId") String jobId);
	/**
	 * Counting and forged-status queries take a from/to range and no paging arguments, unlike the
	 * listings above.
	 */
	int selectCountCurrentJob(@Param("urlId") String urlId, @Param("from") ZonedDateTime from, @Param("to") ZonedDateTime to);
	List<CurrentJobResult> selectForgedJobStatuses(@Param("urlId") String urlId, @Param("from") ZonedDateTime from, @Param("to") ZonedDateTime to);
	int insertCurrentImageSnapshot(@Param("jobId") String jobId, @Param("image") ImageSnapshot snapshot);
	int deleteCurrentImageSnapshot(@Param("jobId") String jobId);
	ImageSnapshot selectCurrentImageSnapshot(@Param("jobId") String jobId);
	
	int insertCurrentPageSources(@Param("jobId") String jobId, @Param("srcs") List<PageSource> src);
	int deleteCurrentPageSource(@Param("jobId") String jobId, @Param("fileSeq") int fileSeq);
	int deleteCurrentPageSourcesOfJob(@Param("jobId") String jobId);
	
	List<PageSource> selectCurrentPageSources(@Param("jobId") String jobId);
	
	/**
	 * The statement reaches the result's fields through the name r.
	 */
	int insertSourceCheckResult(@Param("jobId") String jobId, @Param("r") SourceCheckResult checkResult);
	int deleteSourceCheckResult(@Param("jobId") String jobId);
	SourceCheckResult selectSourceCheckResult(@Param("jobId") String jobId);
	
	
	/**
	 * The diffs are bound under the name list for the statement.
	 */
	int insertFileDiffs(@Param("jobId") String jobId, @Param("list") List<UnitDiffResult> diffs);
	int deleteFileDiffs(@Param("jobId") String jobId);
	List<UnitDiffResult> selectFileDiffs(@Param("jobId") String jobId);
	
	int insertWordOccurrences(@Param("jobId") String jobId, @Param("list") List<UnitKeywordInfo> keywords);
	int deleteWordOccurrences(@Param("jobId") String jobId);
	List<UnitKeywordInfo> selectWordOccurrences(@Param("jobId") String jobId);
	
	/**
	 * Takes the same jobId and r pair as insertSourceCheckResult.
	 */
	int insertMLCheckResult(@Param("jobId") String jobId, @Param("r") MLCheckResult checkResult);
	int deleteMLCheckResult(@Param("jobId") String jobId);
	
	/**
	 * For a single-value select, MyBatis returns null when no row matches and raises
	 * TooManyResultsException when several match.
	 */
	String selectOriginalJobTxId(@Param("urlId") String urlId, @Param("jobId") String jobId);
	String selectCurrentJobTxId(@Param("urlId") String urlId, @Param("jobId") String jobId);
}
