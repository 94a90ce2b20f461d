/*
 * Stand-in for the blockchain node that the client SDK talks to (no such node can be had here).
 * It keeps its chain in memory, on 127.0.0.1:PORT, and answers the calls of the CoinStackClient
 * stand-in: it validates spends and signatures with bitcoinj-core, puts each accepted transaction
 * into a block of its own, and reports histories, unspent outputs and balances per address.
 *
 * Start: java -cp "target/classes:target/lib/*" io.obnemex.coinstack.standin.StandInNode PORT ADDRESS...
 * Each ADDRESS gets one genesis output of 100 coins; list an address several times for several.
 */
package io.obnemex.coinstack.standin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.Input;
import io.obnemex.coinstack.model.Output;
import io.obnemex.coinstack.model.Transaction;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;

public class StandInNode {
	private static final String NOT_FOUND = "Requested resource not found";

	private final NetworkParameters params = MainNetParams.get();
	private final ObjectMapper om = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	private final HttpServer server;

	private final Map<String, Transaction> transactions = new HashMap<>();
	/** Transaction ids per address, oldest first. */
	private final Map<String, List<String>> histories = new HashMap<>();
	/** Unspent outputs by "txid:index". */
	private final Map<String, Output> unspents = new LinkedHashMap<>();
	private String lastBlockId = Sha256Hash.ZERO_HASH.toString();

