/*
 * Drives one round trip through both node kinds on a running chain node and the databases. The
 * central node registers its own key and the dist key before the dist node starts, because a dist
 * node whose key is not in the registry fails to start. The URL is added as a CENTRAL URL whose
 * nodeId is the dist public key, which makes it one of the dist node's effective URLs. The
 * original job is stored through the central node. The current job is then stored through the dist
 * node for the same URL and linked to the original by its job id.
 */
package io.obnemex.kisti.forgemonitor.example;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import io.obnemex.apache.commons.codec.binary.Hex;
import io.obnemex.coinstack.ECKey;
import io.obnemex.kisti.forgemonitor.common.misc.HashUtil;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.CentralNodePersistenceImpl;
import io.obnemex.kisti.forgemonitor.persistence.DistNodePersistenceImpl;
import io.obnemex.kisti.forgemonitor.persistence.PersistenceManager;
import io.obnemex.kisti.forgemonitor.persistence.config.BlockChainConfig;
import io.obnemex.kisti.forgemonitor.persistence.config.RawDataStorageConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.CrawlJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.JobResultStatus;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.io.File;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The library's caller: starts a central node, registers a dist node and a URL for it, stores an
 * original job, gives the dist node coins, then starts the dist node and stores and lists a current
 * job there. Needs the node stand-in on localhost:3000, funded for the central key, and MariaDB set
 * up as the README says.
 */
public class NodeStartExample {

