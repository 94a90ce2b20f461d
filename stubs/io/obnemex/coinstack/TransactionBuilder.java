/*
 * Stand-in for the client SDK's transaction builder (no registry serves the SDK). Outputs come in
 * the order added, then the OP_RETURN output of setData, then the change back to the signer.
 * bitcoinj-core builds, signs and serializes the transaction.
 */
package io.obnemex.coinstack;

import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.exception.MalformedInputException;
import io.obnemex.coinstack.model.Output;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Utils;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptOpCodes;

public class TransactionBuilder {
	private static final long DUST_LIMIT = 546;
	private static final int MAX_PLAIN_PAYLOAD = 80;
	/** ScriptBuilder.data() refuses a push of this many bytes or more. */
	private static final int DATA_PUSH_LIMIT = 0x10000;

	private final List<String> toAddresses = new ArrayList<>();
	private final List<Long> amounts = new ArrayList<>();
	private long fee;
	private int utxoThreshold = Integer.MAX_VALUE;
	private boolean shuffle = true;
	private boolean dustyOutputAllowed;
	private boolean largePayloadAllowed;
	private byte[] data;
	private Output[] unspents;

	public void addOutput(String address, long satoshi) {
		toAddresses.add(address);
		amounts.add(satoshi);
	}

	public void setFee(long fee) {
		this.fee = fee;
	}

	/**
	 * The most unspent outputs that the transaction may spend.
	 */
	public void setUtxoThreshold(int utxoThreshold) {
		this.utxoThreshold = utxoThreshold;
	}

	public void shuffleOutputs(boolean shuffle) {
		this.shuffle = shuffle;
	}

	/**
	 * Outputs below 546 satoshi are refused unless allowed.
	 */
	public void allowDustyOutput(boolean allow) {
		this.dustyOutputAllowed = allow;
	}

	/**
	 * Payloads over 80 bytes are refused unless allowed.
	 */
	public void allowLargePayload(boolean allow) {
		this.largePayloadAllowed = allow;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Spends exactly these outputs; otherwise the signer's unspent outputs are taken from the node
	 * until the outputs and the fee are covered.
	 */
	public void setUnspents(Output[] unspents) {
		this.unspents = unspents;
	}

	public String buildTransaction(CoinStackClient client, String privateKeyWIF) throws IOException, CoinStackException {
		NetworkParameters params = MainNetParams.get();
		org.bitcoinj.core.ECKey key = ECKey.signingKey(privateKeyWIF);
		LegacyAddress signer = LegacyAddress.fromKey(params, key);
		Transaction tx = new Transaction(params);

		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < toAddresses.size(); i++) {
			order.add(i);
		}
		if (shuffle) {
			Collections.shuffle(order);
		}
		long toSpend = fee;
		for (int i : order) {
			long amount = amounts.get(i);
			if (!dustyOutputAllowed && amount < DUST_LIMIT) {
				throw new MalformedInputException("Dusty output: " + amount + " satoshi");
			}
			try {
				tx.addOutput(Coin.valueOf(amount), LegacyAddress.fromBase58(params, toAddresses.get(i)));
			} catch (AddressFormatException e) {
				throw new MalformedInputException("Malformed address: " + toAddresses.get(i));
			}
			toSpend += amount;
		}
		if (null != data) {
			if (!largePayloadAllowed && data.length > MAX_PLAIN_PAYLOAD) {
				throw new MalformedInputException("Payload of " + data.length + " bytes is too large");
			}
			if (data.length < DATA_PUSH_LIMIT) {
				tx.addOutput(Coin.ZERO, new ScriptBuilder().op(ScriptOpCodes.OP_RETURN).data(data).build());
			} else {
				// data() refuses such a push: OP_RETURN, OP_PUSHDATA4, the length and the data, written directly
				byte[] program = new byte[6 + data.length];
				program[0] = (byte) ScriptOpCodes.OP_RETURN;
				program[1] = (byte) ScriptOpCodes.OP_PUSHDATA4;
				Utils.uint32ToByteArrayLE(data.length, program, 2);
				System.arraycopy(data, 0, program, 6, data.length);
				tx.addOutput(Coin.ZERO, new Script(program));
			}
		}

		List<Output> candidates = Arrays.asList(null != unspents ? unspents : client.getUnspentOutputs(signer.toBase58()));
		List<Script> spentScripts = new ArrayList<>();
		long inputSum = 0;
		for (Output utxo : candidates) {
			if ((null == unspents && inputSum >= toSpend) || spentScripts.size() >= utxoThreshold) {
				break;
			}
			Script script = ScriptBuilder.createOutputScript(LegacyAddress.fromBase58(params, utxo.getAddress()));
			tx.addInput(Sha256Hash.wrap(utxo.getTransactionId()), utxo.getIndex(), script);
			spentScripts.add(script);
			inputSum += utxo.getValue();
		}
		if (inputSum < toSpend) {
			throw new CoinStackException("Insufficient fund: " + inputSum + " satoshi to spend " + toSpend);
		}
		if (inputSum > toSpend) {
			tx.addOutput(Coin.valueOf(inputSum - toSpend), signer);
		}

		for (int i = 0; i < spentScripts.size(); i++) {
			tx.getInput(i).setScriptSig(ScriptBuilder.createInputScript(
					tx.calculateSignature(i, key, spentScripts.get(i), Transaction.SigHash.ALL, false), key));
		}
		return Utils.HEX.encode(tx.bitcoinSerialize());
	}
}
