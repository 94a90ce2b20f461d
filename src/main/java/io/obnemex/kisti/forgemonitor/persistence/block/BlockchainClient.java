/*
 * Wraps a CoinStack client bound to one endpoint and one private key. createTx turns a byte
 * payload into a signed transaction that carries a small fixed transfer to the given address, and
 * sendTransaction broadcasts it. CachedDataManager writes this way and reads back through
 * getHistory and getTransaction. compactUTXOs merges many small unspent outputs of a wallet into
 * one output back to the same wallet, batch by batch. checkAndFillCoin sends coins to a wallet
 * only once its balance is at or below a threshold.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import io.obnemex.coinstack.CoinStackClient;
import io.obnemex.coinstack.TransactionBuilder;
import io.obnemex.coinstack.TransactionUtil;
import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.CredentialsProvider;
import io.obnemex.coinstack.model.Output;
import io.obnemex.coinstack.model.Transaction;
import io.obnemex.kisti.forgemonitor.common.misc.HashUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockchainClient {
	/**
	 * Satoshi per coin; compactUTXOs uses it as the fixed fee of each merge transaction.
	 */
	public static final long ONE_BITCOIN = 100_000_000;
	public final static int FLAG_CONFIRMED = 1;
	public final static int FLAG_NOTCONFIRMED = 0;
	public final static int FLAG_ALL = -1;

	/**
	 * Decimal coin strings, passed through convertToSatoshi before use.
	 */
	private final static String MIN_TRANSFER_FEE = "0.0001";
	private static final String MIN_TRANSFER_COIN = "0.000006";
	private static final int DEFAULT_UTXOTHRESHOLD = 200;

	private Logger log = LoggerFactory.getLogger(BlockchainClient.class);

	private CoinStackClient internalClient;

	private String privateKey;
	private String endpointUrl;

	public BlockchainClient(String privateKey, String endpointUrl) {
		this.privateKey = privateKey;
		this.endpointUrl = endpointUrl;
		this.internalClient = new CoinStackClient(new CredentialsProvider() {
			@Override
			public String getAccessKey() {
				return "1";
			}

			@Override
			public String getSecretKey() {
				return "1";
			}
		}, new DefaultEndpoint(endpointUrl));
	}

	public void sendTransaction(String rawTx) throws IOException, CoinStackException {
		internalClient.sendTransaction(rawTx);
	}

	public Output[] getUnspentOutputs(String walletAddress) throws IOException, CoinStackException {
		return internalClient.getUnspentOutputs(walletAddress);
	}

	public Transaction getTransaction(String txId) throws IOException, CoinStackException {
		return internalClient.getTransaction(txId);
	}

	/**
	 * Wraps the id array in a fixed-size list and requests FLAG_ALL rather than a confirmation
	 * filter; CachedDataManager checks the first id of this list against its cache.
	 */
	public List<String> getHistory(String walletAddress, int offset, int limit) throws IOException, CoinStackException {
		return Arrays.asList(internalClient.getTransactions(walletAddress, offset, limit, FLAG_ALL));
	}

	public String createTx(String receiverPublicKeyAddress, byte[] data) throws IOException, CoinStackException {
		long amount = io.obnemex.coinstack.Math.convertToSatoshi(MIN_TRANSFER_COIN);
		// The fee grows with the payload, one unit per byte plus a sixteenth: 3200 bytes give 3200
		// + 200 = 3400, and the minimum fee applies whenever it is larger.
		long fee = Math.max(io.obnemex.coinstack.Math.convertToSatoshi(MIN_TRANSFER_FEE), data.length + (data.length >> 4));

		TransactionBuilder builder = new TransactionBuilder();
		builder.addOutput(receiverPublicKeyAddress, amount);
		builder.setFee(fee);
		builder.setUtxoThreshold(DEFAULT_UTXOTHRESHOLD);
		// Outputs keep their order; CachedDataManager.findRecent reads the payload from output
		// index 1 of transactions at its wallet.
		builder.shuffleOutputs(false);
		builder.allowDustyOutput(true);
		builder.allowLargePayload(true);
		builder.setData(data);

		String rawSignedTx = internalClient.createSignedTransaction(builder, privateKey);
		// The trace output adds the double SHA-256 of the raw bytes in little-endian hex, the form
		// of a Bitcoin-style transaction id.
		if (log.isTraceEnabled()) {
			log.trace("Signed rawTx:\n" + rawSignedTx);
			log.trace("DHash of rawTx:\n"
					+ HashUtil.littleEndianHashToHex(
							HashUtil.getSha256Hash(
									HashUtil.getSha256Hash(
											HashUtil.hexToBytes(rawSignedTx)))));
		}
		return rawSignedTx;
	}

	// Merges small unspent outputs of the wallet into single outputs, skipping outputs above 1000 coins
	public void compactUTXOs(String receiverPublicKeyAddress, String fromAddress, long untouchedOutputThreshold)
			throws IOException, CoinStackException {
		// Each batch needs 101 to 205 small outputs and a total above the one-coin fee.
		final Output[] EMPTY_ARRAY = {};
		final long skipThreshold = 100_000_000_000L;

		final long fee = ONE_BITCOIN;
		final int maxUtxosInSingleTx = 205;
		final int minUtxosInSingleTx = 100;

		long balance = internalClient.getBalance(fromAddress);
		log.info("Current balance: " + balance);
		long totalCompactedSatoshi = 0;
		int totalCompactedUTXOs = 0;

		Output[] utxos = internalClient.getUnspentOutputs(fromAddress);

		// This test counts all outputs, large ones included, while the check after collection
		// counts only the small ones taken.
		while (utxos.length > minUtxosInSingleTx) {
			long toCompactAmount = 0;
			List<Output> toCompactUTXOs = new ArrayList<>(maxUtxosInSingleTx);

			for (Output utxo : utxos) {
				long val = utxo.getValue();

				if (val > skipThreshold) {
					log.trace("{} is big enough to compact utxo: {}, and skip it", val, utxo.getTransactionId());
					continue;
				}

				toCompactUTXOs.add(utxo);
				toCompactAmount += val;

				log.trace("{} is compacted utXo {} ( {}) and to send is {}",
						val, utxo.getTransactionId(), val, toCompactAmount);

				if (maxUtxosInSingleTx <= toCompactUTXOs.size()) {
					break;
				}
			}

			if (toCompactUTXOs.size() <= minUtxosInSingleTx) {
				log.info("Not enough small utxo is exists. At least {}, but currently {}. finishing works.",
						minUtxosInSingleTx, toCompactUTXOs.size());
				break;
			} else if (toCompactAmount <= fee) {
				log.info("{} sathosi with {} utXos can't pay the fee of {}. finishing works.",
						toCompactAmount, toCompactUTXOs.size(), fee);
				break;
			} else {
				log.info("{} sathosi with {} utXos will be compacted.", toCompactAmount, toCompactUTXOs.size());
			}

			TransactionBuilder txBuilder = new TransactionBuilder();
			// The whole batch minus the fee goes back to fromAddress as one output: 150 outputs
			// totalling 3 coins yield one output of 2 coins.
			txBuilder.addOutput(fromAddress, toCompactAmount - fee);
			txBuilder.setUnspents(toCompactUTXOs.toArray(EMPTY_ARRAY));
			txBuilder.setFee(fee);

			String rawTx = txBuilder.buildTransaction(internalClient, privateKey);

			// A rejected send is logged and ends the run with its exception. The totals count
			// only sent batches.
			try {
				log.info("TxId for compact: " + TransactionUtil.getTransactionHash(rawTx));
				internalClient.sendTransaction(rawTx);
				totalCompactedSatoshi += toCompactAmount;
				totalCompactedUTXOs  += toCompactUTXOs.size();
			} catch (CoinStackException e) {
				log.error("Error: " + e.getDetailedMessage());
				throw e;
			}

			// Waits 5 seconds before fetching outputs again; an interrupt is only logged and the
			// loop goes on.
			try {
				Thread.sleep(5 * 1000L);
			} catch (InterruptedException e) {
				log.debug("Sleep interrunpted", e);
			}

			// The loop ends once 100 or fewer outputs remain in total, or when one of the checks
			// above breaks out.
			utxos = internalClient.getUnspentOutputs(fromAddress);
		}

		log.info("Finished! {} satoshi in {} utxos is compacted, and currently {} utxos exists.",
				totalCompactedSatoshi, totalCompactedUTXOs, utxos.length);
	}

	public String checkAndFillCoin(String receiverPublicKeyAddress, String fromAddress, long amount,
			long thresholdBalance) throws IOException, CoinStackException {
		TransactionBuilder txBuilder = new TransactionBuilder();
		long balance = internalClient.getBalance(fromAddress);

		// Returns null without sending when the balance is above thresholdBalance, so a fill
		// happens only at or below it.
		if (balance > thresholdBalance) {
			log.debug("No need to fill coin to {} (current balance is {})", fromAddress, balance);
			return null;
		}

		// The fee is 1/65536 of the amount, so 6,553,600 gives 100, and the minimum fee applies
		// whenever it is larger.
		long fee = Math.max(io.obnemex.coinstack.Math.convertToSatoshi(MIN_TRANSFER_FEE), amount >> 16);

		txBuilder.addOutput(fromAddress, amount);
		txBuilder.setFee(fee);

		String rawTx = txBuilder.buildTransaction(internalClient, receiverPublicKeyAddress);

		internalClient.sendTransaction(rawTx);
		return rawTx;
	}

}
