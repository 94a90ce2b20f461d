/*
 * Manages URL metadata kept on the blockchain as whole-list snapshots at the URL-list address.
 * add, addAll, update and remove each load a base snapshot chosen by refTxHash and check or edit
 * entries by URL id. They then send the entire resulting list as a new signed transaction and
 * return its hash, which the caller can pass as the next refTxHash. getRawTransactionStr builds
 * the same transaction as addAll but returns it unsent.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import com.fasterxml.jackson.core.type.TypeReference;

import io.obnemex.coinstack.TransactionUtil;
import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.Output;
import io.obnemex.coinstack.model.Transaction;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class URLManager extends DataManager<UrlMeta>{

	public URLManager(BlockchainNode node, BlockchainClient client) {
		super(node, client);
	}

	/**
	 * Keeps the generic element type at runtime so decoding yields UrlMeta elements.
	 */
	final TypeReference<ArrayList<UrlMeta>> urlListType = new TypeReference<ArrayList<UrlMeta>>() {};


	/**
	 * A null refTxHash makes the overload read the first transaction in the history.
	 */
	public List<UrlMeta> load() {
		return load(null);
	}
	
	/**
	 * A ref outside the first DEFAULT_TXFETCH_SIZE ids falls back to the first id: history [T1,
	 * T2] with ref T9 reads T1. An edit may therefore be based on a different snapshot than the
	 * one the caller passed.
	 */
	public List<UrlMeta> load(String refTxHash) {
		try {
			List<String> txIdList = client.getHistory(BlockchainConstants.URLLIST_ADDRESS, 0, DEFAULT_TXFETCH_SIZE);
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
			// The serialized list is expected in output 1, so fewer than two outputs is treated as
			// missing data.
			if(outputArray.length<2) throw new IllegalStateException("Invalid blockchain data format. no data was found");
			byte[] binData = outputArray[1].getData();
			try {
				return byteToObject(binData, urlListType);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("Invalid data in url list. wrong data format");
			}
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);		
		}

	}

	public synchronized  String add(UrlMeta url, String refTxHash) {
		// Copied into an ArrayList so it can be appended to whatever list type decoding returned.
		ArrayList<UrlMeta> prevList = new ArrayList<>(load(refTxHash));
		String id = url.getUrlId();
		for(UrlMeta urlMeta : prevList){
			if(id.equals(urlMeta.getUrlId())){
				throw new IllegalArgumentException("Url "+id+" already exists");
			}
		}
		prevList.add(url);
		try {
			String signedTx = client.createTx(BlockchainConstants.URLLIST_ADDRESS, objectToByte(prevList));
			client.sendTransaction(signedTx);
			return TransactionUtil.getTransactionHash(signedTx);			
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);		
		}
	}
	
	public synchronized  String addAll(List<UrlMeta> urls, String refTxHash) {
		ArrayList<UrlMeta> prevList = new ArrayList<>(load(refTxHash));
		// Each new id is checked only against the loaded list, not against the other entries in
		// urls, so two new entries sharing an id are both stored. An empty urls still sends a
		// transaction with the unchanged list.
		for(UrlMeta toAdd : urls){
			String id = toAdd.getUrlId();
			for(UrlMeta urlMeta : prevList){
				if(id.equals(urlMeta.getUrlId())){
					throw new IllegalArgumentException("Url "+id+" already exists");
				}
			}
			
		}
		prevList.addAll(urls);
		try {
			String signedTx = client.createTx(BlockchainConstants.URLLIST_ADDRESS, objectToByte(prevList));
			client.sendTransaction(signedTx);
			return TransactionUtil.getTransactionHash(signedTx);			
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);		
		}
	}
	
	
	/**
	 * Runs the same checks and merge as addAll, but returns the signed transaction string without
	 * sending it. Nothing changes on chain until the caller submits it.
	 */
	public synchronized  String getRawTransactionStr(List<UrlMeta> urls, String refTxHash) {
		ArrayList<UrlMeta> prevList = new ArrayList<>(load(refTxHash));
		for(UrlMeta toAdd : urls){
			String id = toAdd.getUrlId();
			for(UrlMeta urlMeta : prevList){
				if(id.equals(urlMeta.getUrlId())){
					throw new IllegalArgumentException("Url "+id+" already exists");
				}
			}
			
		}
		prevList.addAll(urls);
		try {
			return client.createTx(BlockchainConstants.URLLIST_ADDRESS, objectToByte(prevList));
		} catch(IOException ie) {
			throw new RuntimeException(ie);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);		
		}
	}	

	public synchronized String update(UrlMeta urlMeta, String refTxHash) {
		String urlId = urlMeta.getUrlId();
		ArrayList<UrlMeta> prevList = new ArrayList<>(load(refTxHash));
		boolean found = false;
		for(int i = 0 ; i < prevList.size() ; i++){
			UrlMeta oldMeta = prevList.get(i);
			if(urlId.equals(oldMeta.getUrlId())){
				// Replaces the entry in place, keeping its position; only the first entry with
				// that id is replaced.
				prevList.set(i, urlMeta);
				found = true;
				break;
			}
		}
		if(found){
			
			try {
				String signedTx = client.createTx(BlockchainConstants.URLLIST_ADDRESS, objectToByte(prevList));
				client.sendTransaction(signedTx);
				return TransactionUtil.getTransactionHash(signedTx);			
			} catch(IOException|CoinStackException ie) {
				throw new RuntimeException(ie);
			} 
		}
		throw new IllegalArgumentException("Url "+urlId+" was not found.");
	}

	public synchronized String remove(String urlId, String refTxHash) {
		ArrayList<UrlMeta> prevList = new ArrayList<>(load(refTxHash));
		boolean found = false;
		// The iterator's own remove lets the list shrink during traversal without a
		// ConcurrentModificationException.
		for(Iterator<UrlMeta> it=prevList.iterator();it.hasNext();){
			UrlMeta urlMeta = it.next();
			if(urlId.equals(urlMeta.getUrlId())){
				it.remove();
				found = true;
				break;
			}
		}
		if(found){
			try {
				String signedTx = client.createTx(BlockchainConstants.URLLIST_ADDRESS, objectToByte(prevList));
				client.sendTransaction(signedTx);
				return TransactionUtil.getTransactionHash(signedTx);			
			} catch(IOException ie) {
				throw new RuntimeException(ie);
			} catch (CoinStackException e) {
				throw new RuntimeException(e.getDetailedMessage(), e);		
			}
		}
		// Reached only when no entry matched, and no transaction is sent.
		throw new IllegalArgumentException("Url "+urlId+" was not found.");
	}

	
	
}
