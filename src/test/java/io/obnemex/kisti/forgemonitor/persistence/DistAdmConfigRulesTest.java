/*
 * Checks, with no database, how DistAdmConfigHandlerImpl turns a MonitorAdminConfig into
 * ConfMultiItem rows and back.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.obnemex.kisti.forgemonitor.common.vo.MonitorAdminConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.ConfMultiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DistAdmConfigRulesTest {

	@Test
	void monitoringConfigRoundTripsThroughRawItems() {
		MonitorAdminConfig config = new MonitorAdminConfig();
		config.setDuration(30);
		config.setAlarmNumTimes(5);
		config.setRetryCount(2);
		config.setMlImageThreshold(0.6);
		config.setKeywordThreshold(4);
		config.setSourceThreshold(0.5);
		List<ConfMultiItem> raw = DistAdmConfigHandlerImpl.toRawConfig(config);
		// Six settings give six items, each value being the text of its toString. Duration comes
		// first, as "30".
		assertEquals(6, raw.size());
		assertEquals(Arrays.asList("30"), raw.get(0).getValues());
		assertEquals(config, DistAdmConfigHandlerImpl.fromRawConfig(raw));
		// The whole config is compared through MonitorAdminConfig.equals, and alarmNumTimes is
		// also checked on its own.
		assertEquals(5, DistAdmConfigHandlerImpl.fromRawConfig(raw).getAlarmNumTimes());

		// unknown items are ignored; no items give the defaults
		List<ConfMultiItem> withUnknown = new ArrayList<>(raw);
		withUnknown.add(new ConfMultiItem("other", Arrays.asList("x")));
		assertEquals(config, DistAdmConfigHandlerImpl.fromRawConfig(withUnknown));
		// An empty item list yields a config equal to a new MonitorAdminConfig, so every field
		// keeps its default.
		assertEquals(new MonitorAdminConfig(), DistAdmConfigHandlerImpl.fromRawConfig(new ArrayList<ConfMultiItem>()));
	}
}
