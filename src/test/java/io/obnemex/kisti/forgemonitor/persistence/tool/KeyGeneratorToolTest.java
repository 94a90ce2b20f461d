/*
 * Tests the key generator tool end to end by starting it in a separate Java process. With -o it
 * writes the .key, .pubKey and .addr files under a path prefix, and with -q it prints those values
 * back from the .key file. The test rebuilds the address on its own from the public key with
 * hash160 and mainnet parameters. It also checks that a second -o on the same prefix fails without
 * touching the files, and that an unreadable key file ends with status 1.
 */
package io.obnemex.kisti.forgemonitor.persistence.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteStreams;

import io.obnemex.bitcoinj.core.Address;
import io.obnemex.bitcoinj.core.Utils;
import io.obnemex.bitcoinj.params.MainNetParams;
import io.obnemex.kisti.forgemonitor.common.misc.HashUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyGeneratorToolTest {
	@TempDir
	Path dir;

	/** Runs the tool as its users do, in a JVM of its own; returns its exit status and output. */
	private String[] run(String... args) throws Exception {
		// The four fixed entries (java binary, -cp, class path, main class) come before the tool's
		// arguments, which is why the array has 4 + args.length slots and the copy starts at index
		// 4.
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		// The child reuses this JVM's class path, so it finds the tool and its libraries without
		// any packaging step.
		command[2] = System.getProperty("java.class.path");
		command[3] = KeyGeneratorTool.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// Merging stderr into stdout means one stream holds everything, and the child cannot block
		// on an error pipe that nobody reads.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, because waiting first could hang a child
		// that is blocked writing to a full pipe.
		String output = new String(ByteStreams.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
		// Index 0 holds the exit status as text, which is why the tests compare it with "0" or
		// "1"; index 1 holds the combined output.
		return new String[] { String.valueOf(process.waitFor()), output };
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	@Test
	void generatesKeyFilesThatQueryGivesBack() throws Exception {
		String prefix = dir.resolve("node").toString();
		assertEquals("0", run("-o", prefix)[0]);
		String pubKey = read("node.pubKey");
		String address = read("node.addr");
		// the address is the mainnet P2PKH address of the compressed public key
		assertEquals(66, pubKey.length());
		assertEquals(address, new Address(MainNetParams.get(), Utils.sha256hash160(HashUtil.hexToBytes(pubKey))).toString());

		String[] query = run("-q", prefix + ".key");
		assertEquals("0", query[0]);
		// The .key file content is matched exactly as read, so a trailing newline in that file
		// would have to appear in the printed line too.
		assertTrue(query[1].contains("Private Key : " + read("node.key")));
		assertTrue(query[1].contains("Public Key  : " + pubKey));
		assertTrue(query[1].contains("Wallet Addr : " + address));

		// never overwrites
		assertNotEquals("0", run("-o", prefix)[0]);
		// The .addr file still holds the first address, so the failed run changed nothing.
		assertEquals(address, read("node.addr"));
	}

	@Test
	void malformedKeyFileEndsWithStatusOne() throws Exception {
		Files.write(dir.resolve("bad.key"), "not a key".getBytes(StandardCharsets.UTF_8));
		String[] query = run("-q", dir.resolve("bad.key").toString());
		assertEquals("1", query[0]);
		assertTrue(query[1].contains("Malformed private key file"));
	}
}
