/*
 * Declares the blockchain-side operations: getters for the admin-config, URL, collection and
 * inspection managers, writing and reading original and current job metadata for a UrlMeta, the
 * keyword list and its stamp, node list maintenance, and two wallet chores. Single-job reads take
 * a txHash string, and both job-metadata inserts return a String.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import io.obnemex.kisti.forgemonitor.common.vo.KeywordInfo;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.util.List;

public interface BlockChainHandler {
	public AdmConfigManager getAdmConfigManager();
	public URLManager getUrlManager();
	public CollectionManager getCollectionManager();
	public InspectionManager getInspectionManager();
	public String insertOriginalJobMeta(UrlMeta urlMeta, OriginalJobResult originalJobMeta);
	public String insertCurrentJobMeta(UrlMeta urlMeta, CurrentJobResult currentJobMeta);
	public OriginalJobResult getRecentOriginalJobMeta(UrlMeta urlMeta);
	public OriginalJobResult getOriginalJobMeta(UrlMeta urlMeta, String txHash);
	public CurrentJobResult getCurrentJobMeta(UrlMeta urlMeta, String txHash);
	public String getCurrentKeywordStamp();
	public List<KeywordInfo> getKeywordList();
	public void updateKeywords(List<KeywordInfo> keywordList);
	public List<BlockchainNode> getNodeList();
	public void addNode(BlockchainNode newNode);
	public void updateNode(BlockchainNode node);
	public void deleteNode(String nodePubKey);
	public void giveCoinsToDist();
	public void compactMiningNodeWallet();
}
