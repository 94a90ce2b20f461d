/*
 * Runs the metric, job log, alarm and block change log queries through MyBatis. Each method opens
 * its own SqlSession, gets a MetricMapper, runs one mapper statement and closes the session in
 * finally. Writes commit on success, and on a RuntimeException they roll back and rethrow the same
 * exception. Change log methods use sqlSessionFactory and all other methods use
 * privateSessionFactory. No session or other state is kept between calls.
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

public class CentralNodeMetricHandler implements MetricHandler {

	private Logger log = LoggerFactory.getLogger(CentralNodeMetricHandler.class);

	/**
	 * Used only by addChangeLog, getLastChangeLog and cleanupChangeLog.
	 */
	private final SqlSessionFactory sqlSessionFactory;
	/**
	 * Used by every method other than the three change log methods.
	 */
	private final SqlSessionFactory privateSessionFactory;

	public CentralNodeMetricHandler(SqlSessionFactory sqlSessionFactory, SqlSessionFactory privateSessionFactory) {
		this.sqlSessionFactory = sqlSessionFactory;
		this.privateSessionFactory = privateSessionFactory;
	}

	/**
	 * Gets the current time from the mapper's selectNow query over the private session instead of
	 * from the local clock.
	 */
	@Override
	public ZonedDateTime now() {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectNow();
		} finally {
			session.close();
		}
	}
	
	/**
	 * Builds a window that ends at recentTime and starts dates days earlier, with both ends turned
	 * into period strings by JobStatistic.fromDateTime. For example, dates = 7 makes startPeriod
	 * the period of recentTime minus seven days. dates = 0 makes the two ends equal. The bounds
	 * are written back onto the result so callers can see which window it covers.
	 */
	@Override
	public JobStatSummary getStatSummary(ZonedDateTime recentTime, int dates) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			String endPeriod = JobStatistic.fromDateTime(recentTime);
			String startPeriod = JobStatistic.fromDateTime(recentTime.minusDays(dates));
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			JobStatSummary result = mapper.selectStatSummary(startPeriod, endPeriod);
			result.setStartPeriod(startPeriod);
			result.setEndPeriod(endPeriod);
			return result;
		} finally {
			session.close();
		}
	}

	/**
	 * recentTime is turned into one period string and passed as the token for
	 * selectStatisticsByToken, with size passed through as-is.
	 */
	@Override
	public List<JobStatistic> getStatistics(ZonedDateTime recentTime, int size) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			String hourPeriod = JobStatistic.fromDateTime(recentTime);
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectStatisticsByToken(hourPeriod, size);
		} finally {
			session.close();
		}
	}

	/**
	 * openSession() with no arguments is not auto-commit, so the insert is kept only by the
	 * explicit commit. The returned count is whatever insertStatistics reports for the whole list.
	 */
	@Override
	public int addNewStatistics(List<UrlJobStatistic> stats) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			int insertedCount = mapper.insertStatistics(stats);
			session.commit();
			return insertedCount;
		} catch (RuntimeException ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
	}

	/**
	 * Inserts one job log and returns the mapper's row count. The write pattern is the same as
	 * addNewStatistics.
	 */
	@Override
	public int addForgedJobLog(ForgedJobLog jobLog) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			int insertedCount = mapper.insertForgeLogs(jobLog);
			session.commit();
			return insertedCount;
		} catch (RuntimeException ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
	}

	/**
	 * nextToken and size are passed unchanged to selectForgeLogs; nextToken is a boxed Long and
	 * may be null here.
	 */
	@Override
	public List<ForgedJobLog> getForgedJobLogs(String urlId, Long nextToken, int size) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectForgeLogs(urlId, nextToken, size);
		} finally {
			session.close();
		}
	}

	/**
	 * Inserts a whole list through the insertIgnoreForgeLogs statement, unlike addForgedJobLog,
	 * which uses insertForgeLogs for one log. No count is returned.
	 */
	@Override
	public void addUnaddedJobLogs(List<ForgedJobLog> jobLogList) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			mapper.insertIgnoreForgeLogs(jobLogList);
			session.commit();
		} catch (RuntimeException ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
	}

	/**
	 * Both bounds are turned into RIndex longs by DatetimeUtil before the grouped count query, so
	 * the mapper compares numbers, not ZonedDateTime values.
	 */
	@Override
	public List<UrlCount> getForgedUrlSummary(ZonedDateTime fromTime, ZonedDateTime toTime) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			long rFromTime = DatetimeUtil.fromDateTimeToRIndex(fromTime);
			long rToTime = DatetimeUtil.fromDateTimeToRIndex(toTime);
			return mapper.selectJobCntGroupByUrl(rFromTime, rToTime);
		} finally {
			session.close();
		}
	}

	/**
	 * Written through sqlSessionFactory, the same factory that getLastChangeLog reads from.
	 */
	@Override
	public void addChangeLog(BlockDataChangeLog changeLog) {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			mapper.insertChangeLog(changeLog);
			session.commit();
		} catch (RuntimeException ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
	}

	@Override
	public BlockDataChangeLog getLastChangeLog(BlkCLogDataType dataType) {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectLastChangeLog(dataType);
		} finally {
			session.close();
		}
	}

	/**
	 * The cutoff is the local clock minus daysBefore days, converted to an RIndex, not the
	 * database time from now(). For example, daysBefore = 30 gives a cutoff thirty days before the
	 * call. Returns the number of rows the mapper deletes for dataType.
	 */
	@Override
	public int cleanupChangeLog(BlkCLogDataType dataType, int daysBefore) {
		SqlSession session = sqlSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			long rStartTime = DatetimeUtil.fromDateTimeToRIndex(ZonedDateTime.now().minusDays(daysBefore));
			int deleted = mapper.cleanOldChangeLog(dataType, rStartTime);
			session.commit();
			return deleted;
		} catch (RuntimeException ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
	}

	/**
	 * Returns the single AlarmInfo that selectAlamInfoByUrl maps for urlId.
	 */
	@Override
	public AlarmInfo getLastAlarmInfo(String urlId) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectAlamInfoByUrl(urlId);
		} finally {
			session.close();
		}
	}

	/**
	 * numTimes is passed unchanged to selectAlamInfoByNumTimes.
	 */
	@Override
	public List<AlarmInfo> getAlarmInfosOfTimes(int numTimes) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			return mapper.selectAlamInfoByNumTimes(numTimes);
		} finally {
			session.close();
		}
	}
	
	/**
	 * One insertOrUpdateAlamInfo statement, so the same call serves both a new and an existing
	 * alarm record.
	 */
	@Override
	public void updateAlarmInfo(AlarmInfo alarmInfo) {
		SqlSession session = privateSessionFactory.openSession();
		try {
			MetricMapper mapper = session.getMapper(MetricMapper.class);
			mapper.insertOrUpdateAlamInfo(alarmInfo);
			session.commit();
		} catch (RuntimeException ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
	}
	
}
