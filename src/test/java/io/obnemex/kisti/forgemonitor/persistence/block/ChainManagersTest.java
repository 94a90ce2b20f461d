/*
 * Runs the chain-backed managers of a CENTRAL-node block handler against a test chain started once
 * for the class, writing records and reading them back. Each test makes fresh URL ids with
 * TestNodes.newAddress, so records from other tests share the chain but not the keys being
 * queried. Job start times are set as minutes before one shared NOW, which makes the newest-first
 * order and the token and window cut-offs predictable. The listing checks expect the token to drop
 * jobs newer than it, the window to bound start times and the size to cap the result.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import static io.obnemex.kisti.forgemonitor.TestNodes.ids;

import io.obnemex.kisti.forgemonitor.TestNodes;
import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlockDataContainer;
import io.obnemex.kisti.forgemonitor.persistence.vo.CrawlJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChainManagersTest {
	private static CoinstackBasedBlockHandler handler;
	/**
	 * One instant for the whole class: every job time is an offset from it and listing windows end
	 * at it, so jobs stamped minutes earlier fall inside.
	 */
	private static final ZonedDateTime NOW = ZonedDateTime.now();

	@BeforeAll
	static void startChain() throws Exception {
		TestNodes.startChain();
		// The chain must be running before the handler is built; init() returns the handler, so
		// one statement builds and readies it for every test.
		handler = new CoinstackBasedBlockHandler(NodeType.CENTRAL, TestNodes.config("chain")).init();
	}

	static UrlMeta newUrl() {
		UrlMeta url = new UrlMeta();
		url.setUrlId(TestNodes.newAddress());
		url.setInspectionAddress(TestNodes.newAddress());
		url.setName("page " + url.getUrlId());
		url.setType(NodeType.CENTRAL);
		return url;
	}

	/**
	 * Gives the job a random id and the URL's id and backdates its start; the job's own URL id is
	 * what must match the URL passed to the manager.
	 */
	private static <T extends CrawlJobResult> T job(T job, UrlMeta url, int minutesAgo) {
		job.setJobId(UUID.randomUUID().toString());
		job.setUrlId(url.getUrlId());
		job.setStartTime(NOW.minusMinutes(minutesAgo));
		return job;
	}

	@Test
	void cachedManagerLoadsTheNewestContainer() {
		// The trailing braces make anonymous subclasses, and the TypeReference one keeps the
		// container's generic type for Jackson; with a fresh address as the key argument, the
		// first load finds nothing and gives null.
		CachedDataManager<String> manager = new CachedDataManager<String>(handler.getSelfNode(), handler.bcClient,
				TestNodes.newAddress(), new TypeReference<BlockDataContainer<String>>() {}) {};
		assertEquals(null, manager.load());
		manager.put("first");
		assertEquals("first", manager.load());
		manager.put("second");
		assertEquals("second", manager.load());
		assertEquals("second", manager.load());
	}

	@Test
	void collectionListingHonoursWindowTokenAndSize() {
		UrlMeta url = newUrl();
		CollectionManager manager = handler.getCollectionManager();
		List<OriginalJobResult> jobs = new ArrayList<>();
		// Put out of time order (30, 10, 20 minutes ago), so a newest-first result must come from
		// sorting by start time, not from insertion order.
		for (int minutesAgo : new int[] { 30, 10, 20 }) {
			OriginalJobResult job = job(new OriginalJobResult(), url, minutesAgo);
			manager.putReturningHash(url, job);
			jobs.add(job);
		}
		// newest first
		assertEquals(jobs.get(1).getJobId(), manager.getRecent(url).getJobId());
		// All three fall in the last hour: 10, 20 and 30 minutes ago, which are list indices 1, 2
		// and 0.
		assertEquals(ids(jobs.get(1), jobs.get(2), jobs.get(0)), ids(manager.listByToken(url, null, 10, NOW.minusHours(1), NOW)));
		// the token lowers the upper bound
		assertEquals(ids(jobs.get(2), jobs.get(0)), ids(manager.listByToken(url, NOW.minusMinutes(15), 10, NOW.minusHours(1), NOW)));
		// the window
		assertEquals(ids(jobs.get(2)), ids(manager.listByToken(url, null, 10, NOW.minusMinutes(25), NOW.minusMinutes(15))));
		// the size
		assertEquals(1, manager.listByToken(url, null, 1, NOW.minusHours(1), NOW).size());
		// only CENTRAL URLs and their own jobs
		UrlMeta dist = newUrl();
		dist.setType(NodeType.DIST);
		assertThrows(IllegalArgumentException.class, () -> manager.putReturningHash(dist, job(new OriginalJobResult(), dist, 0)));
		assertThrows(IllegalArgumentException.class, () -> manager.putReturningHash(url, job(new OriginalJobResult(), newUrl(), 0)));
	}

	@Test
	void inspectionListingHonoursStatusWindowTokenAndSize() {
		UrlMeta url = newUrl();
		InspectionManager manager = handler.getInspectionManager();
		List<CurrentJobResult> jobs = new ArrayList<>();
		ForgedStatus[] statuses = { ForgedStatus.IMAGE, ForgedStatus.INTACT, ForgedStatus.IMAGE };
		for (int i = 0; i < statuses.length; i++) {
			// i = 0, 1, 2 gives 30, 20 and 10 minutes ago, so the IMAGE jobs are the oldest and
			// the newest and the INTACT one sits between them.
			CurrentJobResult job = job(new CurrentJobResult(), url, 30 - 10 * i);
			job.setForgedStatus(statuses[i]);
			String txHash = manager.putReturningHash(url, job);
			// The hash returned by a put is enough to fetch the same record back.
			assertEquals(txHash, manager.get(txHash).getTxHash());
			jobs.add(job);
		}
		// A null status means no filter, so all three jobs; IMAGE keeps indices 2 and 0, and a
		// size of 1 keeps only the newer, index 2.
		assertEquals(3, manager.listByToken(url, null, 10, NOW.minusHours(1), NOW, null).size());
		assertEquals(ids(jobs.get(2), jobs.get(0)), ids(manager.listByToken(url, null, 10, NOW.minusHours(1), NOW, ForgedStatus.IMAGE)));
		assertEquals(ids(jobs.get(2)), ids(manager.listByToken(url, null, 1, NOW.minusHours(1), NOW, ForgedStatus.IMAGE)));
		// A token 15 minutes ago drops index 2 (10 minutes ago); a window from 25 minutes ago
		// drops index 0 (30 minutes ago).
		assertEquals(ids(jobs.get(1), jobs.get(0)), ids(manager.listByToken(url, NOW.minusMinutes(15), 10, NOW.minusHours(1), NOW, null)));
		assertEquals(ids(jobs.get(1)), ids(manager.listByToken(url, null, 10, NOW.minusMinutes(25), NOW, ForgedStatus.INTACT)));
	}

	@Test
	void urlManagerLoadsTheReferencedVersionAndRefusesDuplicates() {
		URLManager manager = handler.getUrlManager();
		UrlMeta first = newUrl();
		UrlMeta second = newUrl();
		// Each change takes the previous transaction hash and returns a new one; load(tx) gives
		// the list as of that transaction, so firstTx still lacks the second URL while load()
		// gives the newest.
		String firstTx = manager.add(first, null);
		String secondTx = manager.add(second, firstTx);
		assertTrue(manager.load(firstTx).toString().contains(first.getUrlId()));
		assertTrue(!manager.load(firstTx).toString().contains(second.getUrlId()));
		assertTrue(manager.load(secondTx).toString().contains(second.getUrlId()));
		assertTrue(manager.load().toString().contains(second.getUrlId()));
		// Adding a URL already in the list fails, as does removing one that was already removed.
		assertThrows(IllegalArgumentException.class, () -> manager.add(first, secondTx));

		first.setName("renamed");
		String updatedTx = manager.update(first, secondTx);
		// These checks go through the list's toString, so they depend on it printing each URL id
		// and a name=value form.
		assertTrue(manager.load(updatedTx).toString().contains("name=renamed"));
		String removedTx = manager.remove(second.getUrlId(), updatedTx);
		assertTrue(!manager.load(removedTx).toString().contains(second.getUrlId()));
		assertThrows(IllegalArgumentException.class, () -> manager.remove(second.getUrlId(), removedTx));
	}

	@Test
	void missingTransactionIsIllegalArgument() {
		// Both managers are expected to report a hash they cannot find as IllegalArgumentException
		// rather than returning null.
		String unknown = "00000000000000000000000000000000000000000000000000000000000000ff";
		assertThrows(IllegalArgumentException.class, () -> handler.getCollectionManager().get(unknown));
		assertThrows(IllegalArgumentException.class, () -> handler.getInspectionManager().get(unknown));
	}
}
