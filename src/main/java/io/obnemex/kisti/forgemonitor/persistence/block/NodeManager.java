/*
 * Maintains the registry of blockchain nodes, kept as a full serialized list in the first
 * transaction of the node-list address's history. registerNode, updateNode and deleteNode each
 * load that list, change one entry matched by public key, and send the whole modified list as a
 * new transaction, so every write is a full rewrite. These three methods are synchronized on this
 * instance, so calls through one manager run one load-modify-send cycle at a time.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import com.fasterxml.jackson.core.type.TypeReference;

import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.Output;
import io.obnemex.coinstack.model.Transaction;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NodeManager extends DataManager<BlockchainNode>{

	private List<String> centralNodePubKeys;
	private List<String > participantPubKeys;
	private String selfNodePubKey;
	
	public NodeManager(String selfNodePubKey, BlockchainNode node, BlockchainClient client) {
		super(node, client);
		this.selfNodePubKey = selfNodePubKey;

	}

	/**
	 * Carries the generic element type at runtime so decoding yields BlockchainNode elements.
	 */
	final TypeReference<ArrayList<BlockchainNode>> nodeListType = new TypeReference<ArrayList<BlockchainNode>>() {};

	/**
	 * Requests only the first history entry (offset 0, size 1), so unlike the other managers there
	 * is no way to read an earlier snapshot. An empty history gives an empty list.
	 */
	public List<BlockchainNode> load() {
		try {
			List<String> txIdList = client.getHistory(BlockchainConstants.NODELIST_ADDRESS, 0, 1);
			if(txIdList.size()==0){
				return new ArrayList<>();
			}
			String txId = txIdList.get(0);
			Transaction tx = client.getTransaction(txId);
			Output[] outputArray = tx.getOutputs();
			if(outputArray.length<2) throw new IllegalStateException("Invalid blockchain data format. no data was found");
			byte[] binData = outputArray[1].getData();
			try {
				return byteToObject(binData, nodeListType);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("Invalid data in url list. wrong data format");
			}
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);		
		}

	}

	private Object lock = new Object();
	public synchronized void registerNode(BlockchainNode toAddNode) {
		// The loaded list is copied into an ArrayList so it can be changed whatever list type
		// decoding returned.
		ArrayList<BlockchainNode> prevList = new ArrayList<>(load());
		// toAddNode must carry a non-null public key, because equals is called on it. A duplicate
		// key fails before any transaction is built.
		String pubKey = toAddNode.getPubKey();
		for(BlockchainNode blockchainNode : prevList){
			if(pubKey.equals(blockchainNode.getPubKey())){
				throw new IllegalArgumentException("Node "+pubKey+" already exists");
			}
		}
		prevList.add(toAddNode);
		try {
			String signedTx = client.createTx(BlockchainConstants.NODELIST_ADDRESS, objectToByte(prevList));
			client.sendTransaction(signedTx);
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);		
		}
	}

	public synchronized void updateNode(BlockchainNode toUpdateNode) {
		ArrayList<BlockchainNode> prevList = new ArrayList<>(load());
		boolean found = false;
		String pubKey = toUpdateNode.getPubKey();
		for(int i = 0 ; i < prevList.size() ; i++){
			BlockchainNode blockchainNode = prevList.get(i);
			if(pubKey.equals(blockchainNode.getPubKey())){
				// Replaces the entry in place, so the node keeps its position in the stored list.
				prevList.set(i, toUpdateNode);
				found = true;
				break;
			}
		}
		// A missing key throws without sending anything, leaving the stored list unchanged.
		if(!found) throw new IllegalArgumentException("Node "+pubKey+" does not exist");
		try {
			String signedTx = client.createTx(BlockchainConstants.NODELIST_ADDRESS, objectToByte(prevList));
			client.sendTransaction(signedTx);
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);		
		}
	}

	public synchronized void deleteNode(String nodePubKey) {
		ArrayList<BlockchainNode> prevList = new ArrayList<>(load());
		boolean found = false;
		for(int i = 0 ; i < prevList.size() ; i++){
			BlockchainNode blockchainNode = prevList.get(i);
			// Only the first match is removed, and the loop breaks right after remove(i), so the
			// shifted indices are never revisited.
			if(nodePubKey.equals(blockchainNode.getPubKey())){
				prevList.remove(i);
				found = true;
				break;
			}
		}
		if(!found) throw new IllegalArgumentException("Node "+nodePubKey+" does not exist");
		try {
			String signedTx = client.createTx(BlockchainConstants.NODELIST_ADDRESS, objectToByte(prevList));
			client.sendTransaction(signedTx);
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);		
		}
	}
}
