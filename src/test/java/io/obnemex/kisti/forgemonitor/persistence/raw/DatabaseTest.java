/*
 * Exercises the relational storage on the default databases: two MariaDB handlers, one per node
 * type, and metric handlers built on their session factories. The databases are cleaned once
 * before any test, and the tests share rows afterwards, which the random URL ids keep apart where
 * they are used. Job times are offsets from one NOW. Each test writes records and reads them back
 * through listings, counts or lookups to check ordering, token, window, status and size rules, and
 * that removing a dist URL takes its jobs and their data with it.
 */
package io.obnemex.kisti.forgemonitor.persistence.raw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static io.obnemex.kisti.forgemonitor.TestNodes.ids;

import io.obnemex.kisti.forgemonitor.TestNodes;
import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.CentralNodeMetricHandler;
import io.obnemex.kisti.forgemonitor.persistence.DistNodeMetricHandler;
import io.obnemex.kisti.forgemonitor.persistence.MetricHandler;
import io.obnemex.kisti.forgemonitor.persistence.config.RawDataStorageConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.AlarmInfo;
import io.obnemex.kisti.forgemonitor.persistence.vo.AlertLevel;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlkCLogDataType;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlockDataChangeLog;
import io.obnemex.kisti.forgemonitor.persistence.vo.CrawlJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.DiffType;
import io.obnemex.kisti.forgemonitor.persistence.vo.ForgedJobLog;
import io.obnemex.kisti.forgemonitor.persistence.vo.JobResultStatus;
import io.obnemex.kisti.forgemonitor.persistence.vo.JobStatSummary;
import io.obnemex.kisti.forgemonitor.persistence.vo.JobStatistic;
import io.obnemex.kisti.forgemonitor.persistence.vo.KeywordResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;
import io.obnemex.kisti.forgemonitor.persistence.vo.SourceCheckResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.UnitDiffResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.UrlCount;
import io.obnemex.kisti.forgemonitor.persistence.vo.UrlJobStatistic;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The handlers built as the persistence managers build them, on the default databases.
 */
class DatabaseTest {
	/**
	 * Truncated to milliseconds, since the tests compare written and read-back instants for
	 * equality, which a nanosecond part could break.
	 */
	private static final ZonedDateTime NOW = ZonedDateTime.now().truncatedTo(ChronoUnit.MILLIS);
	private static MariaDBHandlerImpl central;
	private static MariaDBHandlerImpl dist;
	private static MetricHandler distMetric;
	private static MetricHandler centralMetric;

	@BeforeAll
	static void openDatabases() throws Exception {
		TestNodes.cleanDatabases();
		central = new MariaDBHandlerImpl(NodeType.CENTRAL, new RawDataStorageConfig());
		dist = new MariaDBHandlerImpl(NodeType.DIST, new RawDataStorageConfig());
		// distMetric gets the central and the dist factories, centralMetric the central one twice;
		// which factory each operation uses is up to the handler classes.
		distMetric = new DistNodeMetricHandler(central.getSqlSessionFactory(), dist.getSqlSessionFactory());
		centralMetric = new CentralNodeMetricHandler(central.getSqlSessionFactory(), central.getSqlSessionFactory());
	}

	/**
	 * A DIST URL with a fresh random id, active from today for a year; the listings in these tests
	 * filter on that id.
	 */
	static UrlMeta distUrl() {
		UrlMeta url = new UrlMeta();
		url.setUrlId(UUID.randomUUID().toString());
		url.setName("dist page");
		url.setAddress("http://dist.example/");
		url.setStartDate(NOW.toLocalDate());
		url.setEndDate(NOW.toLocalDate().plusYears(1));
		url.setType(NodeType.DIST);
		url.setActive(true);
		return url;
	}

	/**
	 * Also sets a tx hash built from the job id, so the tx lookups can be checked against it, and
	 * ends each job five seconds after its start.
	 */
	private static <T extends CrawlJobResult> T job(T job, String urlId, int minutesAgo) {
		job.setJobId(UUID.randomUUID().toString());
		job.setUrlId(urlId);
		job.setTxHash("tx-" + job.getJobId());
		job.setStartTime(NOW.minusMinutes(minutesAgo));
		job.setEndTime(NOW.minusMinutes(minutesAgo).plusSeconds(5));
		job.setResultStatus(JobResultStatus.SUCCESS);
		return job;
	}

	private static CurrentJobResult currentJob(String urlId, int minutesAgo, ForgedStatus status) {
		CurrentJobResult job = job(new CurrentJobResult(), urlId, minutesAgo);
		job.setForgedStatus(status);
		return job;
	}

