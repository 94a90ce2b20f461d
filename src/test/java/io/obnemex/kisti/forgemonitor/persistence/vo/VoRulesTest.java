/*
 * Tests the rules built into the persistence value objects. These include hour-period text in UTC,
 * how two job results rank against each other, how diff sizes add up, and which lists copies and
 * logs leave out. Two helpers build the inputs: one makes a job result with a chosen status and
 * chosen source and ML numbers, and one makes a fixed sample source check that two tests share.
 * Several tests trace exact numbers through conversions that run both ways: keyword results to
 * per-keyword units and back, alert levels to config items and back.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.MLCheckResult;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VoRulesTest {

	@Test
	void hourPeriodIsUtcHour() {
		// "2021033114" is yyyyMMddHH read in UTC, that is 14:00 UTC on 31 March 2021.
		assertEquals(ZonedDateTime.of(2021, 3, 31, 14, 0, 0, 0, ZoneOffset.UTC).toInstant(),
				JobStatistic.toDateTime("2021033114").toInstant());
		// 09:30 in Seoul (UTC+9) is 00:30 UTC on 1 January 2020. The zone is converted rather than
		// only formatted, and the minutes are dropped.
		assertEquals("2020010100", JobStatistic.fromDateTime(ZonedDateTime.of(2020, 1, 1, 9, 30, 0, 0, ZoneId.of("Asia/Seoul"))));
		assertEquals("2021033114", JobStatistic.fromDateTime(JobStatistic.toDateTime("2021033114")));
		// A date without its two hour digits is rejected.
		assertThrows(IllegalArgumentException.class, () -> JobStatistic.toDateTime("20210331"));
	}

	/**
	 * nCopies repeats one empty KeywordResult, so only the number of keyword files matters. The
	 * score goes into an MLCheckResult built with true.
	 */
	private static CurrentJobResult job(ForgedStatus status, int changed, int total, int keywordFiles, double score) {
		CurrentJobResult job = new CurrentJobResult();
		job.setForgedStatus(status);
		SourceCheckResult source = new SourceCheckResult();
		source.setChangedSize(changed);
		source.setTotalSize(total);
		source.setKeywordResultList(Collections.nCopies(keywordFiles, new KeywordResult()));
		job.setSourceCheckResult(source);
		MLCheckResult ml = new MLCheckResult(true);
		ml.setScore(score);
		job.setMlResult(ml);
		return job;
	}

	@Test
	void lowerMatchingRanksByWeightThenByMatchingResult() {
		// different statuses: by weight
		assertTrue(job(ForgedStatus.KEYWORD, 0, 1, 0, 0).isLowerMatching(job(ForgedStatus.IMAGE, 0, 1, 0, 0)));
		assertFalse(job(ForgedStatus.INTACT, 0, 1, 0, 0).isLowerMatching(job(ForgedStatus.SOURCE, 0, 1, 0, 0)));
		// KEYWORD: more keyword files
		assertTrue(job(ForgedStatus.KEYWORD, 0, 1, 2, 0).isLowerMatching(job(ForgedStatus.KEYWORD, 0, 1, 1, 0)));
		// Equal keyword counts give false, so the comparison is strict.
		assertFalse(job(ForgedStatus.KEYWORD, 0, 1, 1, 0).isLowerMatching(job(ForgedStatus.KEYWORD, 0, 1, 1, 0)));
		// SOURCE: larger changed ratio, 2 of 10 against 1 of 4
		assertFalse(job(ForgedStatus.SOURCE, 2, 10, 0, 0).isLowerMatching(job(ForgedStatus.SOURCE, 1, 4, 0, 0)));
		assertTrue(job(ForgedStatus.SOURCE, 1, 4, 0, 0).isLowerMatching(job(ForgedStatus.SOURCE, 2, 10, 0, 0)));
		// IMAGE: lower score
		assertTrue(job(ForgedStatus.IMAGE, 0, 1, 0, 0.1).isLowerMatching(job(ForgedStatus.IMAGE, 0, 1, 0, 0.5)));
		// Equal scores give false, just as equal keyword counts do.
		assertFalse(job(ForgedStatus.IMAGE, 0, 1, 0, 0.5).isLowerMatching(job(ForgedStatus.IMAGE, 0, 1, 0, 0.5)));
		// no tie-breaker
		assertFalse(job(ForgedStatus.NOTAPPLIED, 0, 1, 0, 0).isLowerMatching(job(ForgedStatus.NOTAPPLIED, 0, 1, 0, 0)));
	}

	@Test
	void unitDiffSizeFollowsDiffType() {
		// The third argument is the whole size and the fourth is the changed part. SAME counts 0,
		// ADDED and REMOVED count the whole 120, and CHANGED counts only 7.
		assertEquals(0, UnitDiffResult.newUnitDiffResult("/a", DiffType.SAME, 120, 7).getChangedSize());
		assertEquals(120, UnitDiffResult.newUnitDiffResult("/a", DiffType.ADDED, 120, 7).getChangedSize());
		assertEquals(120, UnitDiffResult.newUnitDiffResult("/a", DiffType.REMOVED, 120, 7).getChangedSize());
		assertEquals(7, UnitDiffResult.newUnitDiffResult("/a", DiffType.CHANGED, 120, 7).getChangedSize());
	}

	private static SourceCheckResult sampleSourceCheck() {
		// The sample has sizes 100 SAME, 50 ADDED and 20 REMOVED, plus one keyword file in which
		// "forged" occurs 3 times.
		List<UnitDiffResult> diffs = Arrays.asList(UnitDiffResult.newUnitDiffResult("/a", DiffType.SAME, 100, 0),
				UnitDiffResult.newUnitDiffResult("/b", DiffType.ADDED, 50, 0),
				UnitDiffResult.newUnitDiffResult("/c", DiffType.REMOVED, 20, 0));
		KeywordResult keywords = new KeywordResult();
		keywords.setFileSeq(2);
		keywords.setOccurrenceMap(Collections.<String, Object>singletonMap("forged", 3));
		return SourceCheckResult.newSourceCheckResult(diffs, Collections.singletonList(keywords), 3);
	}

	@Test
	void sourceCheckSumsAndShallowCopy() {
		SourceCheckResult result = sampleSourceCheck();
		// Traced through the sample: 2 changed files (ADDED and REMOVED), changed size 50 + 20 =
		// 70, total size 100 + 50 + 20 = 170, 3 keyword hits, all in 1 file.
		assertEquals(3, result.getTotalCount());
		assertEquals(2, result.getChangedCount());
		assertEquals(70, result.getChangedSize());
		assertEquals(170, result.getTotalSize());
		assertEquals(3, result.getDoubtKeywordCount());
		assertEquals(1, result.getDoubtFileCount());

		// The copy keeps the summary numbers but leaves out both lists, while the original still
		// has its three diffs.
		SourceCheckResult copy = result.shallowCopy();
		assertEquals(70, copy.getChangedSize());
		assertNull(copy.getDiffResultList());
		assertNull(copy.getKeywordResultList());
		assertEquals(3, result.getDiffResultList().size());
	}

	@Test
	void keywordResultsFlattenAndRegroup() {
		// A LinkedHashMap keeps "foo" ahead of "bar", so the flattened order below is fixed.
		Map<String, Object> occurrences = new LinkedHashMap<>();
		occurrences.put("foo", 4);
		occurrences.put("bar", 3.0);
		KeywordResult seven = new KeywordResult();
		seven.setFileSeq(7);
		seven.setOccurrenceMap(occurrences);
		KeywordResult two = new KeywordResult();
		two.setFileSeq(2);
		two.setOccurrenceMap(Collections.<String, Object>singletonMap("baz", "5"));

		List<UnitKeywordInfo> units = UnitKeywordInfo.fromKeywordResult(Arrays.asList(seven, two));
		// Flattening makes one unit per file and keyword, in input order. The integer 4 stays 4
		// and the string "5" is read as 5.
		assertEquals(Arrays.asList(new UnitKeywordInfo(7, "foo", 4), new UnitKeywordInfo(7, "bar", 1),
				new UnitKeywordInfo(2, "baz", 5)), units);

		// Regrouping sorts the files by sequence (2 before 7) and each file's keywords by name
		// ("bar" before "foo"), whatever order they came in.
		List<KeywordResult> regrouped = UnitKeywordInfo.toKeywordResult(units);
		assertEquals(2, regrouped.get(0).getFileSeq());
		assertEquals(7, regrouped.get(1).getFileSeq());
		assertEquals(Arrays.asList("bar", "foo"), Arrays.asList(regrouped.get(1).getOccurrenceMap().keySet().toArray()));
		assertEquals(1, regrouped.get(1).getOccurrenceMap().get("bar"));
	}

	@Test
	void alertLevelRoundTripsThroughConfigItems() {
		AlertLevel level = new AlertLevel();
		level.setKeywordLevel(Arrays.asList(1, 3, 5));
		level.setImageLevel(Arrays.asList(0.5, 0.7));
		level.setSourceLevel(Arrays.asList(0.9));
		// There is one item per category, named after it, with its levels as strings. Reading the
		// items back gives an AlertLevel equal to the original.
		List<ConfMultiItem> items = AlertLevel.toConfigMultiItems(level);
		assertEquals("KEYWORD", items.get(0).getItem());
		assertEquals(Arrays.asList("1", "3", "5"), items.get(0).getValues());
		assertEquals(level, AlertLevel.fromConfigMultiItems(items));

		// An item name that matches no category is rejected.
		assertThrows(IllegalArgumentException.class,
				() -> AlertLevel.fromConfigMultiItems(Collections.singletonList(new ConfMultiItem("OTHER", Arrays.asList("1")))));
	}

	private static BlockDataContainer<String> container(long seq, ZonedDateTime time) {
		BlockDataContainer<String> container = new BlockDataContainer<>();
		container.setSeq(seq);
		container.setTime(time);
		return container;
	}

	@Test
	void containersOrderBySeqThenTime() {
		ZonedDateTime now = ZonedDateTime.now();
		// Sequence decides first: seq 2, a day earlier, still sorts after seq 1. With equal
		// sequences the later time sorts after. A null time compares equal, giving 0.
		assertTrue(container(2, now.minusDays(1)).compareTo(container(1, now)) > 0);
		assertTrue(container(1, now).compareTo(container(1, now.minusSeconds(1))) > 0);
		assertEquals(0, container(1, null).compareTo(container(1, now)));
	}

	@Test
	void forgedJobLogKeepsSourceCheckSummary() {
		// The job starts as SOURCE with an ML score of 0.75, and its source result is then
		// replaced by the sample.
		CurrentJobResult job = job(ForgedStatus.SOURCE, 0, 1, 0, 0.75);
		job.setSourceCheckResult(sampleSourceCheck());
		job.setUrlId("url");
		job.setJobId("job");
		job.setStartTime(ZonedDateTime.of(2021, 3, 31, 14, 0, 0, 0, ZoneOffset.UTC));

		// The log copies the status, the ML score (as mlimageScore) and the start instant. Its
		// source check is the summary only: changed size 70, no diff list, and no "diffResultList"
		// in the additional text. The job's own result still holds its lists.
		ForgedJobLog log = ForgedJobLog.fromCurrentJobResult(job);
		assertEquals(ForgedStatus.SOURCE, log.getForgedStatus());
		assertEquals(0.75, log.getMlimageScore());
		assertEquals(job.getStartTime().toInstant(), log.getStartTime().toInstant());
		assertFalse(log.getAdditional().contains("diffResultList"));
		assertEquals(70, log.getSourceCheckResult().getChangedSize());
		assertNull(log.getSourceCheckResult().getDiffResultList());
		// the job keeps its lists
		assertEquals(3, job.getSourceCheckResult().getDiffResultList().size());
	}
}
