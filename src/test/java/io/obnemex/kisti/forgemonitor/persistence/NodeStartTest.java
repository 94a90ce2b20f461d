/*
 * Runs the persistence managers of both node kinds against one StandInNode and the two MariaDB
 * databases, and checks how writes on one node show up on the other. startNodes builds the shared
 * state in a fixed order: first the chain and empty databases, then the central node, which
 * registers itself and the dist key, and only then the dist node. Every test shares the two
 * managers, the chain and the databases. Each test therefore makes URLs with new ids and reads
 * back only what it wrote, and the cross-URL listing test works in a time window two days back.
 * The helpers build URLs, jobs whose content is derived from the job id, and wallet reads.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Strings;
import io.obnemex.coinstack.model.Output;
import static io.obnemex.kisti.forgemonitor.TestNodes.ids;

import io.obnemex.kisti.forgemonitor.TestNodes;
import io.obnemex.kisti.forgemonitor.common.misc.HashUtil;
import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordChangeLog;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordInfo;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;
import io.obnemex.kisti.forgemonitor.common.vo.MonitorAdminConfig;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.block.BlockchainClient;
import io.obnemex.kisti.forgemonitor.persistence.block.BlockchainConstants;
import io.obnemex.kisti.forgemonitor.persistence.block.CoinstackBasedBlockHandler;
import io.obnemex.kisti.forgemonitor.persistence.config.RawDataStorageConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlkCLogDataType;
import io.obnemex.kisti.forgemonitor.persistence.vo.CrawlJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.JobResultStatus;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both node kinds started the way the example starts them, on the node stand-in and MariaDB.
 */
class NodeStartTest {
	/**
	 * Cut to whole milliseconds so that times written from it compare equal with the ones read
	 * back. Every job time is an offset from this one moment.
	 */
	private static final ZonedDateTime NOW = ZonedDateTime.now().truncatedTo(ChronoUnit.MILLIS);
	/**
	 * Shared by every test and started once in startNodes; no test restarts them.
	 */
	private static PersistenceManager central;
	private static PersistenceManager dist;

	@BeforeAll
	static void startNodes() throws Exception {
		// Starts the chain only on the first call in this JVM.
		TestNodes.startChain();
		// Empties both databases before any node starts, so rows from an earlier run, which used
		// other keys, are gone.
		TestNodes.cleanDatabases();
		central = start(new CentralNodePersistenceImpl(), "central");
		BlockchainNode self = central.getSelfNode();
		// The self node is not yet in the registry; registering it stores this name with it.
		self.setNodeName("central-1");
		central.registerNewNode(self);
		// Must come before the dist start below, because an unregistered dist key fails to start.
		// The name stored here, dist-1, is what the dist node then reports as its own.
		central.registerNewNode(node("dist", NodeType.DIST));
		dist = start(new DistNodePersistenceImpl(), "dist");
	}

	/**
	 * setConfig must come before init. The empty storage configs leave the MyBatis database
	 * settings in place.
	 */
	private static PersistenceManager start(PersistenceManager manager, String key) {
		manager.setConfig(TestNodes.config(key), new RawDataStorageConfig(), new RawDataStorageConfig());
		manager.init();
		return manager;
	}

	private static BlockchainNode node(String key, NodeType role) {
		BlockchainNode node = new BlockchainNode();
		// A null key gives a random UUID as public key and the name null-1: a registry entry with
		// no key file behind it.
		node.setPubKey(null == key ? UUID.randomUUID().toString() : TestNodes.pubKey(key));
		node.setRole(role);
		node.setNodeName(key + "-1");
		return node;
	}

	private static UrlMeta url(NodeType type, String nodeId) {
		UrlMeta url = new UrlMeta();
		// CENTRAL URLs get a wallet address as id and DIST URLs a random UUID; both get a new
		// inspection address.
		url.setUrlId(type == NodeType.CENTRAL ? TestNodes.newAddress() : UUID.randomUUID().toString());
		url.setInspectionAddress(TestNodes.newAddress());
		// Name and address both contain the id, so a URL can be found in any toString listing by
		// its id.
		url.setName("page " + url.getUrlId());
		url.setAddress("http://" + url.getUrlId() + ".example/");
		url.setStartDate(LocalDate.now());
		url.setEndDate(LocalDate.now().plusYears(2));
		url.setType(type);
		url.setActive(true);
		url.setNodeId(nodeId);
		return url;
	}

