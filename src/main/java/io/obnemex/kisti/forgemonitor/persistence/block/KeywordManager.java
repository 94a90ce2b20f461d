/*
 * Keeps the keyword list on the blockchain as whole-list snapshots. update serializes the full
 * list into a new transaction sent to the keyword address. load reads output 1 of one transaction
 * from that address's history back into objects. txHistory pages the transaction ids that a caller
 * can later pass to load as refTxHash.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import com.fasterxml.jackson.core.type.TypeReference;

import io.obnemex.coinstack.TransactionUtil;
import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.Output;
import io.obnemex.coinstack.model.Transaction;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordInfo;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeywordManager extends DataManager<KeywordInfo>{

	private Logger log = LoggerFactory.getLogger(KeywordManager.class);
	
	public KeywordManager(BlockchainNode node, BlockchainClient client) {
		super(node, client);
	}

	/**
	 * The anonymous TypeReference subclass keeps the generic element type at runtime, which
	 * ArrayList.class alone would lose, so decoding yields KeywordInfo elements.
	 */
	final TypeReference<ArrayList<KeywordInfo>> keywordListType = new TypeReference<ArrayList<KeywordInfo>>() {};


	public List<String> txHistory(int offset, int size){
		try {
			return client.getHistory(BlockchainConstants.KEYWORDLIST_ADDRESS, offset, size);
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);
		}
	}
	
	/**
	 * The ref hash is honored only if it appears in the first DEFAULT_TXFETCH_SIZE ids: history
	 * [A, B, C] with ref B reads B, while ref Z or null reads A. An empty history returns an empty
	 * list without fetching any transaction.
	 */
	public List<KeywordInfo> load(String refTxHash) {
		try {
			List<String> txIdList = client.getHistory(BlockchainConstants.KEYWORDLIST_ADDRESS, 0, DEFAULT_TXFETCH_SIZE);
			if(txIdList.size()==0){
				return new ArrayList<>();
			}
			
			// Use the referenced transaction if it is among the recent ones, otherwise the latest
			String txId = txIdList.get(0);
			if(null != refTxHash){
				for(String hash : txIdList){
					if(refTxHash.equals(hash)){
						txId = refTxHash;
						break;
					}
				}
			}
			
			Transaction tx = client.getTransaction(txId);
			Output[] outputArray = tx.getOutputs();
			// Output 0 is skipped because the serialized list is expected in output 1, so fewer
			// than two outputs means there is no data.
			if(outputArray.length<2) throw new IllegalStateException("Invalid blockchain data format. no data was found");
			byte[] binData = outputArray[1].getData();
			try {
				return byteToObject(binData, keywordListType);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("Invalid data in url list. wrong data format");
			}
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);
		}
	}
	
	/**
	 * No previous list is loaded, so newList replaces the stored one entirely. The returned hash
	 * is computed from the signed transaction and can be passed to load.
	 */
	public String update(List<KeywordInfo> newList) {
		try {
			log.trace("Creating trasction... list size {} ", newList.size());			
			String signedTx = client.createTx(BlockchainConstants.KEYWORDLIST_ADDRESS, objectToByte(newList));

			log.trace("Requesting trasction to server... ");			
			client.sendTransaction(signedTx);
			log.trace("Request sent to ... ");			
			return TransactionUtil.getTransactionHash(signedTx);			
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);		
		}

	}
	
}
