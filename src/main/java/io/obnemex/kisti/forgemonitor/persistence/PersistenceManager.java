/*
 * Declares the top-level persistence facade. Once configured with a blockchain config and two
 * raw-data storage configs, it hands out per-URL UrlHandlers, the MetricHandler and the
 * AdmConfigHandler. It also covers URL metadata, job listings across all URLs, keywords with their
 * change log, the blockchain node registry and a retention pass.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordChangeLog;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordInfo;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.config.BlockChainConfig;
import io.obnemex.kisti.forgemonitor.persistence.config.RawDataStorageConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.time.ZonedDateTime;
import java.util.List;

public interface PersistenceManager {
	/**
	 * Called first, then init, before any other method.
	 */
	void setConfig(BlockChainConfig blockConfig, RawDataStorageConfig sharedRawConfig, RawDataStorageConfig privateRawConfig);
	void init();

	/**
	 * A handler can be obtained from the full UrlMeta or from the URL id alone.
	 */
	UrlHandler getUrlHandler(UrlMeta urlMeta);
	UrlHandler getUrlHandler(String urlId);

	MetricHandler getMetricHandler();
	AdmConfigHandler getAdmConfigHandler();
	
	List<UrlMeta> getUrls();
	List<UrlMeta> getEffectiveUrls();
	UrlMeta getUrl(String urlId);
	UrlMeta getEffectiveUrl(String urlId);
	void insertUrl(UrlMeta urlMeta);
	void updateUrl(UrlMeta urlMeta);
	
	/**
	 * size is a boxed Integer here, while UrlHandler's per-URL listings take a primitive int.
	 */
	List<OriginalJobResult> getAllOriginalJobs(ZonedDateTime fromTime, ZonedDateTime toTime,
			ZonedDateTime startingToken, Integer size);
	/**
	 * Current jobs add a ForgedStatus filter, and both listings page by a ZonedDateTime token.
	 */
	List<CurrentJobResult> getAllCurrentJobs(ZonedDateTime fromTime, ZonedDateTime toTime, ForgedStatus forgedStatus,
			ZonedDateTime startingToken, Integer size);
	int getCurrentJobCount(ZonedDateTime from, ZonedDateTime to);
	List<CurrentJobResult> getForgedJobList(ZonedDateTime from, ZonedDateTime to);
	
	String getLastKeywordStamp();
	List<KeywordInfo> getKeywordList();
	/**
	 * The new keyword list and its change log are passed together in one call.
	 */
	void changeKeyword(List<KeywordInfo> keywordList, KeywordChangeLog changeLog);
	/**
	 * Change logs page by offset and size, not by a time token like the job listings.
	 */
	List<KeywordChangeLog> getKeywordChangeLogList(String word, int offset, int size);
	
	List<BlockchainNode> getNodeList();
	void registerNewNode(BlockchainNode newBlockchainNode);
	void updateNode(BlockchainNode node);
	void unregisterNode(String nodePubKey);
	BlockchainNode getSelfNode();
	void doRetain();
}