	@Test
	void statistics() {
		// The database clock must be within a minute of the JVM's, in either direction because of
		// abs().
		assertTrue(Duration.between(distMetric.now(), ZonedDateTime.now()).abs().getSeconds() < 60);
		List<UrlJobStatistic> stats = Arrays.asList(stat("2030010108", "a", 5, 1, 0, 0), stat("2030010108", "b", 3, 0, 2, 0),
				stat("2030010109", "a", 4, 0, 0, 0), stat("2030010110", "a", 2, 0, 0, 1));
		// Four rows, each one hour and URL pair, are reported as four inserted.
		assertEquals(4, distMetric.addNewStatistics(stats));

		// the hours strictly older than the token, newest first, summed over the URLs
		List<JobStatistic> hours = distMetric.getStatistics(JobStatistic.toDateTime("2030010110"), 2);
		// Token 2030010110 with 2 leaves hours 09 and 08. Hour 08 sums URL a's 5 checks and b's 3
		// to 8, counts 2 URLs and takes b's 2 keywords.
		assertEquals(2, hours.size());
		assertEquals("2030010109", hours.get(0).getHourPeriod());
		JobStatistic first = hours.get(1);
		assertEquals("2030010108", first.getHourPeriod());
		assertEquals(8, first.getCheckCount());
		assertEquals(2, first.getUrlCount());
		assertEquals(2, first.getKeywordCount());

		// The start period is one day before the token (2030010110 gives 2029123110), and the
		// token hour counts: jobs 5+3+4+2 = 14, doubtful 1 image + 2 keywords + 1 source = 4, and
		// both URLs are doubtful.
		JobStatSummary summary = distMetric.getStatSummary(JobStatistic.toDateTime("2030010110"), 1);
		assertEquals("2029123110", summary.getStartPeriod());
		assertEquals(14, summary.getTotalJobs());
		assertEquals(4, summary.getDoubtfulJobs());
		assertEquals(2, summary.getTotalUrls());
		assertEquals(2, summary.getDoubtfulUrls());
		assertEquals(1, summary.getSourceCount());
		// A range with no rows still yields a summary, with zero jobs rather than null.
		assertEquals(0, distMetric.getStatSummary(JobStatistic.toDateTime("2020010100"), 1).getTotalJobs());
	}

	private static UrlJobStatistic stat(String hour, String urlId, int checks, int images, int keywords, int sources) {
		UrlJobStatistic stat = new UrlJobStatistic();
		stat.setHourPeriod(hour);
		stat.setUrlId(urlId);
		stat.setCheckCount(checks);
		stat.setImageCount(images);
		stat.setKeywordCount(keywords);
		stat.setSourceCount(sources);
		return stat;
	}

	@Test
	void forgedJobLogs() {
		String urlId = UUID.randomUUID().toString();
		CurrentJobResult source = currentJob(urlId, 30, ForgedStatus.SOURCE);
		// One ADDED unit of size 50, which reads back below as the log's changed size.
		source.setSourceCheckResult(SourceCheckResult.newSourceCheckResult(
				Arrays.asList(UnitDiffResult.newUnitDiffResult("/a", DiffType.ADDED, 50, 0)), new ArrayList<KeywordResult>(), 0));
		CurrentJobResult image = currentJob(urlId, 20, ForgedStatus.IMAGE);
		CurrentJobResult intact = currentJob(urlId, 10, ForgedStatus.INTACT);
		CurrentJobResult otherUrl = currentJob("other-" + urlId, 5, ForgedStatus.KEYWORD);

		// The source log goes in alone and returns 1, then comes again in the batch; the listing
		// of two below shows it stored once and the INTACT job left out.
		assertEquals(1, distMetric.addForgedJobLog(ForgedJobLog.fromCurrentJobResult(source)));
		distMetric.addUnaddedJobLogs(Arrays.asList(ForgedJobLog.fromCurrentJobResult(source), ForgedJobLog.fromCurrentJobResult(image),
				ForgedJobLog.fromCurrentJobResult(intact), ForgedJobLog.fromCurrentJobResult(otherUrl)));

		// forged jobs only, newest first, one page after another
		List<ForgedJobLog> logs = distMetric.getForgedJobLogs(urlId, null, 10);
		assertEquals(2, logs.size());
		assertEquals(image.getJobId(), logs.get(0).getJobId());
		assertEquals(source.getStartTime().toInstant(), logs.get(1).getStartTime().toInstant());
		assertEquals(50, logs.get(1).getSourceCheckResult().getChangedSize());
		List<ForgedJobLog> firstPage = distMetric.getForgedJobLogs(urlId, null, 1);
		assertEquals(image.getJobId(), firstPage.get(0).getJobId());
		// The second page's token is the first page's start time read back through getrStartTime;
		// unlike the current-job listing, this token excludes the job at it, so the next older one
		// comes back.
		List<ForgedJobLog> secondPage = distMetric.getForgedJobLogs(urlId, firstPage.get(0).getrStartTime(), 1);
		assertEquals(source.getJobId(), secondPage.get(0).getJobId());

		// In the last hour the forged jobs count 2 for urlId (source and image) and 1 for the
		// other URL's KEYWORD job; INTACT is not counted.
		List<UrlCount> counts = distMetric.getForgedUrlSummary(NOW.minusHours(1), NOW);
		assertEquals(2, counts.size());
		for (UrlCount count : counts) {
			assertEquals(urlId.equals(count.getUrlId()) ? 2 : 1, count.getCount());
		}
		// No forged job starts between 15 and 12 minutes ago, so the summary is empty.
		assertEquals(0, distMetric.getForgedUrlSummary(NOW.minusMinutes(15), NOW.minusMinutes(12)).size());
	}

