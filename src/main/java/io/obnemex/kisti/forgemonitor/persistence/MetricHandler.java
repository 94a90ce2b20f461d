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

/**
 * Storage for job statistics, forged-job logs, block data change logs and per-URL alarm info.
 */
public interface MetricHandler {
	public ZonedDateTime now();

	public JobStatSummary getStatSummary(ZonedDateTime downFrom, int downTime);
	public List<JobStatistic> getStatistics(ZonedDateTime fromTime, int minutes);
	public int addNewStatistics(List<UrlJobStatistic> urlJobStatsList);
	
	public void addUnaddedJobLogs(List<ForgedJobLog> forgedJobList);

	public int addForgedJobLog(ForgedJobLog forgedJobLog);
	/**
	 * skipJobId is a boxed Long, so null can be passed, unlike the primitive limit.
	 */
	public List<ForgedJobLog> getForgedJobLogs(String url, Long skipJobId, int limit);
	public List<UrlCount> getForgedUrlSummary(ZonedDateTime fromTime, ZonedDateTime toTime);
	
	public void addChangeLog(BlockDataChangeLog changeLog);
	public BlockDataChangeLog getLastChangeLog(BlkCLogDataType dataType);
	/**
	 * skip is an int count passed along with the data type.
	 */
	public int cleanupChangeLog(BlkCLogDataType dataType, int skip);
	
	public AlarmInfo getLastAlarmInfo(String url);
	public List<AlarmInfo> getAlarmInfosOfTimes(int seconds);
	public void updateAlarmInfo(AlarmInfo info);
}
