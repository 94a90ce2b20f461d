/*
 * Four fixed wallet addresses; AdmConfigManager passes ADMCONF_ADDRESS to CachedDataManager for
 * both history reads and data writes.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

public interface BlockchainConstants {
	String URLLIST_ADDRESS = "1CH91k7G64kNyb2b3Mg2vbp4xoaHixwLqm";
	String KEYWORDLIST_ADDRESS = "15HoefayrtDYBZxBAzdrjS9Gbv7HfKGZ24";
	String NODELIST_ADDRESS = "1FequSK3miHet4hiCepSa3FjJM3hhSCaS8";
	String ADMCONF_ADDRESS = "1Ee8uhLFXzkSRRU1orBpgXFAPpVi64aSYo";
}
