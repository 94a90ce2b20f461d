/*
 * Stores the blockchain config and the shared and private raw-storage configs as protected fields
 * for subclasses, and leaves init abstract. The fields stay null until setConfig is called.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.persistence.config.BlockChainConfig;
import io.obnemex.kisti.forgemonitor.persistence.config.RawDataStorageConfig;

public abstract class CommonPersistenctImpl implements PersistenceManager {

    protected BlockChainConfig blockConfig;
    protected RawDataStorageConfig sharedRawConfig;
    protected RawDataStorageConfig privateRawConfig;

    @Override
    public void setConfig(BlockChainConfig blockConfig, RawDataStorageConfig sharedRawConfig, RawDataStorageConfig privateRawConfig) {
        this.blockConfig = blockConfig;

        this.sharedRawConfig = sharedRawConfig;
        this.privateRawConfig = privateRawConfig;
    }

    @Override
    public abstract void init();

}
