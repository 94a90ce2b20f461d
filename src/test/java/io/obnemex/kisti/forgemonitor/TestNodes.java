/*
 * Sets up, once per JVM, the chain node and key files the persistence tests run against, and looks
 * keys up by name. startChain makes a new private key for each FUNDING row and writes it to a temp
 * directory as name.key. It then lists the row's address in the genesis once per funded output and
 * starts StandInNode with that list. config, wif, pubKey and address all read this state, so
 * startChain must run first. Keys are new in every JVM, so no node or wallet identity carries over
 * between runs. cleanDatabases and setCheckResults do not depend on the chain.
 */
package io.obnemex.kisti.forgemonitor;

import io.obnemex.apache.commons.codec.binary.Hex;
import io.obnemex.coinstack.ECKey;
import io.obnemex.coinstack.standin.StandInNode;
import io.obnemex.kisti.forgemonitor.common.vo.MLCheckResult;
import io.obnemex.kisti.forgemonitor.persistence.config.BlockChainConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.CrawlJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.DiffType;
import io.obnemex.kisti.forgemonitor.persistence.vo.KeywordResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.SourceCheckResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.UnitDiffResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support: the node stand-in, one per test JVM on port 3000, funded at its genesis for the
 * named test keys, and the default databases.
 */
public final class TestNodes {
	/**
	 * Maps each key name to its private key string. Only startChain fills it, and a name outside
	 * FUNDING gives null.
	 */
	private static final Map<String, String> keys = new HashMap<>();
	/**
	 * Also serves as the started flag: it is non-null once startChain has run.
	 */
	private static Path keyDir;

	/**
	 * Genesis outputs of 100 coins per key name; keys named here and not funded hold nothing.
	 */
	private static final Object[][] FUNDING = { { "central", 3 }, { "import", 2 }, { "chain", 2 }, { "retain", 105 },
			{ "dist", 1 }, { "districh", 1 }, { "distpoor", 0 }, { "stranger", 0 } };

	/**
	 * Because the method is synchronized and checks keyDir first, the node starts only once even
	 * with parallel callers; later calls return at once.
	 */
	public static synchronized void startChain() throws IOException {
		if (null != keyDir) {
			return;
		}
		keyDir = Files.createTempDirectory("forgemonitor-keys");
		List<String> genesis = new ArrayList<>();
		for (Object[] funding : FUNDING) {
			String wif = ECKey.createNewPrivateKey();
			keys.put((String) funding[0], wif);
			// The file holds only the key string, with no newline; config(name) later points
			// BlockChainConfig at this file.
			Files.write(keyDir.resolve(funding[0] + ".key"), wif.getBytes(StandardCharsets.UTF_8));
			// Adds the address once per output, so retain gets 105 genesis outputs and distpoor
			// none. The put above must come first, because address looks the key up by name.
			for (int i = 0; i < (Integer) funding[1]; i++) {
				genesis.add(address((String) funding[0]));
			}
		}
		// Port 3000 is also the one that NodeStartTest's BlockchainClient calls use.
		new StandInNode(3000, genesis).start();
	}

	/**
	 * Before startChain, keyDir is null and this throws NullPointerException.
	 */
	public static BlockChainConfig config(String name) {
		return new BlockChainConfig(keyDir.resolve(name + ".key").toString(), null);
	}

	public static String wif(String name) {
		return keys.get(name);
	}

	/**
	 * Hex of the compressed public key, the form BlockchainNode keeps as pubKey. Checked
	 * exceptions are rethrown as IllegalStateException.
	 */
	public static String pubKey(String name) {
		try {
			return Hex.encodeHexString(ECKey.derivePubKey(keys.get(name), true));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String address(String name) {
		try {
			return ECKey.deriveAddress(keys.get(name));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A fresh wallet address, as UrlImportTool makes for a URL.
	 */
	public static String newAddress() {
		// Each call makes a new private key and keeps only its address.
		try {
			return ECKey.deriveAddress(ECKey.createNewPrivateKey());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Empties every table of the schema in both default databases.
	 */
	public static void cleanDatabases() throws IOException, SQLException {
		// The schema path is relative, so the tests must run from the project root.
		String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/mybatis/schema.sql")), StandardCharsets.UTF_8);
		for (String db : new String[] { "forgemonitor_central", "forgemonitor_dist" }) {
			try (Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + db, "forgemonitor", "forgemonitor");
					Statement st = conn.createStatement()) {
				// Every table named in a CREATE TABLE IF NOT EXISTS statement of the schema is
				// emptied with DELETE, so the tables themselves remain.
				Matcher table = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)").matcher(schema);
				while (table.find()) {
					st.executeUpdate("DELETE FROM " + table.group(1));
				}
			}
		}
	}

	/**
	 * The check results that a current job stores: one keyword hit, /index.html changed, an ML
	 * score of 0.2.
	 */
	public static void setCheckResults(CurrentJobResult job) {
		// File sequence 1 matches the single page that the NodeStartTest jobs carry.
		KeywordResult keywords = new KeywordResult();
		keywords.setFileSeq(1);
		keywords.setOccurrenceMap(Collections.<String, Object>singletonMap("forged", 1));
		job.setSourceCheckResult(SourceCheckResult.newSourceCheckResult(
				Arrays.asList(UnitDiffResult.newUnitDiffResult("/index.html", DiffType.CHANGED, 100, 3)), Arrays.asList(keywords), 1));
		MLCheckResult ml = new MLCheckResult(false);
		ml.setScore(0.2);
		job.setMlResult(ml);
	}

	/**
	 * The job ids in order, as text.
	 */
	public static String ids(List<? extends CrawlJobResult> jobs) {
		// Joined with List.toString, so two results compare equal as text only with the same ids
		// in the same order.
		List<String> ids = new ArrayList<>();
		for (CrawlJobResult job : jobs) {
			ids.add(job.getJobId());
		}
		return ids.toString();
	}

	public static String ids(CrawlJobResult... jobs) {
		return ids(Arrays.asList(jobs));
	}
}