	/** A central URL watched by the dist node. */
	private static UrlMeta centralUrlOfDist() {
		UrlMeta url = url(NodeType.CENTRAL, TestNodes.pubKey("dist"));
		// Inserted through the central node, since only the central node accepts CENTRAL URLs.
		central.insertUrl(url);
		return url;
	}

	/**
	 * The page source and image bytes both contain the job id, so content read back shows which
	 * job it came from. The end time is the start time plus 3 seconds.
	 */
	private static <T extends CrawlJobResult> T job(T job, UrlMeta url, int minutesAgo) {
		job.setJobId(UUID.randomUUID().toString());
		job.setUrlId(url.getUrlId());
		job.setStartTime(NOW.minusMinutes(minutesAgo));
		job.setEndTime(NOW.minusMinutes(minutesAgo).plusSeconds(3));
		job.setResultStatus(JobResultStatus.SUCCESS);
		PageSource page = new PageSource();
		page.setFileSeq(1);
		page.setContextPath("/index.html");
		page.setSource("<html>" + job.getJobId() + "</html>");
		job.setPageSources(new ArrayList<>(Collections.singletonList(page)));
		ImageSnapshot snapshot = new ImageSnapshot();
		snapshot.setImageData(job.getJobId().getBytes());
		job.setImageSnapshot(snapshot);
		return job;
	}

	private static OriginalJobResult original(UrlMeta url, int minutesAgo) {
		OriginalJobResult job = job(new OriginalJobResult(), url, minutesAgo);
		MLTrainResult train = new MLTrainResult();
		// The model bytes differ per job, and the checksum is their SHA-256 hex, which
		// getTrainResult checks.
		train.setModelData(("model of " + job.getJobId()).getBytes());
		train.setChecksum(HashUtil.getHexstringSha256(train.getModelData()));
		job.setTrainResult(train);
		return job;
	}

	private static CurrentJobResult current(UrlMeta url, int minutesAgo, ForgedStatus status) {
		CurrentJobResult job = job(new CurrentJobResult(), url, minutesAgo);
		job.setForgedStatus(status);
		// Gives every current job the same check results, including the ML score of 0.2 that is
		// read back later.
		TestNodes.setCheckResults(job);
		return job;
	}

	private static boolean hasNode(List<BlockchainNode> nodes, String pubKey) {
		// Matches on toString text. The comma after the key stops one key from matching a longer
		// key that starts with it.
		return nodes.toString().contains("pubKey=" + pubKey + ",");
	}

	/**
	 * Returns the first entry of the address history, which the tests compare with the tx of the
	 * latest write to that address.
	 */
	private static String head(String address) throws Exception {
		return new BlockchainClient(TestNodes.wif("central"), "http://localhost:3000/").getHistory(address, 0, 1).get(0);
	}

	/**
	 * Sums every unspent output of the key's address, read through a client built from that key.
	 */
	private static long balance(String key) throws Exception {
		long balance = 0;
		for (Output output : new BlockchainClient(TestNodes.wif(key), "http://localhost:3000/").getUnspentOutputs(TestNodes.address(key))) {
			balance += output.getValue();
		}
		return balance;
	}

	/**
	 * The change types in the order returned, as text such as [ADD].
	 */
	private static String changeTypes(List<KeywordChangeLog> logs) {
		List<String> types = new ArrayList<>();
		for (KeywordChangeLog log : logs) {
			types.add(log.getChangeType());
		}
		return types.toString();
	}

	@Test
	void startsCentralNode() {
		assertEquals(TestNodes.pubKey("central"), central.getSelfNode().getPubKey());
		assertEquals(NodeType.CENTRAL, central.getSelfNode().getRole());
	}

	/**
	 * The dist self node reports the DIST role, the name dist-1 and the central public key as
	 * centralNodeId, matching what the central node registered for it.
	 */
	@Test
	void startsRegisteredDistNodeOnly() {
		BlockchainNode self = dist.getSelfNode();
		assertEquals(NodeType.DIST, self.getRole());
		assertEquals(TestNodes.pubKey("dist"), self.getPubKey());
		assertEquals(TestNodes.pubKey("central"), self.getCentralNodeId());
		assertEquals("dist-1", self.getNodeName());
		// The stranger key has no registry entry, so init throws IllegalStateException with
		// exactly this message.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> start(new DistNodePersistenceImpl(), "stranger"));
		assertEquals("Not registered Node", e.getMessage());
	}

