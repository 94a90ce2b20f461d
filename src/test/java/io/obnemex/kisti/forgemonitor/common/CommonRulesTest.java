/*
 * Checks two rules that need no node: the RIndex time encoding and how an ML score handles NaN.
 */
package io.obnemex.kisti.forgemonitor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obnemex.kisti.forgemonitor.common.misc.DatetimeUtil;
import io.obnemex.kisti.forgemonitor.common.vo.MLCheckResult;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class CommonRulesTest {

	@Test
	void rIndexRoundTripsAndOrdersLaterTimesFirst() {
		ZonedDateTime seoul = ZonedDateTime.of(2021, 3, 31, 23, 59, 59, 123_000_000, ZoneId.of("Asia/Seoul"));
		// The input has a 123 ms part and a non-UTC zone. The round trip keeps the instant,
		// milliseconds included, and returns it in UTC.
		long rIndex = DatetimeUtil.fromDateTimeToRIndex(seoul);
		// back in UTC, the same instant
		assertEquals(seoul.toInstant(), DatetimeUtil.fromRIndextoDateTime(rIndex).toInstant());
		assertEquals(DatetimeUtil.ZONE_UTC, DatetimeUtil.fromRIndextoDateTime(rIndex).getZone());
		// Epoch millisecond 0 encodes to REF_MILLISECS, and a time one second later encodes to a
		// smaller value, so ascending RIndex order lists later times first.
		assertEquals(DatetimeUtil.REF_MILLISECS, DatetimeUtil.fromDateTimeToRIndex(DatetimeUtil.fromMilli(0)));
		assertTrue(DatetimeUtil.fromDateTimeToRIndex(seoul.plusSeconds(1)) < rIndex);
	}

	@Test
	void nanScoreIsStoredAsPlaceholder() {
		MLCheckResult result = new MLCheckResult(true);
		assertEquals(0.0, result.getScore());
		// Setting NaN stores 9999.9 instead, while an ordinary score such as 0.25 is kept as
		// given; a new result starts at 0.0.
		result.setScore(Double.NaN);
		assertEquals(9999.9, result.getScore());
		result.setScore(0.25);
		assertEquals(0.25, result.getScore());
	}
}
