/*
 * Holds the settings for reaching a blockchain endpoint: a private key path, a wallets
 * configuration path and an endpoint address. Values arrive either through the annotated fields or
 * through the two-argument constructor, and leave only through getters.
 */
package io.obnemex.kisti.forgemonitor.persistence.config;

import com.github.hayarobi.simple_config.annotation.Name;
import com.github.hayarobi.simple_config.annotation.Required;

public class BlockChainConfig {
	private @Required @Name("pkpath") String privateKeyPath;
	private @Name("walletspath") String walletsConfPath;
	private String endpointAddress = "http://localhost:3000/";

	public BlockChainConfig() {
	}
	
	/**
	 * A null endpoint address keeps the field's default; this constructor never sets the wallets
	 * path, so it stays null.
	 */
	public BlockChainConfig(String privateKeyPath, String endpointAddress) {
		this.privateKeyPath = privateKeyPath;
		if( null != endpointAddress) {
			this.endpointAddress = endpointAddress;
		}
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}
	
	public String getEndpointAddress() {
		return endpointAddress;
	}
	
	public String getWalletsConfPath() {
		return walletsConfPath;
	}

}
