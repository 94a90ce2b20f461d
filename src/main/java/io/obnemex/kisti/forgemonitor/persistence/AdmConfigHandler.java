/*
 * Declares the reads and writes of the alert level and the monitoring config; the config has one
 * getter but separate shared and private write paths.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.common.vo.MonitorAdminConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.AlertLevel;

public interface AdmConfigHandler {

	AlertLevel getAlertLevel();

	void putAlertLevel(AlertLevel level);

	MonitorAdminConfig getMonitoringConfig();

	void putSharedMonitoringConfig(MonitorAdminConfig conf);

	MonitorAdminConfig getPrivateMonitoringConfig();

	void putPrivateMonitoringConfig(MonitorAdminConfig conf);
	
}
