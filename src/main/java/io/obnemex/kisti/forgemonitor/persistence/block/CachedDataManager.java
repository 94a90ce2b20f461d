/*
 * Keeps one versioned value per wallet address on the blockchain. put wraps the value in a
 * BlockDataContainer with the next sequence number and the current time, then sends it as
 * transaction data to the wallet. load reads the first transactions of the wallet's history and
 * returns the greatest container among them. The last winner's tx hash, container and block hash
 * are cached across calls, and put and findRecent synchronize on the instance.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import com.fasterxml.jackson.core.type.TypeReference;

import io.obnemex.coinstack.TransactionUtil;
import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.Transaction;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlockDataContainer;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public abstract class CachedDataManager<T> extends DataManager<T> {
	/**
	 * The cache is reused only when the cached transaction is first in the history and has a block
	 * hash, meaning it was seen confirmed.
	 */
	private String recentTxHash = null;
	private String blockHash = null;
	private BlockDataContainer<T> recentDataContainer = null;
	protected final String walletAddress;
	protected final TypeReference<BlockDataContainer<T>> typeRef;

	public CachedDataManager(BlockchainNode selfNode, BlockchainClient client, String walletAddress,
			TypeReference<BlockDataContainer<T>> typeRef) {
		super(selfNode, client);
		this.walletAddress = walletAddress;
		this.typeRef = typeRef;
	}

	public T load() {
		try {
			// Library failures become unchecked RuntimeExceptions, keeping the detailed CoinStack
			// message.
			List<String> txIdList = client.getHistory(walletAddress, 0, DEFAULT_TXFETCH_SIZE);
			return findRecent(txIdList);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);
		}
	}

	public synchronized String put(T data) {
		BlockDataContainer<T> container = new BlockDataContainer<>();
		if (null != this.recentDataContainer) {
			// The sequence comes from the container cached by the last findRecent; put itself does
			// not update that cache, so its numbering follows the last load.
			container.setSeq(recentDataContainer.getSeq() + 1);
		} else {
			container.setSeq(1L);
		}
		container.setTime(ZonedDateTime.now());
		container.setValueObject(data);

		try {
			String signedTx = client.createTx(walletAddress, objectToByte(container));
			client.sendTransaction(signedTx);
			return TransactionUtil.getTransactionHash(signedTx);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (CoinStackException e) {
			throw new RuntimeException(e.getDetailedMessage(), e);
		}
	}

	protected synchronized T findRecent(List<String> txList) throws IOException, CoinStackException {
		if (txList.isEmpty())		return null;

		if (txList.get(0).equals(recentTxHash) && blockHash != null) {
			// Already loaded 
			return recentDataContainer.getValueObject();
		}

		// Every unconfirmed transaction before the break is kept, plus at most one confirmed one:
		// for [u1, u2, c1, c2] the candidates are u1, u2 and c1, and the loop stops at c2.
		final int MIN_CONFIRMED_TXCOUNT = 1;
		int addedConfirmedTx = 0;

		List<Transaction> txCandidates = new ArrayList<>();
		for (String txHash : txList) {
			Transaction tx = client.getTransaction(txHash);

			if (tx.getBlockIds().length == 0) {
				// Not yet confirmed
			} else if (addedConfirmedTx >= MIN_CONFIRMED_TXCOUNT) {
				break;
			} else {
				addedConfirmedTx++;
			}
			txCandidates.add(tx);
		}

		if (txCandidates.isEmpty())		return null;

		Transaction currentRecentTx = null;
		BlockDataContainer<T> currentRecent = null;

		for (Transaction transaction : txCandidates) {
			try {
				// The payload is read from output index 1; a later candidate replaces the winner
				// only when it compares strictly greater, so ties keep the earlier one.
				BlockDataContainer<T> container = byteToObject(transaction.getOutputs()[1].getData(), typeRef);

				if (null == currentRecentTx) {
					currentRecentTx = transaction;
					currentRecent = container;
				} else if (container.compareTo(currentRecent) > 0) {
					currentRecentTx = transaction;
					currentRecent = container;
				}
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		// When the winner is already cached, only its block hash is filled in once it is
		// confirmed; otherwise all three fields are replaced, and the block hash stays null while
		// the winner is unconfirmed.
		if (currentRecentTx.getId().equals(recentTxHash)) {
			if (currentRecentTx.getBlockIds().length > 0) {
				this.blockHash = currentRecentTx.getBlockIds()[0];
			}
		} else {
			this.recentTxHash = currentRecentTx.getId();
			this.recentDataContainer = currentRecent;
			this.blockHash = null;
			if (currentRecentTx.getBlockIds().length > 0) {
				this.blockHash = currentRecentTx.getBlockIds()[0];
			}
		}
		return recentDataContainer.getValueObject();
	}

}
