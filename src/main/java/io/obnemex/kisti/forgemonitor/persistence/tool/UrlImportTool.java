/*
 * Bulk-registers URLs from a CSV file. main builds a central-node blockchain handler from a key
 * file, then importFile turns each data row into a UrlMeta with two freshly generated addresses.
 * putToBlock hands the list to the URLManager, while a dry run only builds the raw transaction and
 * prints the URL count and transaction size. importFile must run first, because urlList stays null
 * until it does.
 */
package io.obnemex.kisti.forgemonitor.persistence.tool;

import com.google.common.base.Preconditions;

import io.obnemex.coinstack.ECKey;
import io.obnemex.coinstack.exception.MalformedInputException;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.block.CoinstackBasedBlockHandler;
import io.obnemex.kisti.forgemonitor.persistence.block.URLManager;
import io.obnemex.kisti.forgemonitor.persistence.config.BlockChainConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlImportTool {

	private CoinstackBasedBlockHandler bcHandler;
	private File srcFile;

	public static void main(String[] args) {
		// Any third argument, not only -D, switches to dry run, because dryRun only tests for more
		// than two arguments.
		if (args.length < 2) {
			System.out.println("Usage UrlImport <pkFile> <srcFile> [-D]");
			System.exit(1);
		}

		// Blockchain Manager init
		BlockChainConfig config = new BlockChainConfig(args[0], "http://localhost:3000/");
		CoinstackBasedBlockHandler bcHandler = new CoinstackBasedBlockHandler(NodeType.CENTRAL, config);
		// init runs before the tool uses the handler's URL manager.
		bcHandler.init();

		File srcFile = new File(args[1]);
		Preconditions.checkArgument(srcFile.exists());

		UrlImportTool tool = new UrlImportTool(bcHandler, srcFile);
		tool.importFile();

		boolean dryRun = args.length != 2;
		if (!dryRun) {
			tool.putToBlock();
		} else {
			String signedTx = tool.createTransactionOnly();
			System.out.println("Total urls to add : " + tool.getUrlList().size());
			// Two string characters are counted per byte, so a 500-character transaction string
			// reports 250.
			System.out.println("Tx size is " + signedTx.length() / 2);
		}
	}

	public UrlImportTool(CoinstackBasedBlockHandler bcHandler, File srcFile) {
		this.bcHandler = bcHandler;
		this.srcFile = srcFile;
	}

	private void importFile() {
		urlList = new ArrayList<>();

		Scanner scanner = null;
		try {
			scanner = new Scanner(srcFile);
		} catch (FileNotFoundException e) {
			// impossible
			throw new RuntimeException(e);
		}

		int lineNumber = 0;

		// skip headerline
		CSVUtils.parseLine(scanner.nextLine());

		// assume real data exists
		while (scanner.hasNext()) {

			List<String> line = CSVUtils.parseLine(scanner.nextLine());
			lineNumber++;
			// A short row aborts the whole import before anything is sent, and columns beyond the
			// fifth are ignored.
			if (line.size() < 5) {
				throw new IllegalArgumentException("Invalid data on line " + lineNumber);
			}
			String nodeName = line.get(0); // dropped
			String url = line.get(1);
			String urlName = line.get(2);
			String validChecker = line.get(3);
			String nodeId = line.get(4);

			// The row is active only when the fourth column begins with U+25CB, a white circle.
			boolean isValid = validChecker.startsWith("\u25cb"); // it's not o!
			UrlMeta meta = createNewUrl(urlName, url, isValid);
			meta.setNodeId(nodeId);
			urlList.add(meta);
		}
		scanner.close();

		for (UrlMeta urlMeta : urlList) {
			log.debug("Imported {}", urlMeta);
		}
	}

	private void putToBlock() {
		URLManager urlManager = bcHandler.getUrlManager();
		urlManager.addAll(urlList, null);
	}

	private String createTransactionOnly() {
		URLManager urlManager = bcHandler.getUrlManager();
		return urlManager.getRawTransactionStr(urlList, null);
	}

	private List<UrlMeta> getUrlList() {
		return urlList;
	}

	private Logger log = LoggerFactory.getLogger(UrlImportTool.class);
	private List<UrlMeta> urlList;

	/**
	 * Builds a central-node record that runs for two years from today, then makes two new private
	 * keys. The first key's address becomes the URL id and the second's becomes the inspection
	 * address. Only the addresses are stored on the record.
	 */
	private UrlMeta createNewUrl(String name, String address, boolean active) {
		UrlMeta toInsert = new UrlMeta();

		toInsert.setName(name);
		toInsert.setAddress(address);

		toInsert.setStartDate(LocalDate.now());
		toInsert.setEndDate(toInsert.getStartDate().plusYears(2));
		toInsert.setType(NodeType.CENTRAL);
		toInsert.setActive(active);

		// generate new ECKeyPair for transaction
		String urlIdAlsoOriginalJobWalletAddress = null;
		String currentJobWalletAddress = null;

		try {
			String newPrivateKeyWIF = ECKey.createNewPrivateKey();
			urlIdAlsoOriginalJobWalletAddress = ECKey.deriveAddress(newPrivateKeyWIF);

			String currPrivateKeyWIF = ECKey.createNewPrivateKey();
			currentJobWalletAddress = ECKey.deriveAddress(currPrivateKeyWIF);

			log.info("A new private key for url {} was created.", toInsert.getAddress());
			log.info("For OriginalJob : {} \nFor CurrentJob  : {}.",
					urlIdAlsoOriginalJobWalletAddress, currentJobWalletAddress);

		} catch (MalformedInputException e) {
			// A key derivation failure is rethrown unchecked and stops the import.
			throw new RuntimeException(e);
		}

		toInsert.setUrlId(urlIdAlsoOriginalJobWalletAddress);
		toInsert.setInspectionAddress(currentJobWalletAddress);

		return toInsert;
	}

}