	@Test
	void nodeRegistry() {
		// A dist entry with a random key, not the shared dist node, so these changes leave the
		// running dist node alone.
		BlockchainNode other = node(null, NodeType.DIST);
		central.registerNewNode(other);
		assertTrue(hasNode(central.getNodeList(), other.getPubKey()));
		assertThrows(IllegalArgumentException.class, () -> central.registerNewNode(other));
		other.setDescription("moved");
		central.updateNode(other);
		assertTrue(central.getNodeList().toString().contains("description=moved"));

		// a dist node sees the central nodes and itself
		List<BlockchainNode> seenByDist = dist.getNodeList();
		// The dist node's list holds the central nodes and itself, so a different dist node stays
		// hidden.
		assertFalse(hasNode(seenByDist, other.getPubKey()));
		assertTrue(hasNode(seenByDist, TestNodes.pubKey("central")));
		assertTrue(hasNode(seenByDist, TestNodes.pubKey("dist")));
		// Every registry write through a dist node throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> dist.registerNewNode(node(null, NodeType.DIST)));
		assertThrows(IllegalArgumentException.class, () -> dist.updateNode(other));
		assertThrows(IllegalArgumentException.class, () -> dist.unregisterNode(other.getPubKey()));

		central.unregisterNode(other.getPubKey());
		assertFalse(hasNode(central.getNodeList(), other.getPubKey()));
		// After unregistering, both a second unregister and an update throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> central.unregisterNode(other.getPubKey()));
		assertThrows(IllegalArgumentException.class, () -> central.updateNode(other));
	}

	/**
	 * The URL's nodeId, some-node, need not be a registered node for the central node to insert
	 * it.
	 */
	@Test
	void centralUrlsOnCentralNode() throws Exception {
		UrlMeta url = url(NodeType.CENTRAL, "some-node");
		central.insertUrl(url);
		// the write is logged, and reads follow the logged version
		assertEquals(head(BlockchainConstants.URLLIST_ADDRESS), central.getMetricHandler().getLastChangeLog(BlkCLogDataType.URLL).getTxHash());
		assertEquals(url.getName(), central.getUrl(url.getUrlId()).getName());
		assertTrue(central.getUrls().toString().contains(url.getUrlId()));
		assertTrue(central.getEffectiveUrls().toString().contains(url.getUrlId()));
		assertEquals(url.getAddress(), central.getEffectiveUrl(url.getUrlId()).getAddress());
		UrlMeta unlogged = url(NodeType.CENTRAL, "some-node");
		// Added directly through a separate block handler with a null second argument. The chain
		// list then holds the URL, but no change log points at that version, so the central node
		// does not see it.
		new CoinstackBasedBlockHandler(NodeType.CENTRAL, TestNodes.config("central")).init().getUrlManager().add(unlogged, null);
		assertNull(central.getUrl(unlogged.getUrlId()));

		url.setName("renamed");
		central.updateUrl(url);
		assertEquals("renamed", central.getUrl(url.getUrlId()).getName());
		assertEquals(head(BlockchainConstants.URLLIST_ADDRESS), central.getMetricHandler().getLastChangeLog(BlkCLogDataType.URLL).getTxHash());

		// Deleting through the handler removes the URL. After that, even asking for a handler by
		// its id throws IllegalArgumentException.
		central.getUrlHandler(url.getUrlId()).deleteSelf();
		assertNull(central.getUrl(url.getUrlId()));
		assertThrows(IllegalArgumentException.class, () -> central.getUrlHandler(url.getUrlId()));
		UrlMeta distTyped = url(NodeType.DIST, null);
		// The central node rejects a DIST-typed URL both on insert and when asked for its handler.
		assertThrows(IllegalArgumentException.class, () -> central.insertUrl(distTyped));
		assertThrows(IllegalArgumentException.class, () -> central.getUrlHandler(distTyped));
	}

