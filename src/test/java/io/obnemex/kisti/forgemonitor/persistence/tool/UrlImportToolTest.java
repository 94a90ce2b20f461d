/*
 * Runs the URL import tool in the same process against a test chain that is started once for the
 * whole class. The CSV helper writes a fixed header plus the given rows. urlListHead reads the
 * newest transaction id on the URL-list address, so an equal value before and after a run proves
 * nothing was sent. One test imports two rows and reloads them through a central block handler,
 * then shows that one short row stops the whole import. The other test runs with -D and checks
 * only what is printed and logged.
 */
package io.obnemex.kisti.forgemonitor.persistence.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obnemex.kisti.forgemonitor.TestNodes;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.block.BlockchainClient;
import io.obnemex.kisti.forgemonitor.persistence.block.BlockchainConstants;
import io.obnemex.kisti.forgemonitor.persistence.block.CoinstackBasedBlockHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UrlImportToolTest {
	@TempDir
	Path dir;

	@BeforeAll
	static void startChain() throws Exception {
		TestNodes.startChain();
	}

	/**
	 * Every call overwrites the same urls.csv; rows are joined with newlines and a final newline
	 * is added after the last one.
	 */
	private String csv(String... rows) throws Exception {
		Path file = dir.resolve("urls.csv");
		Files.write(file, ("node,url,name,active,nodeId\n" + String.join("\n", rows) + "\n").getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	/**
	 * Offset 0 with limit 1 asks for just the newest id, because the history comes newest first.
	 * The method returns null while the address has no history yet.
	 */
	private static String urlListHead() throws Exception {
		List<String> head = new BlockchainClient(TestNodes.wif("import"), "http://localhost:3000/")
				.getHistory(BlockchainConstants.URLLIST_ADDRESS, 0, 1);
		return head.isEmpty() ? null : head.get(0);
	}

	@Test
	void importsEveryRowAsCentralUrl() throws Exception {
		String key = TestNodes.config("import").getPrivateKeyPath();
		// The first name is quoted so that the comma inside "Page A, main" stays in one field. In
		// the active column ○ (U+25CB) is read as true and × (U+00D7) as false, as the isActive
		// checks below show.
		UrlImportTool.main(new String[] { key, csv("n1,http://a.example/,\"Page A, main\",\u25cb,node-1", "n2,http://b.example/,Page B,\u00d7,node-2") });

		CoinstackBasedBlockHandler handler = new CoinstackBasedBlockHandler(NodeType.CENTRAL, TestNodes.config("import")).init();
		// The loaded URLs are keyed by name, so the checks do not depend on the order that load()
		// returns.
		Map<String, UrlMeta> byName = new HashMap<>();
		for (UrlMeta url : handler.getUrlManager().load()) {
			byName.put(url.getName(), url);
		}
		UrlMeta a = byName.get("Page A, main");
		assertEquals("http://a.example/", a.getAddress());
		assertEquals(NodeType.CENTRAL, a.getType());
		assertEquals("node-1", a.getNodeId());
		assertTrue(a.isActive());
		assertEquals(a.getStartDate().plusYears(2), a.getEndDate());
		assertTrue(a.getUrlId().startsWith("1"));
		assertNotEquals(a.getUrlId(), a.getInspectionAddress());
		assertEquals("node-2", byName.get("Page B").getNodeId());
		assertFalse(byName.get("Page B").isActive());

		// a short row stops the import before anything is sent
		String head = urlListHead();
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> UrlImportTool.main(new String[] { key, csv("n1,http://c.example/,Page C,\u25cb,node-1", "n2,http://d.example/,Page D") }));
		assertEquals("Invalid data on line 2", e.getMessage());
		assertEquals(head, urlListHead());
	}

	@Test
	void dryRunOnlyBuildsTheTransaction() throws Exception {
		String head = urlListHead();
		// The original streams are restored in finally, so a failing run cannot leave later tests
		// writing into these buffers.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// Autoflush is on, so everything the tool printed is already in the buffers when they are
		// read.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		System.setErr(new PrintStream(logged, true, "UTF-8"));
		try {
			UrlImportTool.main(new String[] { TestNodes.config("import").getPrivateKeyPath(),
					csv("n1,http://e.example/,Page E,\u25cb,node-1", "n2,http://f.example/,Page F,\u25cb,node-1"), "-D" });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String output = printed.toString("UTF-8");
		assertTrue(output.contains("Total urls to add : 2"), output);
		// (?s) lets .* run across newlines, and the size must be a positive number with no leading
		// zero.
		assertTrue(output.matches("(?s).*Tx size is [1-9][0-9]*.*"), output);
		// the log names the new wallet addresses, never their private keys
		String log = logged.toString("UTF-8");
		assertTrue(log.contains("For OriginalJob"), log);
		// The pattern matches a 52-character Base58 word starting with K or L, the form of a
		// compressed mainnet WIF private key; no such word may appear in the log.
		assertFalse(log.matches("(?s).*\\b[KL][1-9A-HJ-NP-Za-km-z]{51}\\b.*"), log);
		assertEquals(head, urlListHead());
	}
}