	public StandInNode(int port, List<String> genesisAddresses) throws IOException {
		org.bitcoinj.core.Transaction genesis = new org.bitcoinj.core.Transaction(params);
		genesis.addInput(new TransactionInput(params, genesis, "genesis".getBytes(StandardCharsets.US_ASCII)));
		for (String address : genesisAddresses) {
			genesis.addOutput(Coin.COIN.multiply(100), LegacyAddress.fromBase58(params, address));
		}
		store(genesis, new Input[0]);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("Usage StandInNode <port> [address...]");
			System.exit(1);
		}
		new StandInNode(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length)).start();
		System.out.println("Stand-in node listening on 127.0.0.1:" + args[0]);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		Map<String, String> query = new HashMap<>();
		if (null != exchange.getRequestURI().getQuery()) {
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		Object reply;
		int status = 200;
		try {
			if ("POST".equals(exchange.getRequestMethod()) && path.length == 1 && "transactions".equals(path[0])) {
				reply = ImmutableMap.of("id", accept(new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8).trim()));
			} else if (path.length == 2 && "transactions".equals(path[0])) {
				reply = transactions.get(path[1]);
				if (null == reply) {
					throw new CoinStackException(NOT_FOUND + ": transaction " + path[1]);
				}
			} else if (path.length == 3 && "addresses".equals(path[0])) {
				reply = addressInfo(path[1], path[2], query);
			} else {
				throw new CoinStackException(NOT_FOUND + ": " + exchange.getRequestURI());
			}
		} catch (CoinStackException e) {
			status = e.getMessage().startsWith(NOT_FOUND) ? 404 : 400;
			reply = ImmutableMap.of("message", e.getMessage());
		}
		byte[] body = om.writeValueAsBytes(reply);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Object addressInfo(String address, String what, Map<String, String> query) throws CoinStackException {
		List<String> history = histories.containsKey(address) ? histories.get(address) : new ArrayList<String>();
		List<Output> outputs = new ArrayList<>();
		long balance = 0;
		for (Output output : unspents.values()) {
			if (address.equals(output.getAddress())) {
				outputs.add(output);
				balance += output.getValue();
			}
		}
		switch (what) {
		case "history":
			int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
			int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(history.size())));
			List<String> newestFirst = new ArrayList<>();
			for (int i = history.size() - 1 - offset; i >= 0 && newestFirst.size() < limit; i--) {
				newestFirst.add(history.get(i));
			}
			return newestFirst;
		case "unspentoutputs":
			return outputs;
		case "balance":
			return balance;
		default:
			throw new CoinStackException(NOT_FOUND + ": " + what);
		}
	}

	/**
	 * Accepts a raw transaction whose every input spends an unspent output with a valid signature,
	 * and whose inputs cover its outputs.
	 */
	private String accept(String rawTx) throws CoinStackException {
		org.bitcoinj.core.Transaction tx;
		try {
			tx = new org.bitcoinj.core.Transaction(params, Utils.HEX.decode(rawTx.toLowerCase()));
		} catch (RuntimeException e) {
			throw new CoinStackException("Malformed transaction: " + e.getMessage());
		}
		if (transactions.containsKey(tx.getTxId().toString()) || tx.getInputs().isEmpty()) {
			throw new CoinStackException("Transaction " + tx.getTxId() + " is a duplicate or has no input");
		}
		List<Input> inputs = new ArrayList<>();
		Set<String> spentKeys = new HashSet<>();
		long inputSum = 0;
		for (int i = 0; i < tx.getInputs().size(); i++) {
			TransactionOutPoint outpoint = tx.getInput(i).getOutpoint();
			String key = outpoint.getHash() + ":" + outpoint.getIndex();
			Output spent = unspents.get(key);
			if (null == spent || !spentKeys.add(key)) {
				throw new CoinStackException("Input " + i + " spends " + key + ", which is spent or does not exist");
			}
			Script scriptPubKey = ScriptBuilder.createOutputScript(LegacyAddress.fromBase58(params, spent.getAddress()));
			try {
				tx.getInput(i).getScriptSig().correctlySpends(tx, i, null, null, scriptPubKey, Script.ALL_VERIFY_FLAGS);
			} catch (RuntimeException e) {
				throw new CoinStackException("Invalid signature on input " + i + ": " + e.getMessage());
			}
			inputs.add(new Input(spent.getAddress()));
			inputSum += spent.getValue();
		}
		if (inputSum < tx.getOutputSum().value) {
			throw new CoinStackException("Inputs of " + inputSum + " satoshi don't cover outputs of " + tx.getOutputSum().value);
		}
		for (String key : spentKeys) {
			unspents.remove(key);
		}
		return store(tx, inputs.toArray(new Input[0]));
	}

	/**
	 * Puts the transaction into a new block and records its outputs and the histories it touches.
	 */
	private String store(org.bitcoinj.core.Transaction tx, Input[] inputs) {
		String txId = tx.getTxId().toString();
		List<Output> outputs = new ArrayList<>();
		for (TransactionOutput out : tx.getOutputs()) {
			Script script = out.getScriptPubKey();
			Output output;
			if (script.isOpReturn()) {
				output = new Output(txId, out.getIndex(), null, out.getValue().value,
						script.getChunks().size() > 1 ? script.getChunks().get(1).data : new byte[0]);
			} else {
				output = new Output(txId, out.getIndex(), script.getToAddress(params).toString(), out.getValue().value, null);
				unspents.put(txId + ":" + out.getIndex(), output);
				addToHistory(output.getAddress(), txId);
			}
			outputs.add(output);
		}
		for (Input input : inputs) {
			addToHistory(input.getOutputAddress(), txId);
		}
		// Each block id here is the single SHA-256 of the previous block id's hex text followed by
		// the transaction id, starting from the all-zero hash at 240, so ids only form a chain of
		// hashes. In Bitcoin, a block id is the double SHA-256 of an 80-byte block header, and
		// that header holds more than one previous hash and one transaction id.
		lastBlockId = Sha256Hash.of((lastBlockId + txId).getBytes(StandardCharsets.US_ASCII)).toString();
		transactions.put(txId, new Transaction(txId, new String[] { lastBlockId }, inputs, outputs.toArray(new Output[0])));
		return txId;
	}

	private void addToHistory(String address, String txId) {
		List<String> history = histories.computeIfAbsent(address, k -> new ArrayList<String>());
		if (history.isEmpty() || !txId.equals(history.get(history.size() - 1))) {
			history.add(txId);
		}
	}
}