	/**
	 * The dist node lists every URL but counts as effective only CENTRAL URLs whose nodeId is its
	 * own key, plus its DIST URLs. Here mine and distUrl are effective and elsewhere is not.
	 */
	@Test
	void distUrlsOnDistNode() {
		UrlMeta mine = centralUrlOfDist();
		UrlMeta elsewhere = url(NodeType.CENTRAL, "other-node");
		central.insertUrl(elsewhere);
		UrlMeta distUrl = url(NodeType.DIST, TestNodes.pubKey("dist"));
		dist.insertUrl(distUrl);

		String all = dist.getUrls().toString();
		assertTrue(all.contains(mine.getUrlId()) && all.contains(elsewhere.getUrlId()) && all.contains(distUrl.getUrlId()));
		String effective = dist.getEffectiveUrls().toString();
		assertTrue(effective.contains(mine.getUrlId()) && effective.contains(distUrl.getUrlId()));
		assertFalse(effective.contains(elsewhere.getUrlId()));
		assertEquals(NodeType.CENTRAL, dist.getEffectiveUrl(mine.getUrlId()).getType());
		// Returns null rather than throwing for a URL that another node watches.
		assertNull(dist.getEffectiveUrl(elsewhere.getUrlId()));
		assertEquals(NodeType.DIST, dist.getEffectiveUrl(distUrl.getUrlId()).getType());

		distUrl.setName("renamed");
		dist.updateUrl(distUrl);
		assertEquals("renamed", dist.getUrl(distUrl.getUrlId()).getName());
		// The dist node rejects inserting a CENTRAL URL.
		assertThrows(IllegalArgumentException.class, () -> dist.insertUrl(url(NodeType.CENTRAL, null)));

		UrlHandler handler = dist.getUrlHandler(distUrl.getUrlId());
		CurrentJobResult job = current(distUrl, 5, ForgedStatus.INTACT);
		handler.putCrawlCurrentDataJob(job);
		// Deleting a DIST URL also removes its current jobs; the same handler then returns null
		// for the stored job.
		handler.deleteSelf();
		assertNull(dist.getUrl(distUrl.getUrlId()));
		assertNull(handler.getCurrentJobInfo(job.getJobId()));
	}

	@Test
	void originalJobsOfCentralUrlOnCentralNode() {
		UrlMeta url = centralUrlOfDist();
		UrlHandler handler = central.getUrlHandler(url);
		OriginalJobResult older = original(url, 20);
		// a page over 64 KiB, read back whole from the chain
		older.getPageSources().get(0).setSource(Strings.repeat("<p>" + older.getJobId() + "</p>", 2000));
		OriginalJobResult newer = original(url, 10);
		// older's page is 2000 copies of a 43-character string, 86,000 characters in all, above
		// the 65,536 of 64 KiB.
		handler.putCrawlOriginalDataJob(older);
		handler.putCrawlOriginalDataJob(newer);

		assertEquals(newer.getJobId(), handler.getRecentOriginalJob().getJobId());
		// With no limits, both jobs are listed, the 10-minute one before the 20-minute one. A
		// third argument of 15 minutes back keeps only older, and a range from 15 minutes back to
		// now keeps only newer.
		assertEquals(ids(newer, older), ids(handler.getOriginalJobListByToken(null, null, null, 10)));
		assertEquals(ids(older), ids(handler.getOriginalJobListByToken(null, null, NOW.minusMinutes(15), 10)));
		assertEquals(ids(newer), ids(handler.getOriginalJobListByToken(NOW.minusMinutes(15), NOW, null, 10)));
		OriginalJobResult olderFromChain = handler.getOriginalJobInfo(older.getJobId());
		// Compared as instants, since a time read back can carry a different zone from the one
		// written.
		assertEquals(older.getStartTime().toInstant(), olderFromChain.getStartTime().toInstant());
		assertEquals(older.getPageSources().get(0).getSource(), olderFromChain.getPageSources().get(0).getSource());
		// An unknown job id gives null here, while getOriginalSnapshot throws
		// IllegalArgumentException for one.
		assertNull(handler.getOriginalJobInfo("unknown"));
		// Page sources come back as a map keyed by context path.
		assertEquals(older.getPageSources().get(0).getSource(), handler.getOriginalPageSources(older.getJobId()).get("/index.html").getSource());
		assertArrayEquals(older.getImageSnapshot().getImageData(), handler.getOriginalSnapshot(older.getJobId()).getImageData());
		assertThrows(IllegalArgumentException.class, () -> handler.getOriginalSnapshot("unknown"));
		// Counting from one hour back both snapshots qualify, and from 15 minutes back only the
		// newer one; 10 is the limit.
		assertEquals(2, handler.getOriginalSnapshotsForTrain(NOW.minusHours(1), 10).size());
		assertEquals(1, handler.getOriginalSnapshotsForTrain(NOW.minusMinutes(15), 10).size());

		OriginalJobResult fromChain = handler.getRecentOriginalJob();
		assertArrayEquals(newer.getTrainResult().getModelData(), handler.getTrainResult(fromChain).getModelData());
		// The checksum is changed on the copy read back, and getTrainResult then rejects the model
		// bytes with IllegalStateException.
		fromChain.getTrainResult().setChecksum(HashUtil.getHexstringSha256("other model".getBytes()));
		assertThrows(IllegalStateException.class, () -> handler.getTrainResult(fromChain));
	}