	@Test
	void changeLogs() {
		// URLL rows two days and one hour old plus a newer KEYL row, so both the latest per type
		// and the cleanup cut-off can be checked.
		centralMetric.addChangeLog(changeLog(BlkCLogDataType.URLL, NOW.minusDays(2), "old"));
		centralMetric.addChangeLog(changeLog(BlkCLogDataType.URLL, NOW.minusHours(1), "recent"));
		centralMetric.addChangeLog(changeLog(BlkCLogDataType.KEYL, NOW, "keyword"));
		// The latest URLL row is the one-hour-old one; the newer KEYL row does not count, and a
		// type with no rows gives null.
		assertEquals("recent", centralMetric.getLastChangeLog(BlkCLogDataType.URLL).getTxHash());
		assertEquals(NOW.minusHours(1).toInstant(), centralMetric.getLastChangeLog(BlkCLogDataType.URLL).getStartTime().toInstant());
		assertNull(centralMetric.getLastChangeLog(BlkCLogDataType.NODL));

		// With 1, only the two-day-old URLL row goes; a second run finds nothing, and the
		// one-hour-old row stays.
		assertEquals(1, centralMetric.cleanupChangeLog(BlkCLogDataType.URLL, 1));
		assertEquals(0, centralMetric.cleanupChangeLog(BlkCLogDataType.URLL, 1));
		assertEquals("recent", centralMetric.getLastChangeLog(BlkCLogDataType.URLL).getTxHash());
	}

	private static BlockDataChangeLog changeLog(BlkCLogDataType type, ZonedDateTime time, String txHash) {
		BlockDataChangeLog log = new BlockDataChangeLog();
		log.setDataType(type);
		log.setStartTime(time);
		log.setTxHash(txHash);
		return log;
	}

	@Test
	void alarmInfo() {
		// Two updates for url-1; the later status and count are what getLastAlarmInfo returns.
		distMetric.updateAlarmInfo(alarm("url-1", ForgedStatus.IMAGE, 1));
		distMetric.updateAlarmInfo(alarm("url-1", ForgedStatus.SOURCE, 3));
		distMetric.updateAlarmInfo(alarm("url-2", ForgedStatus.KEYWORD, 1));
		AlarmInfo last = distMetric.getLastAlarmInfo("url-1");
		assertEquals(ForgedStatus.SOURCE, last.getForgedStatus());
		assertEquals(3, last.getNumTimes());
		assertEquals(NOW.toInstant(), last.getLastAlarmTime().toInstant());
		// Only url-1 has reached 3 times, url-2 has 1, and url-3 was never written, so it reads
		// back as null.
		List<AlarmInfo> often = distMetric.getAlarmInfosOfTimes(3);
		assertEquals(1, often.size());
		assertEquals("url-1", often.get(0).getUrlId());
		assertNull(distMetric.getLastAlarmInfo("url-3"));
	}

	private static AlarmInfo alarm(String urlId, ForgedStatus status, int times) {
		AlarmInfo info = new AlarmInfo();
		info.setUrlId(urlId);
		info.setForgedStatus(status);
		info.setNumTimes(times);
		info.setLastAlarmTime(NOW);
		return info;
	}