	public static void main(String[] args) throws Exception {
		// Each argument is the path of a file holding one private key string: the central key
		// first, then the dist key.
		if (args.length != 2) {
			System.out.println("Usage NodeStartExample <centralKeyFile> <distKeyFile>");
			System.exit(1);
		}
		// a central node on the central database
		PersistenceManager central = new CentralNodePersistenceImpl();
		// The key file path goes into BlockChainConfig. The two empty RawDataStorageConfig objects
		// carry no values, so every database setting stays as written in the MyBatis config.
		central.setConfig(new BlockChainConfig(args[0], null), new RawDataStorageConfig(), new RawDataStorageConfig());
		central.init();
		// The self node carries the public key of the central key file and the CENTRAL role. The
		// name set next reaches the registry only if the loop below registers this node.
		BlockchainNode centralNode = central.getSelfNode();
		centralNode.setNodeName("central");
		// The file is read whole with no trimming, and the public key is derived in compressed
		// form as hex, the form the registry keeps as pubKey.
		String distPubKey = Hex.encodeHexString(ECKey.derivePubKey(Files.toString(new File(args[1]), Charsets.UTF_8), true));
		BlockchainNode distNode = new BlockchainNode();
		distNode.setPubKey(distPubKey);
		distNode.setRole(NodeType.DIST);
		distNode.setNodeName("dist-1");
		for (BlockchainNode node : new BlockchainNode[] { centralNode, distNode }) {
			// Registering a key a second time throws IllegalArgumentException, so this check lets
			// the example run again on the same chain.
			if (!isRegistered(central, node.getPubKey())) {
				central.registerNewNode(node);
			}
		}
		System.out.println("Central node " + central.getSelfNode());
		System.out.println("Registered nodes " + central.getNodeList());

		// a URL watched by the dist node; its ids are fresh wallet addresses
		UrlMeta url = new UrlMeta();
		// Both addresses come from new private keys, so every run adds a separate URL.
		url.setUrlId(ECKey.deriveAddress(ECKey.createNewPrivateKey()));
		url.setInspectionAddress(ECKey.deriveAddress(ECKey.createNewPrivateKey()));
		url.setName("Example page");
		url.setAddress("http://www.example.com/");
		url.setStartDate(LocalDate.now());
		url.setEndDate(LocalDate.now().plusYears(2));
		// central.insertUrl rejects DIST-typed URLs, so a URL added through the central node is
		// CENTRAL even though the dist node watches it.
		url.setType(NodeType.CENTRAL);
		url.setActive(true);
		url.setNodeId(distPubKey);
		central.insertUrl(url);
		System.out.println("Added " + central.getUrl(url.getUrlId()));

		OriginalJobResult original = new OriginalJobResult();
		fillJob(original, url, centralNode.getPubKey());
		MLTrainResult trainResult = new MLTrainResult();
		trainResult.setModelData("model".getBytes(Charsets.UTF_8));
		// The checksum must equal the lower-case hex SHA-256 of the model bytes. Reading the train
		// result back with any other checksum throws IllegalStateException.
		trainResult.setChecksum(HashUtil.getHexstringSha256(trainResult.getModelData()));
		original.setTrainResult(trainResult);
		// Original jobs of a CENTRAL URL can only be put through the central node; the dist node's
		// handler throws IllegalArgumentException for them. Storing fills in the tx hash printed
		// below.
		central.getUrlHandler(url).putCrawlOriginalDataJob(original);
		System.out.println("Stored original job " + original.getJobId() + " in tx " + original.getTxHash());
		System.out.println("Recent original job " + central.getUrlHandler(url).getRecentOriginalJob());

		// Tops up registered dist wallets that hold no more than one coin and merges the central
		// wallet's outputs into one. This runs before the dist node starts.
		central.doRetain();

		// the dist node, on its own database and the central one
		PersistenceManager dist = new DistNodePersistenceImpl();
		dist.setConfig(new BlockChainConfig(args[1], null), new RawDataStorageConfig(), new RawDataStorageConfig());
		dist.init();
		System.out.println("Dist node " + dist.getSelfNode());
		System.out.println("Effective urls " + dist.getEffectiveUrls());

		CurrentJobResult current = new CurrentJobResult();
		fillJob(current, url, distPubKey);
		// Links this current job to the original job stored above, by its id.
		current.setOriginalJobId(original.getJobId());
		// The dist node's handler is looked up by URL id, while the central node was given the
		// UrlMeta.
		dist.getUrlHandler(url.getUrlId()).putCrawlCurrentDataJob(current);
		System.out.println("Stored current job " + current.getJobId() + " in tx " + current.getTxHash());
		// The four nulls leave the list unfiltered (the third is the forged status), and 10 is the
		// page size. Jobs come newest first, including those other nodes stored for this URL.
		for (CurrentJobResult job : dist.getUrlHandler(url.getUrlId()).getCurrentJobListByToken(null, null, null, null, 10)) {
			System.out.println("Listed current job " + job.getJobId() + " " + job.getForgedStatus() + " " + job);
		}
	}

	/**
	 * Scans the whole registry for an equal pubKey; an empty registry gives false.
	 */
	private static boolean isRegistered(PersistenceManager manager, String pubKey) {
		for (BlockchainNode node : manager.getNodeList()) {
			if (pubKey.equals(node.getPubKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Start and end are both the current moment, and the one page and three image bytes are fixed
	 * content. The job id is a random UUID, so each call makes a new job.
	 */
	private static void fillJob(CrawlJobResult job, UrlMeta url, String nodeId) {
		job.setJobId(UUID.randomUUID().toString());
		job.setUrlId(url.getUrlId());
		job.setNodeId(nodeId);
		job.setStartTime(ZonedDateTime.now());
		job.setEndTime(ZonedDateTime.now());
		job.setResultStatus(JobResultStatus.SUCCESS);
		PageSource page = new PageSource();
		page.setFileSeq(1);
		page.setContextPath("/index.html");
		page.setSource("<html><body>example</body></html>");
		ArrayList<PageSource> pages = new ArrayList<>();
		pages.add(page);
		job.setPageSources(pages);
		ImageSnapshot snapshot = new ImageSnapshot();
		snapshot.setImageData(new byte[] { 1, 2, 3 });
		job.setImageSnapshot(snapshot);
	}
}