	@Test
	void currentJobsOfCentralUrlOnBothNodes() {
		UrlMeta url = centralUrlOfDist();
		UrlHandler onCentral = central.getUrlHandler(url);
		// The dist node takes the URL id here, while the central node took the UrlMeta.
		UrlHandler onDist = dist.getUrlHandler(url.getUrlId());
		CurrentJobResult byCentral = current(url, 20, ForgedStatus.INTACT);
		CurrentJobResult byDist = current(url, 10, ForgedStatus.IMAGE);
		onCentral.putCrawlCurrentDataJob(byCentral);
		onDist.putCrawlCurrentDataJob(byDist);

		for (UrlHandler handler : new UrlHandler[] { onCentral, onDist }) {
			// Both nodes list newest first: byDist (10 minutes back) before byCentral (20).
			// Filtering on IMAGE leaves byDist alone, and the tx lookup works on either node.
			assertEquals(ids(byDist, byCentral), ids(handler.getCurrentJobListByToken(null, null, null, null, 10)));
			assertEquals(ids(byDist), ids(handler.getCurrentJobListByToken(null, null, ForgedStatus.IMAGE, null, 10)));
			assertEquals(ForgedStatus.IMAGE, handler.getCurrentJobInfoByTx(byDist.getTxHash()).getForgedStatus());
		}
		// through the private DB's tx id, or else from the chain
		assertEquals(byCentral.getTxHash(), onCentral.getCurrentJobInfo(byCentral.getJobId()).getTxHash());
		// The central node also finds the job that only the dist node stored.
		assertEquals(byDist.getTxHash(), onCentral.getCurrentJobInfo(byDist.getJobId()).getTxHash());
		assertEquals(byDist.getTxHash(), onDist.getCurrentJobInfo(byDist.getJobId()).getTxHash());
		// The ML score of 0.2 set by setCheckResults is read back unchanged.
		assertEquals(0.2, onDist.getCurrentJobInfo(byDist.getJobId()).getMlResult().getScore());
		assertEquals(byCentral.getPageSources().get(0).getSource(), onCentral.getCurrentPageSources(byCentral.getJobId()).get("/index.html").getSource());
		assertArrayEquals(byDist.getImageSnapshot().getImageData(), onDist.getCurrentSnapshot(byDist.getJobId()).getImageData());
		// The dist node has no snapshot for the job the central node stored and throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> onDist.getCurrentSnapshot(byCentral.getJobId()));

		// A dist node may neither store original jobs for a CENTRAL URL nor delete that URL.
		assertThrows(IllegalArgumentException.class, () -> onDist.putCrawlOriginalDataJob(original(url, 1)));
		assertThrows(IllegalArgumentException.class, () -> onDist.deleteSelf());
	}