	@Test
	void alertLevel() {
		// The same object is put twice, the second time with two keyword levels instead of three;
		// the read-back must equal its final state.
		AlertLevel level = new AlertLevel();
		level.setKeywordLevel(Arrays.asList(1, 1, 3));
		level.setImageLevel(Arrays.asList(0.5, 0.7));
		level.setSourceLevel(Collections.singletonList(0.9));
		dist.putAlertLevel(level);
		level.setKeywordLevel(Arrays.asList(2, 4));
		dist.putAlertLevel(level);
		assertEquals(level, dist.getAlertLevel());
		// the section holds the ConfMultiItem rows, and only the latest ones
		SqlSession session = dist.openSession();
		try {
			// Three rows after two puts means the second put replaced the first's rows rather than
			// adding to them; the session is closed in every case.
			assertEquals(3, session.getMapper(ConfigMapper.class).selectConfMultiItems("ALERT_LEVEL", null).size());
		} finally {
			session.close();
		}
	}

	@Test
	void jobListingsKeepOrderTokenWindowAndStatus() {
		UrlMeta url = distUrl();
		dist.addDistUrl(url);
		CurrentJobResult old = currentJob(url.getUrlId(), 30, ForgedStatus.IMAGE);
		CurrentJobResult middle = currentJob(url.getUrlId(), 20, ForgedStatus.INTACT);
		CurrentJobResult recent = currentJob(url.getUrlId(), 10, ForgedStatus.IMAGE);
		CurrentJobResult notDist = currentJob("central-url-" + url.getUrlId(), 15, ForgedStatus.KEYWORD);
		// Put out of time order; notDist carries another URL id though it is put under url.
		for (CurrentJobResult job : new CurrentJobResult[] { middle, old, recent, notDist }) {
			dist.putCurrentJobResult(url, job);
		}
		// notDist is left out of url's listing because its own URL id differs.
		assertEquals(ids(recent, middle, old), ids(dist.listCurrentJobs(url, null, 10, null, null, null)));
		// the token keeps the job at it and the older ones, as the chain listings do
		assertEquals(ids(middle, old), ids(dist.listCurrentJobs(url, middle.getStartTime(), 10, null, null, null)));
		// The window, one second inside the old and recent start times, keeps only middle; IMAGE
		// keeps recent and old; a size of 1 keeps the newest.
		assertEquals(ids(middle), ids(dist.listCurrentJobs(url, null, 10, old.getStartTime().plusSeconds(1), recent.getStartTime().minusSeconds(1), null)));
		assertEquals(ids(recent, old), ids(dist.listCurrentJobs(url, null, 10, null, null, ForgedStatus.IMAGE)));
		assertEquals(ids(recent), ids(dist.listCurrentJobs(url, null, 1, null, null, null)));
		// across URLs, and the dist URLs' jobs only
		assertEquals(ids(recent, notDist, middle, old), ids(dist.listCurrentJobs(null, null, 10, NOW.minusHours(1), null, null)));
		assertEquals(ids(recent, middle, old), ids(dist.listAllPrivateCurrentJobs(null, 10, NOW.minusHours(1), null, null)));
		// Four jobs in the last hour; for url from 25 minutes ago only middle (20) and recent
		// (10).
		assertEquals(4, dist.getCurrentJobCount(null, NOW.minusHours(1), NOW));
		assertEquals(2, dist.getCurrentJobCount(url, NOW.minusMinutes(25), NOW));
		// The forged listing drops the INTACT middle job but keeps the other URL's KEYWORD job.
		assertEquals(ids(recent, notDist, old), ids(dist.listForgedJobs(NOW.minusHours(1), NOW)));

		OriginalJobResult olderOriginal = job(new OriginalJobResult(), url.getUrlId(), 40);
		OriginalJobResult newerOriginal = job(new OriginalJobResult(), url.getUrlId(), 35);
		// The newer original is put first, so newest-first order must come from start times.
		dist.putOriginalJobResult(url, newerOriginal);
		dist.putOriginalJobResult(url, olderOriginal);
		assertEquals(ids(newerOriginal, olderOriginal), ids(dist.listOriginalJobs(url, null, 10, null, null)));
		// Across URLs, a token at the older original's start keeps that job and drops the newer
		// one from 35 minutes ago.
		assertEquals(ids(olderOriginal), ids(dist.listOriginalJobs(null, olderOriginal.getStartTime(), 10, null, null)));
		assertEquals(newerOriginal.getJobId(), dist.getRecentOriginalJob(url).getJobId());
	}

