/*
 * Stand-in for the client SDK's node client (no registry serves the SDK). It talks JSON over HTTP
 * to the node stand-in, io.obnemex.coinstack.standin.StandInNode.
 */
package io.obnemex.coinstack;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;

import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.CredentialsProvider;
import io.obnemex.coinstack.model.Output;
import io.obnemex.coinstack.model.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CoinStackClient {
	private final String endpoint;
	private final ObjectMapper om = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	public CoinStackClient(CredentialsProvider credentials, AbstractEndpoint endpoint) {
		String url = endpoint.endpoint();
		this.endpoint = url.endsWith("/") ? url : url + "/";
	}

	public void sendTransaction(String rawTx) throws IOException, CoinStackException {
		call("POST", "transactions", rawTx);
	}

	public Transaction getTransaction(String txId) throws IOException, CoinStackException {
		return om.treeToValue(call("GET", "transactions/" + txId, null), Transaction.class);
	}

	/**
	 * Ids of the transactions that pay the address or spend from it, newest first. Every accepted
	 * transaction is in a block at once, so the confirmation flag selects nothing more.
	 */
	public String[] getTransactions(String address, int offset, int limit, int flag) throws IOException, CoinStackException {
		return om.treeToValue(call("GET", "addresses/" + address + "/history?offset=" + offset + "&limit=" + limit, null), String[].class);
	}

	public Output[] getUnspentOutputs(String address) throws IOException, CoinStackException {
		return om.treeToValue(call("GET", "addresses/" + address + "/unspentoutputs", null), Output[].class);
	}

	public long getBalance(String address) throws IOException, CoinStackException {
		return call("GET", "addresses/" + address + "/balance", null).asLong();
	}

	public String createSignedTransaction(TransactionBuilder builder, String privateKeyWIF) throws IOException, CoinStackException {
		return builder.buildTransaction(this, privateKeyWIF);
	}

	private JsonNode call(String method, String path, String body) throws IOException, CoinStackException {
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + path).openConnection();
		conn.setRequestMethod(method);
		if (null != body) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			JsonNode reply = om.readTree(ByteStreams.toByteArray(in));
			if (status >= 400) {
				throw new CoinStackException(reply.path("message").asText());
			}
			return reply;
		}
	}
}
