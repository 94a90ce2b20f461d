/*
 * Converts between epoch milliseconds, java.time values and java.util.Date, and maps instants to a
 * reversed index counted down from a fixed reference instant.
 */
package io.obnemex.kisti.forgemonitor.common.misc;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

public final class DatetimeUtil {
	public static final long REF_MILLISECS = 253402300800000L; // 10000-01-01T00:00:00Z
	public static final ZoneId ZONE_UTC = ZoneId.of("UTC");
	public static final ZoneId ZONE_SEOUL = ZoneId.of("Asia/Seoul");

	public static ZonedDateTime fromMilli(long epochMilli, ZoneId zone) {
		return Instant.ofEpochMilli(epochMilli).atZone(zone);
	}

	/**
	 * Defaults to UTC, unlike the Date conversions below, which default to Seoul.
	 */
	public static ZonedDateTime fromMilli(long epochMilli) {
		return fromMilli(epochMilli, ZONE_UTC);
	}

	public static long toMilli(ZonedDateTime zonedTime) {
		return zonedTime.toInstant().toEpochMilli();
	}

	/**
	 * Time 정보 없는 LocalDate를 서울 기준 00:00:00으로 java.util.Date로 변환.
	 */
	public static Date toLegacyDateType(LocalDate localDate) {
		return toLegacyDateType(localDate, ZONE_SEOUL);
	}

	public static Date toLegacyDateType(LocalDate localDate, ZoneId zoneId) {
		return Date.from(localDate.atStartOfDay(zoneId).toInstant());
	}

	/**
	 * The wall-clock time is read as Seoul local time, not UTC.
	 */
	public static Date toLegacyDateType(LocalDateTime jobStartTime) {
		return Date.from(jobStartTime.atZone(ZONE_SEOUL).toInstant());
	}

	public static ZonedDateTime fromRIndextoDateTime(long rIndex) {
		// Inverse of fromDateTimeToRIndex; an rIndex of 0 yields the reference instant itself.
		Instant inst = Instant.ofEpochMilli(REF_MILLISECS - rIndex);
		return inst.atZone(ZONE_UTC);
	}

	public static long fromDateTimeToRIndex(ZonedDateTime datetime) {
		// Later instants give smaller values, so sorting by rIndex ascending puts the newest
		// first; the epoch start maps to REF_MILLISECS itself.
		return REF_MILLISECS - datetime.toInstant().toEpochMilli();
	}
}