	/**
	 * On its own DIST URL, the dist node stores both original and current jobs itself and lists
	 * and reads them.
	 */
	@Test
	void jobsOfDistUrlOnDistNode() {
		UrlMeta url = url(NodeType.DIST, TestNodes.pubKey("dist"));
		dist.insertUrl(url);
		UrlHandler handler = dist.getUrlHandler(url);
		OriginalJobResult original = original(url, 30);
		CurrentJobResult intact = current(url, 20, ForgedStatus.INTACT);
		CurrentJobResult forged = current(url, 10, ForgedStatus.SOURCE);
		handler.putCrawlOriginalDataJob(original);
		handler.putCrawlCurrentDataJob(intact);
		handler.putCrawlCurrentDataJob(forged);

		// The tx hash set on a DIST URL's current job is this fixed value.
		assertEquals("00000000000000000000000000000000", forged.getTxHash());
		assertEquals(original.getJobId(), handler.getRecentOriginalJob().getJobId());
		assertEquals(ids(original), ids(handler.getOriginalJobListByToken(null, null, null, 10)));
		assertEquals(original.getStartTime().toInstant(), handler.getOriginalJobInfo(original.getJobId()).getStartTime().toInstant());
		// forged (10 minutes back) lists before intact (20), and filtering on INTACT leaves intact
		// alone.
		assertEquals(ids(forged, intact), ids(handler.getCurrentJobListByToken(null, null, null, null, 10)));
		assertEquals(ids(intact), ids(handler.getCurrentJobListByToken(null, null, ForgedStatus.INTACT, null, 10)));
		assertEquals(ForgedStatus.SOURCE, handler.getCurrentJobInfo(forged.getJobId()).getForgedStatus());
		assertEquals(original.getPageSources().get(0).getSource(), handler.getOriginalPageSources(original.getJobId()).get("/index.html").getSource());
		assertArrayEquals(original.getImageSnapshot().getImageData(), handler.getOriginalSnapshot(original.getJobId()).getImageData());
		assertEquals(1, handler.getOriginalSnapshotsForTrain(NOW.minusHours(1), 10).size());
		assertArrayEquals(original.getTrainResult().getModelData(), handler.getTrainResult(original).getModelData());
		assertEquals(forged.getPageSources().get(0).getSource(), handler.getCurrentPageSources(forged.getJobId()).get("/index.html").getSource());
		assertArrayEquals(forged.getImageSnapshot().getImageData(), handler.getCurrentSnapshot(forged.getJobId()).getImageData());
		// Looking that fixed value up as a tx hash throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> handler.getCurrentJobInfoByTx(forged.getTxHash()));
	}

