/*
 * Persistence for the central node. init() builds a MariaDB raw handler, a metric handler over
 * that handler's session factory, and a block handler; the fields stay null until it runs. URL
 * metadata lives in the block handler's URL manager. Each URL read or write passes the tx hash
 * from the latest URLL change log, and each write records a new change log with the hash it
 * returns. Job queries and keyword change logs go to the raw handler, while keywords, nodes and
 * coin upkeep go to the block handler.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import com.google.common.base.Preconditions;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordChangeLog;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordInfo;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.block.CoinstackBasedBlockHandler;
import io.obnemex.kisti.forgemonitor.persistence.block.URLManager;
import io.obnemex.kisti.forgemonitor.persistence.raw.MariaDBHandlerImpl;
import io.obnemex.kisti.forgemonitor.persistence.raw.RawDataHandler;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlkCLogDataType;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlockDataChangeLog;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralNodePersistenceImpl extends CommonPersistenctImpl implements PersistenceManager {
	private Logger log = LoggerFactory.getLogger(CentralNodePersistenceImpl.class);
	
	/**
	 * Assigned in init(); null until then.
	 */
	private RawDataHandler rdbHandler;
	private MetricHandler metricHandler;
	private CoinstackBasedBlockHandler blockHandler;
	
	/**
	 * sharedRawConfig and blockConfig are not declared in this class, so they come from
	 * CommonPersistenctImpl. Both arguments of the metric handler are the same factory, so change
	 * logs and metrics go to one database.
	 */
	@Override
	public void init() {
		MariaDBHandlerImpl rdbHandlerImpl = new MariaDBHandlerImpl(NodeType.CENTRAL, sharedRawConfig);

		CentralNodeMetricHandler mHandlerImpl = new CentralNodeMetricHandler(rdbHandlerImpl.getSqlSessionFactory(),
				rdbHandlerImpl.getSqlSessionFactory());
		
		rdbHandler = rdbHandlerImpl;
		metricHandler = mHandlerImpl;
		blockHandler = new CoinstackBasedBlockHandler(NodeType.CENTRAL, blockConfig).init();

	}

	/**
	 * Preconditions.checkArgument throws IllegalArgumentException for a non-CENTRAL URL. Each call
	 * builds a new handler, with rdbHandler passed in two positions.
	 */
	@Override
	public UrlHandler getUrlHandler(UrlMeta urlMeta) {
		Preconditions.checkArgument(urlMeta.getType() == NodeType.CENTRAL, "Permission denied. Central node can put jobs of urls for central node.");
		return new CentralUrlOnCentralHandler(urlMeta, blockHandler, 
				rdbHandler, rdbHandler, metricHandler);
	}
	
    /**
     * getUrl reloads the whole URL list on each call; an unknown id throws
     * IllegalArgumentException.
     */
    @Override
	public UrlHandler getUrlHandler(String urlId) {
		UrlMeta meta = this.getUrl(urlId);
		if (null == meta) {
			throw new IllegalArgumentException("Url " + urlId + " was not found.");
		}
		return this.getUrlHandler(meta);
	}

	/**
	 * A new handler is built on each call; rdbHandler serves as both its shared and its private DB
	 * handler.
	 */
	@Override
	public AdmConfigHandler getAdmConfigHandler() {
		return new CentralAdmConfigHandlerImpl(blockHandler, rdbHandler, rdbHandler);
	}

	/**
	 * refTxHash is null when no URLL change log exists yet. Returning a new ArrayList means that
	 * changing the returned list does not change centralList.
	 */
	@Override
	public List<UrlMeta> getUrls() {
		String refTxHash = findLastTxHash(BlkCLogDataType.URLL);
		List<UrlMeta> centralList = blockHandler.getUrlManager().load(refTxHash);
		return new ArrayList<UrlMeta>(centralList);
	}

	@Override
	public List<UrlMeta> getEffectiveUrls() {
		return this.getUrls();
	}

	/**
	 * Linear scan of a freshly loaded list that returns the first match, or null when none
	 * matches. urlId must be non-null because equals is called on it.
	 */
	@Override
	public UrlMeta getUrl(String urlId) {
		List<UrlMeta> list = getUrls();
		for (UrlMeta urlMeta : list) {
			if (urlId.equals(urlMeta.getUrlId())) {
				return urlMeta;
			}
		}
		return null;
	}

	@Override
	public UrlMeta getEffectiveUrl(String urlId) {
		return this.getUrl(urlId);
	}

	/**
	 * The order matters: find the current reference hash, add the URL, then record the returned
	 * hash. Without the change log, later reads and writes would keep passing the previous hash.
	 */
	@Override
	public void insertUrl(UrlMeta newUrl) {
		Preconditions.checkArgument(newUrl.getType() == NodeType.CENTRAL, "Permission denied. Central node can change urls for central node.");
		String refTxHash = findLastTxHash(BlkCLogDataType.URLL);
		URLManager urlManager = blockHandler.getUrlManager();
		String txHash = urlManager.add(newUrl, refTxHash);

		addChangeLog(BlkCLogDataType.URLL, txHash);
	}

	/**
	 * startTime comes from the local clock at the moment of logging.
	 */
	private void addChangeLog(BlkCLogDataType dataType, String txHash) {
		BlockDataChangeLog changeLog = new BlockDataChangeLog();
		changeLog.setDataType(dataType);
		changeLog.setStartTime(ZonedDateTime.now());
		changeLog.setTxHash(txHash);
		metricHandler.addChangeLog(changeLog);
	}

	/**
	 * Returns null when no change log of that type exists.
	 */
	private String findLastTxHash(BlkCLogDataType datatype) {
		String refTxHash = null;
		BlockDataChangeLog lastChangeLog = metricHandler.getLastChangeLog(datatype);
		if (null != lastChangeLog) {
			refTxHash = lastChangeLog.getTxHash();
		}
		return refTxHash;
	}

	/**
	 * Same order as insertUrl: look up the reference hash, update, then record the new hash.
	 */
	@Override
	public void updateUrl(UrlMeta updatedUrl) {
		Preconditions.checkArgument(updatedUrl.getType() == NodeType.CENTRAL, "Permission denied. Central node can change urls for central node.");
		String refTxHash = findLastTxHash(BlkCLogDataType.URLL);
		URLManager urlManager = blockHandler.getUrlManager();
		String txHash = urlManager.update(updatedUrl, refTxHash);

		addChangeLog(BlkCLogDataType.URLL, txHash);
	}

	/**
	 * The raw handler takes startingToken and size before the time range, and null is passed as
	 * its first argument.
	 */
	@Override
	public List<OriginalJobResult> getAllOriginalJobs(ZonedDateTime fromTime, ZonedDateTime toTime, 
			ZonedDateTime startingToken,	Integer size) {
		return rdbHandler.listOriginalJobs(null, startingToken, size, fromTime, toTime);
	}

	@Override
	public List<CurrentJobResult> getAllCurrentJobs(ZonedDateTime fromTime, ZonedDateTime toTime,
			ForgedStatus forgedStatus, ZonedDateTime startingToken, Integer size) {
		return rdbHandler.listCurrentJobs(null, startingToken, size, fromTime, toTime, forgedStatus);
	}

	@Override
	public int getCurrentJobCount(ZonedDateTime fromHour, ZonedDateTime toHour) {
		return rdbHandler.getCurrentJobCount(null, fromHour, toHour);
	}

	@Override
	public List<CurrentJobResult> getForgedJobList(ZonedDateTime from, ZonedDateTime to) {
		return rdbHandler.listForgedJobs(from, to);
	}
	
	@Override
	public String getLastKeywordStamp() {
		return blockHandler.getCurrentKeywordStamp();
	}

	@Override
	public List<KeywordInfo> getKeywordList() {
		return blockHandler.getKeywordList();
	}
	
	/**
	 * The block update runs first and the raw change log second, in separate stores. If the log
	 * write fails, the keyword change is already applied.
	 */
	@Override
	public void changeKeyword(List<KeywordInfo> updatedList, KeywordChangeLog log) {
		blockHandler.updateKeywords(updatedList);
		rdbHandler.addKeywordChangeLog(log);
	}

	@Override
	public List<KeywordChangeLog> getKeywordChangeLogList(String word, int offset, int size) {
		return rdbHandler.getKeywordChangeLogs(word, offset, size);
	} 

	@Override
	public MetricHandler getMetricHandler() {
		return metricHandler;
	}

	@Override
	public List<BlockchainNode> getNodeList() {
		return blockHandler.getNodeList();
	}

	@Override
	public void registerNewNode(BlockchainNode newNode) {
		blockHandler.addNode(newNode);
	}

	@Override
	public void updateNode(BlockchainNode node) {
		blockHandler.updateNode(node);
	}
	
	@Override
	public void unregisterNode(String nodePubKey) {
		blockHandler.deleteNode(nodePubKey);
	}

	@Override
	public BlockchainNode getSelfNode() {
		return blockHandler.getSelfNode();
	}


	/**
	 * Coins are given to the dist nodes before the mining node wallet is compacted.
	 */
	@Override
	public void doRetain() {
		log.info("Starting distribute coins to dist nodes");
		blockHandler.giveCoinsToDist();
		log.info("Compacting small utXos");
		blockHandler.compactMiningNodeWallet();
	}

}
