/*
 * Splits admin settings between two stores. The alert level is read and written through the
 * private RawDataHandler. The monitoring config is read and written only through the block
 * handler's admin config manager. A missing stored config reads as a new default
 * MonitorAdminConfig. Both config writes are synchronized on this instance, so their load-then-put
 * sequences cannot interleave with each other through the same object.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.common.vo.MonitorAdminConfig;
import io.obnemex.kisti.forgemonitor.persistence.block.CoinstackBasedBlockHandler;
import io.obnemex.kisti.forgemonitor.persistence.raw.RawDataHandler;
import io.obnemex.kisti.forgemonitor.persistence.vo.AlertLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralAdmConfigHandlerImpl implements AdmConfigHandler {
	protected final RawDataHandler sharedDBHandler;
	protected final RawDataHandler privateDBHandler;
	protected final CoinstackBasedBlockHandler blockHandler;

	private Logger log = LoggerFactory.getLogger(CentralAdmConfigHandlerImpl.class);

	public CentralAdmConfigHandlerImpl(CoinstackBasedBlockHandler blockHandler, RawDataHandler sharedDBHandler,
			RawDataHandler privateDBHandler) {
		this.blockHandler = blockHandler;
		this.sharedDBHandler = sharedDBHandler;
		this.privateDBHandler = privateDBHandler;
	}

	@Override
	public AlertLevel getAlertLevel() {
		return privateDBHandler.getAlertLevel();
	}

	@Override
	public void putAlertLevel(AlertLevel level) {
		privateDBHandler.putAlertLevel(level);
	}

	@Override
	public MonitorAdminConfig getMonitoringConfig() {
		// load() may return null when nothing is stored yet; callers then get a default object
		// rather than null.
		MonitorAdminConfig config = blockHandler.getAdmConfigManager().load();
		if (null == config) {
			config = new MonitorAdminConfig();
		}
		return config;
	}

	/**
	 * Read-modify-write: only duration and alarm count are taken from conf and copied onto the
	 * stored config (or a fresh default). Every other stored field keeps its current value.
	 */
	@Override
	public synchronized void putSharedMonitoringConfig(MonitorAdminConfig conf) {
		MonitorAdminConfig prevConfig = blockHandler.getAdmConfigManager().load();
		if (null == prevConfig) {
			prevConfig = new MonitorAdminConfig();
		}
		prevConfig.setDuration(conf.getDuration());
		prevConfig.setAlarmNumTimes(conf.getAlarmNumTimes());

		blockHandler.getAdmConfigManager().put(prevConfig);
	}

	/**
	 * Reads the same block-stored config as getMonitoringConfig, not anything kept by the private
	 * RawDataHandler.
	 */
	@Override
	public MonitorAdminConfig getPrivateMonitoringConfig() {
		return getMonitoringConfig();
		
	}

	@Override
	public synchronized void putPrivateMonitoringConfig(MonitorAdminConfig conf) {
		// The private config is the whole stored object, so every field comes from conf. The load
		// gives put the sequence number of the stored config.
		blockHandler.getAdmConfigManager().load();
		blockHandler.getAdmConfigManager().put(conf);
	}

	
}