	@Test
	void listingsAcrossUrlsOnBothNodes() {
		// two days back, apart from the other tests' jobs
		ZonedDateTime from = NOW.minusDays(2).minusHours(1);
		// The window runs from 2 days plus 1 hour back to 2 days minus 1 hour back. Every job here
		// lies 5 to 25 minutes beyond 2 days back, so all fall inside it.
		ZonedDateTime to = NOW.minusDays(2).plusHours(1);
		// Two days in minutes: 2 × 24 × 60 = 2880.
		int back = 2 * 24 * 60;
		UrlMeta url = centralUrlOfDist();
		UrlMeta distUrl = url(NodeType.DIST, TestNodes.pubKey("dist"));
		dist.insertUrl(distUrl);
		OriginalJobResult centralOriginal = original(url, back + 10);
		CurrentJobResult centralImage = current(url, back + 20, ForgedStatus.IMAGE);
		central.getUrlHandler(url).putCrawlOriginalDataJob(centralOriginal);
		UrlMeta elsewhere = url(NodeType.CENTRAL, "other-node");
		OriginalJobResult elsewhereOriginal = original(elsewhere, back + 7);
		central.getUrlHandler(elsewhere).putCrawlOriginalDataJob(elsewhereOriginal);
		central.getUrlHandler(url).putCrawlCurrentDataJob(centralImage);
		OriginalJobResult distOriginal = original(distUrl, back + 5);
		CurrentJobResult distSource = current(distUrl, back + 15, ForgedStatus.SOURCE);
		CurrentJobResult distIntact = current(url, back + 25, ForgedStatus.INTACT);
		dist.getUrlHandler(distUrl).putCrawlOriginalDataJob(distOriginal);
		dist.getUrlHandler(distUrl).putCrawlCurrentDataJob(distSource);
		dist.getUrlHandler(url).putCrawlCurrentDataJob(distIntact);

		// The central node lists the originals of its CENTRAL URLs, newest first: elsewhere (2887
		// minutes back) before centralOriginal (2890). distOriginal, of the DIST URL, is not
		// listed.
		assertEquals(ids(elsewhereOriginal, centralOriginal), ids(central.getAllOriginalJobs(from, to, null, 10)));
		// Only centralImage is listed here; distIntact, which the dist node stored on the same
		// URL, is not. The count and the forged list agree with that one job.
		assertEquals(ids(centralImage), ids(central.getAllCurrentJobs(from, to, null, null, 10)));
		assertEquals(1, central.getCurrentJobCount(from, to));
		assertEquals(ids(centralImage), ids(central.getForgedJobList(from, to)));

		// The dist node sees the originals of its own URLs, distOriginal (2885) and
		// centralOriginal (2890), but not elsewhereOriginal.
		assertEquals(ids(distOriginal, centralOriginal), ids(dist.getAllOriginalJobs(from, to, null, 10)));
		// A page size of 1 holds only distOriginal. The next call starts at 2886 minutes back,
		// past distOriginal, and skips elsewhereOriginal at 2887, so centralOriginal fills the
		// page.
		assertEquals(ids(distOriginal), ids(dist.getAllOriginalJobs(from, to, null, 1)));
		// the newer job of a URL watched by another node takes no place in the page
		assertEquals(ids(centralOriginal), ids(dist.getAllOriginalJobs(from, to, NOW.minusMinutes(back + 6), 1)));
		// The dist node lists the current jobs of both its URLs, whoever stored them, newest
		// first: distSource (2895), centralImage (2900), distIntact (2905). A size of 2 stops
		// after the second.
		assertEquals(ids(distSource, centralImage, distIntact), ids(dist.getAllCurrentJobs(from, to, null, null, 10)));
		assertEquals(ids(distSource, centralImage), ids(dist.getAllCurrentJobs(from, to, null, null, 2)));
		assertEquals(ids(centralImage), ids(dist.getAllCurrentJobs(from, to, ForgedStatus.IMAGE, null, 10)));
		// The dist node counts 2 current jobs in the window, and its forged list holds distSource
		// alone.
		assertEquals(2, dist.getCurrentJobCount(from, to));
		assertEquals(ids(distSource), ids(dist.getForgedJobList(from, to)));
	}

	/**
	 * Keywords are written only by the central node and read by both. Each change replaces the
	 * whole list and adds a change log for the word.
	 */
	@Test
	void keywords() throws Exception {
		assertEquals("", central.getLastKeywordStamp());
		KeywordInfo word = new KeywordInfo();
		word.setWord("casino");
		KeywordChangeLog log = new KeywordChangeLog();
		log.setWord("casino");
		log.setChangeType("ADD");
		log.setChangeTime(NOW);
		// Stores the full list [casino] together with an ADD log.
		central.changeKeyword(Arrays.asList(word), log);

		assertEquals("casino", central.getKeywordList().get(0).getWord());
		assertEquals("casino", dist.getKeywordList().get(0).getWord());
		// Both nodes report the newest tx at the keyword list address as their stamp.
		String stamp = head(BlockchainConstants.KEYWORDLIST_ADDRESS);
		assertEquals(stamp, central.getLastKeywordStamp());
		assertEquals(stamp, dist.getLastKeywordStamp());
		List<KeywordChangeLog> logs = central.getKeywordChangeLogList("casino", 0, 10);
		assertEquals(1, logs.size());
		// The change time comes back as the same instant.
		assertEquals(NOW.toInstant(), logs.get(0).getChangeTime().toInstant());
		log.setChangeType("DELETE");
		log.setChangeTime(NOW.plusSeconds(1));
		// An empty list removes the word. The reused log object, now DELETE one second later, is
		// stored as a second entry.
		central.changeKeyword(new ArrayList<KeywordInfo>(), log);
		// newest first, paged by offset and size
		assertEquals("[DELETE]", changeTypes(central.getKeywordChangeLogList("casino", 0, 1)));
		// Offset 0 with size 1 gives only DELETE, the newest entry; offset 1 skips it and gives
		// ADD.
		assertEquals("[ADD]", changeTypes(central.getKeywordChangeLogList("casino", 1, 10)));
		// The dist node may neither change keywords nor read their change logs.
		assertThrows(IllegalArgumentException.class, () -> dist.changeKeyword(Arrays.asList(word), log));
		assertThrows(IllegalArgumentException.class, () -> dist.getKeywordChangeLogList("casino", 0, 10));
	}

