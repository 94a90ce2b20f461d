/*
 * Command-line key tool with two modes. With -o and a prefix, it creates a new private key,
 * derives its hex-encoded public key and its address, and writes each to its own file named prefix
 * plus .key, .pubKey or .addr. With -q and a key file, it reads the single stored key back,
 * derives the same values and prints all three. Failures print a message and exit with status 1.
 */
package io.obnemex.kisti.forgemonitor.persistence.tool;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import io.obnemex.apache.commons.codec.binary.Hex;
import io.obnemex.coinstack.ECKey;
import io.obnemex.coinstack.exception.MalformedInputException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;

public class KeyGeneratorTool {
	private static final String EXTENSION_PK = ".key";
	private static final String EXTENSION_PUBKEY = ".pubKey";
	private static final String EXTENSION_ADDRESS = ".addr";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static void main(String[] args) {

		// Exactly two arguments are required. A first argument other than -o or -q passes both
		// checks below and ends without doing anything.
		if (args.length != 2) {
			System.out.println("Usage `KeyGenerator -o <filePrefix>` or `KeyGenrator -q <existingPrivateKeyFile>`  ");
			System.exit(1);
		}

		if ("-o".equals(args[0])) {
			generateNewPKFile(args[1]);
		} else if ("-q".equals(args[0])) {
			queryPubkeyAndAddress(args[1]);
		}

	}

	private static void queryPubkeyAndAddress(String pkFilename) {
		File pkFile = new File(pkFilename);
		Preconditions.checkArgument(pkFile.exists(), "key file " + pkFilename
				+ " doesn't exist.");

		List<String> lines = null;
		try {
			lines = Files.readLines(pkFile, UTF8);
		} catch (IOException e) {
			System.err.println("Failed to read file: " + e.getMessage());
			System.exit(1);
		}
		// lines cannot be null here because a read failure has already exited. A key file must
		// hold exactly one line, which files written by -o satisfy because writeToFile adds no
		// newline.
		if (1 != lines.size()) {
			System.err.println("Malformed private key file " + pkFilename);
			System.exit(1);
		}
		String privateKey = lines.get(0);

		try {
			String publicKey = Hex.encodeHexString(ECKey.derivePubKey(privateKey, true));
			String address = ECKey.deriveAddress(privateKey);
			System.out.println("Private Key : " + privateKey);
			System.out.println("Public Key  : " + publicKey);
			System.out.println("Wallet Addr : " + address);

		} catch (MalformedInputException e) {
			System.err.println("Malformed private key file " + pkFilename);
			System.exit(1);
		}

	}

	private static void generateNewPKFile(String prefix) {
		File pkFile = new File(prefix + EXTENSION_PK);
		// All three existence checks run before any key is made, so an existing file under any of
		// the three names stops the run with an IllegalArgumentException and nothing is
		// overwritten.
		Preconditions.checkArgument(!pkFile.exists());

		File pubkeyFile = new File(prefix + EXTENSION_PUBKEY);
		Preconditions.checkArgument(!pubkeyFile.exists());

		File addrFile = new File(prefix + EXTENSION_ADDRESS);
		Preconditions.checkArgument(!addrFile.exists());

		try {
			String privateKey = ECKey.createNewPrivateKey();
			String publicKey = Hex.encodeHexString(ECKey.derivePubKey(privateKey, true));
			String address = ECKey.deriveAddress(privateKey);

			// Files are written one after another, so a write failure on the second or third file
			// leaves the earlier ones on disk.
			writeToFile(privateKey, pkFile);
			writeToFile(publicKey, pubkeyFile);
			writeToFile(address, addrFile);
		} catch (IOException e) {
			System.err.println("Failed to write file: " + e.getMessage());
			System.exit(1);
		} catch (MalformedInputException e) { // for
												// ECKey.derivePubKey()
			System.err.println("There were some error: " + e.getMessage());
			System.exit(1);
		}

		System.out.println("Random generated pk and corresponding pubkey and wallet address is save to each file. ");
		System.out.println("private key : " + pkFile.getName());
		System.out.println("public key  : " + pubkeyFile.getName());
		System.out.println("wallet addr : " + addrFile.getName());

	}

	private static void writeToFile(String content, File file)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		Writer wt = new OutputStreamWriter(fos, UTF8);
		try {
			wt.write(content);
			wt.flush();
		} finally {
			wt.close();
		}
	}

}
