/*
 * Reads and writes monitoring metrics through a MyBatis MetricMapper: job statistics and
 * summaries, forged job logs, per-URL job counts, block data change logs and alarm info. Each
 * method opens its own SqlSession, gets the mapper, makes one mapper call and closes the session
 * in a finally block, so sessions are never shared between calls or threads of this handler. Write
 * methods commit right after the mapper call, and on any RuntimeException they roll back and
 * rethrow; read methods never commit. Time arguments become mapper keys first, as period strings
 * through JobStatistic.fromDateTime or as long indexes through DatetimeUtil.fromDateTimeToRIndex.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.common.misc.DatetimeUtil;
import io.obnemex.kisti.forgemonitor.persistence.raw.MetricMapper;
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

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metric access for a distributed node. Every method here opens its session on the private
 * factory; the shared factory is stored but no method reads from it.
 */
public class DistNodeMetricHandler implements MetricHandler {
	
	private Logger log = LoggerFactory.getLogger(DistNodeMetricHandler.class);
	
	private final SqlSessionFactory shareSessionFactory;
	private final SqlSessionFactory privateSessionFactory;
	
	public DistNodeMetricHandler(
			SqlSessionFactory sharedFactory,
			SqlSessionFactory privateFactory){
		this.shareSessionFactory = sharedFactory;
		this.privateSessionFactory = privateFactory;
	}
	
	@Override
	public ZonedDateTime now() {
		// The current time comes from the mapper's selectNow query on the private database rather
		// than from the JVM clock, so callers can base their periods on the same clock the stored
		// rows use.
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectNow();
		}
		finally {
			session.close();
		}
	}

	@Override
	public JobStatSummary getStatSummary(ZonedDateTime recentTime, int dates) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			// The window ends at recentTime and starts the given number of days earlier; with
			// dates 7 it covers the seven days up to recentTime, and with dates 0 both bounds are
			// the same period string.
			String endPeriod = JobStatistic.fromDateTime(recentTime);
			String startPeriod = JobStatistic.fromDateTime(recentTime.minusDays(dates));
			
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			JobStatSummary result = mapper.selectStatSummary(startPeriod, endPeriod);
			// Both bounds are written back onto the summary, so callers see the exact window that
			// was queried next to its numbers.
			result.setStartPeriod(startPeriod);
			result.setEndPeriod(endPeriod);
			
			return result;
		}
		finally {
			session.close();
		}
	}

	@Override
	public List<JobStatistic> getStatistics(ZonedDateTime recentTime, int size) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			// recentTime is turned into a single period string, and that value serves as the
			// paging token, with size limiting the rows returned.
			String hourPeriod = JobStatistic.fromDateTime(recentTime);
			
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectStatisticsByToken(hourPeriod, size);
		}
		finally {
			session.close();
		}
	}

	@Override
	public int addNewStatistics(List<UrlJobStatistic> stats) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			int insertedCount = mapper.insertStatistics(stats);
			// The commit comes before the count is returned; if the insert throws, the catch below
			// rolls the whole batch back and nothing of it is kept.
			session.commit();
			
			return insertedCount;
		}
		catch (RuntimeException ex){
			// Rolling back before rethrowing discards any partial work on this session; only
			// runtime exceptions are caught, so any other throwable reaches finally without an
			// explicit rollback.
			session.rollback();
			throw ex;
		}
		finally {
			session.close();
		}
	}

	@Override
	public int addForgedJobLog(ForgedJobLog jobLog) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			int insertedCount = mapper.insertForgeLogs(jobLog);
			session.commit();
			
			return insertedCount;
		}
		catch (RuntimeException ex){
			session.rollback();
			throw ex;
		}
		finally {
			session.close();
		}
	}

	@Override
	public void addUnaddedJobLogs(List<ForgedJobLog> jobLogList) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			// The whole list goes to the mapper in one call and is committed together; unlike
			// addNewStatistics, no count is returned.
			mapper.insertIgnoreForgeLogs(jobLogList);
			session.commit();
		}
		catch (RuntimeException ex){
			session.rollback();
			throw ex;
		}
		finally {
			session.close();
		}
		
	}
	
	@Override
	public List<ForgedJobLog> getForgedJobLogs(String urlId, Long nextToken,
			int size) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			
			// urlId, nextToken and size go to the mapper unchanged, so what a null nextToken
			// selects depends on the mapper statement.
			return mapper.selectForgeLogs(urlId, nextToken, size);
		}
		finally {
			session.close();
		}
	}

	@Override
	public List<UrlCount> getForgedUrlSummary(ZonedDateTime fromTime,
			ZonedDateTime toTime) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			
			// Both bounds are turned into long indexes in the same way, so the mapper compares
			// them against stored index values rather than against timestamps.
			long rFromTime = DatetimeUtil.fromDateTimeToRIndex(fromTime);
			long rToTime = DatetimeUtil.fromDateTimeToRIndex(toTime);
			
			return mapper.selectJobCntGroupByUrl(rFromTime, rToTime);
		}
		finally {
			session.close();
		}
	}
	
	@Override
	public void addChangeLog(BlockDataChangeLog changeLog) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			mapper.insertChangeLog(changeLog);
			session.commit();
		}
		catch (RuntimeException ex){
			session.rollback();
			throw ex;
		}
		finally {
			session.close();
		}
	}

	@Override
	public BlockDataChangeLog getLastChangeLog(BlkCLogDataType dataType) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectLastChangeLog(dataType);
		}
		finally {
			session.close();
		}
	}
	
	@Override
	public int cleanupChangeLog(BlkCLogDataType dataType, int daysBefore) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			
			// The cutoff uses the JVM clock, not now() above; with daysBefore 30 it is the index
			// of the moment 30 days before the call, and the mapper deletes entries of dataType
			// older than that.
			long rStartTime = DatetimeUtil.fromDateTimeToRIndex(
					ZonedDateTime.now().minusDays(daysBefore));
			
			int deleted = mapper.cleanOldChangeLog(dataType, rStartTime);
			session.commit();
			return deleted;
		}
		catch (RuntimeException ex){
			session.rollback();
			throw ex;
		}
		finally {
			session.close();
		}
	}
	
	@Override
	public AlarmInfo getLastAlarmInfo(String urlId) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			// Returns the alarm info that the mapper finds for one URL id; the result is passed on
			// as the mapper gives it.
			return mapper.selectAlamInfoByUrl(urlId);
		}
		finally {
			session.close();
		}
	}
	
	@Override
	public List<AlarmInfo> getAlarmInfosOfTimes(int numTimes) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectAlamInfoByNumTimes(numTimes);
		}
		finally {
			session.close();
		}
	}
	
	@Override
	public void updateAlarmInfo(AlarmInfo alarmInfo) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			// A single mapper statement both creates and updates the alarm row, so callers do not
			// need to check first whether one exists.
			mapper.insertOrUpdateAlamInfo(alarmInfo);
			session.commit();
		}
		catch (RuntimeException ex){
			session.rollback();
			throw ex;
		}
		finally {
			session.close();
		}
	}
	

}