	/**
	 * The central node writes the shared monitoring config and both nodes read it; each node also
	 * keeps a private config.
	 */
	@Test
	void monitoringConfig() {
		AdmConfigHandler onCentral = central.getAdmConfigHandler();
		AdmConfigHandler onDist = dist.getAdmConfigHandler();
		// With nothing stored, the config equals a new MonitorAdminConfig.
		assertEquals(new MonitorAdminConfig(), onCentral.getMonitoringConfig());
		MonitorAdminConfig conf = new MonitorAdminConfig();
		conf.setDuration(30);
		conf.setAlarmNumTimes(5);
		conf.setRetryCount(9);
		onCentral.putSharedMonitoringConfig(conf);
		MonitorAdminConfig shared = onCentral.getMonitoringConfig();
		assertEquals(30, shared.getDuration());
		assertEquals(5, shared.getAlarmNumTimes());
		// A retry count of 9 is read back as 3, while duration 30 and alarm count 5 are kept.
		assertEquals(3, shared.getRetryCount());
		// on central the private config is the shared one
		conf.setDuration(40);
		conf.setMlImageThreshold(0.5);
		onCentral.putPrivateMonitoringConfig(conf);
		// getMonitoringConfig on the central node now returns the private write, duration 40 with
		// ML threshold 0.5.
		assertEquals(40, onCentral.getMonitoringConfig().getDuration());
		assertEquals(40, onCentral.getPrivateMonitoringConfig().getDuration());
		assertEquals(0.5, onCentral.getPrivateMonitoringConfig().getMlImageThreshold());

		// on dist the shared config is read from the chain, the private one from its DB
		assertEquals(40, onDist.getMonitoringConfig().getDuration());
		// The dist node cannot write the shared config. Its private config starts at the defaults,
		// not at the shared values.
		assertThrows(IllegalArgumentException.class, () -> onDist.putSharedMonitoringConfig(conf));
		assertEquals(new MonitorAdminConfig(), onDist.getPrivateMonitoringConfig());
		conf.setDuration(7);
		conf.setAlarmNumTimes(2);
		onDist.putPrivateMonitoringConfig(conf);
		assertEquals(7, onDist.getPrivateMonitoringConfig().getDuration());
		assertEquals(2, onDist.getPrivateMonitoringConfig().getAlarmNumTimes());
		// 0.5 is still set on the reused conf object, so it is stored again with this put.
		assertEquals(0.5, onDist.getPrivateMonitoringConfig().getMlImageThreshold());
		// Writing the dist private config leaves the shared duration of 40 unchanged.
		assertEquals(40, onDist.getMonitoringConfig().getDuration());
	}

	/**
	 * A separate central node runs on the retain key, which has 105 genesis outputs. districh
	 * holds one output of 100 coins and distpoor holds none.
	 */
	@Test
	void retainFillsPoorDistWalletsAndCompactsCentralWallet() throws Exception {
		PersistenceManager retainer = start(new CentralNodePersistenceImpl(), "retain");
		retainer.registerNewNode(node("districh", NodeType.DIST));
		retainer.registerNewNode(node("distpoor", NodeType.DIST));
		retainer.doRetain();
		// After one retain, distpoor holds 4 coins, districh still holds its 100, and the 105
		// retain outputs are merged into one.
		assertEquals(4 * BlockchainClient.ONE_BITCOIN, balance("distpoor"));
		assertEquals(100 * BlockchainClient.ONE_BITCOIN, balance("districh"));
		// 105 small outputs merged into one
		assertEquals(1, new BlockchainClient(TestNodes.wif("retain"), "http://localhost:3000/").getUnspentOutputs(TestNodes.address("retain")).length);

		// a wallet holding more than one coin gets none
		retainer.doRetain();
		// A second retain adds nothing to distpoor, which now holds more than one coin.
		assertEquals(4 * BlockchainClient.ONE_BITCOIN, balance("distpoor"));
		// Unregisters both nodes again, leaving the registry as it was before this test.
		retainer.unregisterNode(TestNodes.pubKey("districh"));
		retainer.unregisterNode(TestNodes.pubKey("distpoor"));
	}
}
