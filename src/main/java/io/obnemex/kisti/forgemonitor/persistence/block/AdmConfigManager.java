/*
 * Binds the cached blockchain store to MonitorAdminConfig values kept at ADMCONF_ADDRESS; loading,
 * caching and writing all come from CachedDataManager.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import com.fasterxml.jackson.core.type.TypeReference;

import io.obnemex.kisti.forgemonitor.common.vo.MonitorAdminConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlockDataContainer;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

public class AdmConfigManager extends CachedDataManager<MonitorAdminConfig> {

	public AdmConfigManager(BlockchainNode selfNode, BlockchainClient client) {
		// The anonymous TypeReference keeps the generic container type for deserializing.
		super(selfNode, client, BlockchainConstants.ADMCONF_ADDRESS, 
				new TypeReference<BlockDataContainer<MonitorAdminConfig>>() {});
	}

}
