/*
 * Persistence manager for a distributed node that merges two sources: central URLs and jobs held
 * on the blockchain and in the shared database, and the node's own URLs and jobs in its private
 * database. init must run before anything else, because it builds the shared (CENTRAL) and private
 * (DIST) MariaDB handlers, the metric handler over both session factories and the block handler,
 * and then caches this node's public key. A central URL counts as effective only when its node id
 * equals that key. The merging methods join the filtered central part with the private part, sort
 * newest first with CrawlJobResultReverseComparator and cut to size. Changes to keywords, nodes or
 * central URLs are rejected by throwing IllegalArgumentException.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import com.google.common.base.Preconditions;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordChangeLog;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordInfo;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.block.CoinstackBasedBlockHandler;
import io.obnemex.kisti.forgemonitor.persistence.raw.MariaDBHandlerImpl;
import io.obnemex.kisti.forgemonitor.persistence.raw.RawDataHandler;
import io.obnemex.kisti.forgemonitor.persistence.tool.CrawlJobResultReverseComparator;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/** 분산 노드용 매니저 구현체
 *
 */
public class DistNodePersistenceImpl extends CommonPersistenctImpl
implements PersistenceManager {
	
	// Monitoring Storage
	private RawDataHandler sharedRdbHandler;
	/**
	 * Private database of this node, holding its own distributed URLs and their job results.
	 */
	private RawDataHandler privateRdbHandler;
	
	// Block Storage
	private CoinstackBasedBlockHandler blockHandler;
	
	private MetricHandler metricHandler;
	
	private BlockchainNode selfNode;
	/**
	 * This node's public key; central URLs whose getNodeId equals it are the ones assigned to this
	 * node.
	 */
	private String selfNodeId;

	@Override
	public void init(){
		// The handlers are built from sharedRawConfig, privateRawConfig and blockConfig, which
		// this class uses without declaring.
		MariaDBHandlerImpl sharedRdbHandlerImpl =
				new MariaDBHandlerImpl(NodeType.CENTRAL, sharedRawConfig);
		
		MariaDBHandlerImpl privateRdbHandlerImpl =
				new MariaDBHandlerImpl(NodeType.DIST, privateRawConfig);
		
		// The metric handler is given the session factories of both databases, though its queries
		// run on the private one.
		DistNodeMetricHandler mHandlerImpl = new DistNodeMetricHandler(
				sharedRdbHandlerImpl.getSqlSessionFactory(),
				privateRdbHandlerImpl.getSqlSessionFactory());
		
		this.sharedRdbHandler = sharedRdbHandlerImpl;
		this.privateRdbHandler = privateRdbHandlerImpl;
		this.metricHandler = mHandlerImpl;
		
		this.blockHandler = new CoinstackBasedBlockHandler(NodeType.DIST, blockConfig).init();
		
		// Must come after the block handler is built, since the self node and its key are read
		// from it.
		this.selfNode = blockHandler.getSelfNode();
		this.selfNodeId = selfNode.getPubKey();
	}
	
	@Override
	public UrlHandler getUrlHandler(UrlMeta urlMeta) {
		
		// Only a CENTRAL type selects the central handler; a DIST or null type falls through to
		// the private-only handler.
		if (NodeType.CENTRAL.equals(urlMeta.getType())){
			// Central (Shared)
			return new CentralUrlOnDistHandler(urlMeta, blockHandler, sharedRdbHandler, privateRdbHandler);
		} 
		else{
			return new DistUrlOnDistHandler(urlMeta, privateRdbHandler);
		}
	}
	
	@Override
	public AdmConfigHandler getAdmConfigHandler() {
		// Each call builds a new handler over the shared block and database handlers.
		return new DistAdmConfigHandlerImpl(blockHandler,
				sharedRdbHandler, 
				privateRdbHandler);
	}

	@Override
	public UrlHandler getUrlHandler(String urlId) {
		// The lookup uses the unfiltered getUrls, so a central URL assigned to another node still
		// yields a handler.
		UrlMeta meta = getUrl(urlId);
		if (null == meta) {
			throw new IllegalArgumentException("Url " + urlId + " was not found.");
		}
		return getUrlHandler(meta);
	}

	@Override
	public List<UrlMeta> getUrls() {
		// 중앙 URL은 블록에서, 분산 URL은 개별 DB에서 읽어 합친다.
		List<UrlMeta> centralList = blockHandler.getUrlManager().load();
		// Every central URL is included here, whichever node it is assigned to.
		List<UrlMeta> distList = privateRdbHandler.getUrls();
		// The result is a new list, so the lists from the two sources are not changed by later
		// edits to it.
		List<UrlMeta> urlList = new ArrayList<>(centralList.size() + distList.size());
		urlList.addAll(centralList);
		urlList.addAll(distList);
		
		return urlList;
	}
	
	@Override
	public List<UrlMeta> getEffectiveUrls() {
		List<UrlMeta> centralList = getEffectiveCentralUrls();
		List<UrlMeta> distList = privateRdbHandler.getUrls();
		List<UrlMeta> urlList = new ArrayList<>(centralList.size() + distList.size());
		urlList.addAll(centralList);
		urlList.addAll(distList);
		
		return urlList;
	}
	
	/**
	 * Entries are removed from the list returned by load(), so that list must support
	 * Iterator.remove.
	 */
	private List<UrlMeta> getEffectiveCentralUrls() {
		List<UrlMeta> centralList = blockHandler.getUrlManager().load();
		
		for (Iterator<UrlMeta> it = centralList.iterator(); it.hasNext(); ){
			UrlMeta url = it.next();
			// A central URL with a null node id is also removed, because equals on selfNodeId
			// returns false for null.
			if (!selfNodeId.equals(url.getNodeId())){
				it.remove();
			}
		}
		return centralList;
	}

	@Override
	public UrlMeta getUrl(String urlId) {
		// Central URLs are listed before distributed ones, so when both sources hold the same id
		// the central entry is returned.
		List<UrlMeta> list = getUrls();
		for (UrlMeta urlMeta : list) {
			if (urlId.equals(urlMeta.getUrlId())) {
				return urlMeta;
			}
		}
		// A null result makes getUrlHandler(String) throw IllegalArgumentException.
		return null;
	}
	
	@Override
	public UrlMeta getEffectiveUrl(String urlId) {
		// 내 노드에 할당된 중앙 URL을 먼저 찾고, 없으면 분산 URL에서 찾는다.
		List<UrlMeta> centralList = blockHandler.getUrlManager().load();
		
		for (Iterator<UrlMeta> it = centralList.iterator(); it.hasNext(); ){
			UrlMeta url = it.next();
			// Both conditions must hold, so a central URL with this id that is assigned to another
			// node is skipped and the search moves on to the private URLs.
			if (selfNodeId.equals(url.getNodeId()) && urlId.equals(url.getUrlId())){
				return url;
			}
		}
		
		List<UrlMeta> distList = privateRdbHandler.getUrls();
		for (UrlMeta urlMeta : distList) {
			if (urlId.equals(urlMeta.getUrlId())) {
				return urlMeta;
			}
		}
		return null;
	}
	
	@Override
	public void insertUrl(UrlMeta urlMeta) {
		// A CENTRAL or null type fails this check with IllegalArgumentException before anything is
		// written.
		Preconditions.checkArgument(urlMeta.getType() == NodeType.DIST,
				"Permission denied. Central node can change urls for central node.");
		privateRdbHandler.addDistUrl(urlMeta);
	}
	
	@Override
	public void doRetain() {

	}

	@Override
	public List<OriginalJobResult> getAllOriginalJobs(ZonedDateTime fromTime, 
			ZonedDateTime toTime, ZonedDateTime startingToken, Integer size) {
		// 중앙의 리스트를 일단 가져와서 필터링 한 후,
		// 개별 DB의 리스트를 모두 읽고 조합한다.
		List<UrlMeta> centralUrls = getEffectiveCentralUrls();
		// The ids go into a hash set so that each job below is checked with a single lookup.
		HashSet<String> urlIds = new HashSet<>(centralUrls.size());
		for (UrlMeta urlMeta : centralUrls) {
			urlIds.add(urlMeta.getUrlId()); // 유일성 있도록 해시셋에 저장
		}
		
		// Read with no limit: the jobs of other nodes' URLs are filtered out before the cut to size.
		List<OriginalJobResult> centralJobs = sharedRdbHandler.listOriginalJobs(
				null, startingToken, Integer.MAX_VALUE, fromTime, toTime);

		for (Iterator<OriginalJobResult> it = centralJobs.iterator(); it.hasNext(); ){
			OriginalJobResult originalJobResult = it.next();
			// Drops central jobs whose URL is not assigned to this node.
			if (!urlIds.contains(originalJobResult.getUrlId())){
				it.remove();
			}
		}
		
		// The private jobs are already limited to size by the query, because none of them are
		// filtered out afterwards.
		List<OriginalJobResult> distJobs = privateRdbHandler.listOriginalJobs(
				null, startingToken, size, fromTime, toTime);

		List<OriginalJobResult> union = new ArrayList<>(centralJobs);
		union.addAll(distJobs);
		
		// 결과가 몇 개가 나오건 결과는 최신순으로 소팅한다.
		Collections.sort(union, new CrawlJobResultReverseComparator());
		// The merged list is sorted newest first and cut to size. A null size fails when unboxed.
		// The result is a view over union.
		return union.subList(0, Math.min(size, union.size()));
	}
	
	@Override
	public List<CurrentJobResult> getAllCurrentJobs(ZonedDateTime fromTime,
			ZonedDateTime toTime, ForgedStatus forgedStatus, ZonedDateTime startingToken, Integer size) {
		
		List<CurrentJobResult> list = new ArrayList<>();
		
		// Missing bounds are widened: a null fromTime becomes ten years ago and a null toTime ten
		// minutes from now, so the queries still get both ends.
		if (null == fromTime) {
			fromTime = ZonedDateTime.now().minusYears(10);
		}
		if (null == toTime) {
			toTime = ZonedDateTime.now().plusMinutes(10);
		}
		
		// 중앙 목록 검색
		List<UrlMeta> centralList = getEffectiveCentralUrls();
		for (UrlMeta urlMeta : centralList) {
			// Each central URL is asked for up to size jobs; with three assigned URLs and size 20,
			// up to 60 central and 20 private jobs are gathered before the sort and cut.
			list.addAll(blockHandler.getInspectionManager().listByToken( urlMeta, 
					startingToken, size, fromTime, toTime, forgedStatus));
		}
		// 분산 DB를 추가한다.
		list.addAll(privateRdbHandler.listAllPrivateCurrentJobs(startingToken, size, 
				fromTime, toTime, forgedStatus));
		
		
		Collections.sort(list, new CrawlJobResultReverseComparator());
		// Returns a subList view when there are more than size jobs, otherwise the whole list.
		if (list.size() > size) {
			return list.subList(0, size);
		}
		return list;
	}

	@Override
	public void updateUrl(UrlMeta urlMeta) {
		Preconditions.checkArgument(urlMeta.getType() == NodeType.DIST,
				"Permission denied. Central node can change urls for central node.");
		privateRdbHandler.updateDistUrl(urlMeta);
	}

	@Override
	public int getCurrentJobCount(ZonedDateTime fromHour, ZonedDateTime toHour) {
		// Counts only jobs in the private database; central jobs are not included.
		return privateRdbHandler.getCurrentJobCount(null, fromHour, toHour);
	}
	
	@Override
	public List<CurrentJobResult> getForgedJobList(ZonedDateTime from, ZonedDateTime to){
		return privateRdbHandler.listForgedJobs(from, to);
	}

	@Override
	public String getLastKeywordStamp() {
		// Keyword data is read from the block handler, and this node cannot change it.
		return blockHandler.getCurrentKeywordStamp();
	}

	@Override
	public List<KeywordInfo> getKeywordList() {
		return blockHandler.getKeywordList();
	}

	@Override
	public void changeKeyword(List<KeywordInfo> updatedList, KeywordChangeLog log) {
		// Distributed nodes may not change keywords, so this always throws.
		throw new IllegalArgumentException("Permission denied to dist node.");
	}
	
	@Override
	public List<KeywordChangeLog> getKeywordChangeLogList(String word, int offset, int size) {
		throw new IllegalArgumentException("Permission denied to dist node.");
	}

	@Override
	public MetricHandler getMetricHandler() {
		return metricHandler;
	}

	@Override
	public List<BlockchainNode> getNodeList() {
		// The local selfNode hides the field and is read again from the block handler on each
		// call.
		BlockchainNode selfNode = blockHandler.getSelfNode();
		List<BlockchainNode> allNodes = blockHandler.getNodeList(); // 전체 노드
		for (Iterator<BlockchainNode> it = allNodes.iterator(); it.hasNext(); ){
			BlockchainNode node = it.next();
			// Keeps central nodes and this node itself, and removes every other distributed node
			// from the returned list.
			if (!NodeType.CENTRAL.equals(node.getRole()) &&     // 중앙이 아니고
					!selfNode.getPubKey().equals(node.getPubKey())){ // 내 자신이 아니면 순회시 제거한다
				it.remove();
			}
		}
		return allNodes;
	}

	@Override
	public void registerNewNode(BlockchainNode newNode) {
		// Node registration is not allowed on a distributed node, and neither are update and
		// unregister below.
		throw new IllegalArgumentException("Permission denied to dist node.");
	}

	@Override
	public void updateNode(BlockchainNode node) {
		throw new IllegalArgumentException("Permission denied to dist node.");
	}

	@Override
	public void unregisterNode(String nodePubKey) {
		throw new IllegalArgumentException("Permission denied to dist node.");
	}

	@Override
	public BlockchainNode getSelfNode() {
		// Reads the self node from the block handler on each call rather than returning the cached
		// field.
		return blockHandler.getSelfNode();
	}

}