	@Test
	void distUrlAndItsJobsRoundTripAndAreRemovedTogether() {
		UrlMeta url = distUrl();
		dist.addDistUrl(url);
		url.setName("renamed");
		dist.updateDistUrl(url);
		UrlMeta stored = dist.getUrl(url.getUrlId());
		assertEquals("renamed", stored.getName());
		assertEquals(url.getEndDate(), stored.getEndDate());
		assertTrue(dist.getUrls().toString().contains(url.getUrlId()));

		OriginalJobResult original = job(new OriginalJobResult(), url.getUrlId(), 20);
		original.setPageSources(pages());
		original.setImageSnapshot(snapshot());
		MLTrainResult train = new MLTrainResult();
		train.setChecksum("sum");
		train.setModelData(new byte[] { 7, 8 });
		original.setTrainResult(train);
		// The original carries page sources, an image snapshot and a training result, each read
		// back below by job id.
		dist.putOriginalJobResult(url, original);

		CurrentJobResult current = currentJob(url.getUrlId(), 10, ForgedStatus.KEYWORD);
		// The current job links to the original by its job id, which getCurrentJobMeta returns
		// again.
		current.setOriginalJobId(original.getJobId());
		current.setPageSources(pages());
		current.setImageSnapshot(snapshot());
		TestNodes.setCheckResults(current);
		dist.putCurrentJobResult(url, current);

		OriginalJobResult originalBack = dist.getOriginalJobMeta(url, original.getJobId());
		assertEquals(original.getStartTime().toInstant(), originalBack.getStartTime().toInstant());
		assertEquals(JobResultStatus.SUCCESS, originalBack.getResultStatus());
		assertEquals(original.getTxHash(), dist.findTxIdOfOriginalJob(url.getUrlId(), original.getJobId()));
		assertEquals("/index.html", dist.getOriginalPageSources(original.getJobId()).get(0).getContextPath());
		assertArrayEquals(new byte[] { 1, 2, 3 }, dist.getOriginalImageSnapshot(original.getJobId()).getImageData());
		assertEquals(1, dist.getOriginalSnapshotsForTrain(url.getUrlId(), NOW.minusHours(1), 10).size());
		assertArrayEquals(new byte[] { 7, 8 }, dist.getMLTrainResult(original.getJobId()).getModelData());
		CurrentJobResult currentBack = dist.getCurrentJobMeta(url, current.getJobId());
		assertEquals(ForgedStatus.KEYWORD, currentBack.getForgedStatus());
		assertEquals(original.getJobId(), currentBack.getOriginalJobId());
		// The same job id looked up under a different URL gives null, so the meta lookup is scoped
		// by URL.
		assertNull(dist.getCurrentJobMeta(distUrl(), current.getJobId()));
		assertEquals(current.getTxHash(), dist.findTxIdOfCurrentJob(url.getUrlId(), current.getJobId()));
		assertEquals("<html/>", dist.getCurrentPageSources(current.getJobId()).get(0).getSource());
		assertArrayEquals(new byte[] { 1, 2, 3 }, dist.getCurrentImageSnapshot(current.getJobId()).getImageData());
		// a job that fetched no page
		OriginalJobResult noPageOriginal = job(new OriginalJobResult(), url.getUrlId(), 8);
		// An empty page list is stored without error and reads back as an empty list.
		noPageOriginal.setPageSources(new ArrayList<PageSource>());
		dist.putOriginalJobResult(url, noPageOriginal);
		CurrentJobResult noPageCurrent = currentJob(url.getUrlId(), 5, ForgedStatus.INTACT);
		noPageCurrent.setPageSources(new ArrayList<PageSource>());
		dist.putCurrentJobResult(url, noPageCurrent);
		assertTrue(dist.getCurrentPageSources(noPageCurrent.getJobId()).isEmpty());

		// Removing the URL takes its metas, page sources, snapshot and training result along; the
		// lookups then give null or an empty list.
		dist.removeDistUrl(url);
		assertNull(dist.getUrl(url.getUrlId()));
		assertNull(dist.getOriginalJobMeta(url, original.getJobId()));
		assertNull(dist.getCurrentJobMeta(url, current.getJobId()));
		assertTrue(dist.getOriginalPageSources(original.getJobId()).isEmpty());
		assertTrue(dist.getCurrentPageSources(current.getJobId()).isEmpty());
		assertNull(dist.getCurrentImageSnapshot(current.getJobId()));
		assertNull(dist.getMLTrainResult(original.getJobId()));
	}

	private static ArrayList<PageSource> pages() {
		PageSource page = new PageSource();
		page.setFileSeq(1);
		page.setContextPath("/index.html");
		page.setSource("<html/>");
		// A new mutable list on each call, so the original and the current job do not share one
		// list.
		return new ArrayList<>(Collections.singletonList(page));
	}

	private static ImageSnapshot snapshot() {
		ImageSnapshot snapshot = new ImageSnapshot();
		snapshot.setImageData(new byte[] { 1, 2, 3 });
		return snapshot;
	}
}
