/*
 * Declares the metrics store: a clock, summaries and lists of job statistics, a log of forged jobs
 * paged per URL, counts per URL over a time range, block data change logs kept per data type with
 * age-based cleanup, and the last alarm state per URL.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.persistence.vo.AlarmInfo;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlkCLogDataType;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlockDataChangeLog;
import io.obnemex.kisti.forgemonitor.persistence.vo.ForgedJobLog;
import io.obnemex.kisti.forgemonitor.persistence.vo.JobStatSummary;
import io.obnemex.kisti.forgemonitor.persistence.vo.JobStatistic;
import io.obnemex.kisti.forgemonitor.persistence.vo.UrlCount;
import io.obnemex.kisti.forgemonitor.persistence.vo.UrlJobStatistic;

import java.time.ZonedDateTime;
import java.util.List;

public interface MetricHandler {
	public ZonedDateTime now();

	public JobStatSummary getStatSummary(ZonedDateTime recentTime, int dates);
	public List<JobStatistic> getStatistics(ZonedDateTime recentTime, int size);
	public int addNewStatistics(List<UrlJobStatistic> urlJobStatsList);
	
	public void addUnaddedJobLogs(List<ForgedJobLog> forgedJobList);

	public int addForgedJobLog(ForgedJobLog forgedJobLog);
	/**
	 * nextToken is a boxed Long, so null can be passed, unlike the primitive size.
	 */
	public List<ForgedJobLog> getForgedJobLogs(String urlId, Long nextToken, int size);
	/**
	 * Takes an explicit from/to range, unlike the statistics reads, which take one anchor time and
	 * a count.
	 */
	public List<UrlCount> getForgedUrlSummary(ZonedDateTime fromTime, ZonedDateTime toTime);
	
	public void addChangeLog(BlockDataChangeLog changeLog);
	public BlockDataChangeLog getLastChangeLog(BlkCLogDataType dataType);
	/**
	 * daysBefore counts whole days back from now.
	 */
	public int cleanupChangeLog(BlkCLogDataType dataType, int daysBefore);
	
	public AlarmInfo getLastAlarmInfo(String urlId);
	public List<AlarmInfo> getAlarmInfosOfTimes(int numTimes);
	/**
	 * Alarm state is written back as a whole AlarmInfo, and read either as the last one for a
	 * single URL or as a list.
	 */
	public void updateAlarmInfo(AlarmInfo info);
}
