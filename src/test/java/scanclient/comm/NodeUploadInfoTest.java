/*
 * Exercises NodeUploadInfo, the per-batch upload record: building it from a Batch, rebuilding it
 * from a batch directory either from its saved XML or from Batch.xml, and holding an exclusive
 * lock on a file. The lock test checks exclusion across objects in one JVM and across a second
 * JVM, and that unlocking runs the holder's callback. Last errors are kept as stack-trace text.
 */
package scanclient.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daltetec.model.workflow.ProcessImpl;
import daltetec.model.workflow.WorkflowImpl;
import scanclient.model.Batch;
import scanclient.model.WNode;

class NodeUploadInfoTest {

	@TempDir
	Path dir;

	/**
	 * The node and batch values 3, "node-uuid", 5 and 42 are the ones the tests assert on after
	 * each rebuild.
	 */
	private static Batch batch(final ProcessImpl process) {
		final WNode node = new WNode();
		node.setId(3);
		node.setUuid("node-uuid");
		node.setPriority(5);
		final Batch b = new Batch();
		b.setId(42);
		b.setWorkNode(node);
		b.setProcess(process);
		return b;
	}

	private static void writeXml(final File file, final Object obj) throws IOException {
		try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
			encoder.writeObject(obj);
		}
	}

	@Test
	void recordFromBatch() {
		final ProcessImpl process = new ProcessImpl(new WorkflowImpl()) {
			@Override
			public int getVersion() {
				return 7;
			}
		};
		final NodeUploadInfo nui = new NodeUploadInfo(batch(process), false, "user", "session", "ws", "ws-uuid", true);
		assertEquals(3, nui.getNodeId());
		assertEquals("node-uuid", nui.getNodeUuid());
		assertEquals(5, nui.getNodePriority());
		assertEquals(42, nui.getBatchId());
		assertEquals(7, nui.getProcessVersion());
		assertEquals(0, new NodeUploadInfo(batch(null), false, "u", "s", "ws", "w", true).getProcessVersion());
	}

	@Test
	void createFromDirReadsRecordOrFallsBackToBatch() throws IOException {
		// The directory's name becomes the record's uuid.
		final File batchDir = Files.createDirectory(dir.resolve("batch-uuid")).toFile();
		final File recordFile = new File(batchDir, "NodeUploadInfo.xml");
		// An unreadable record file forces the fallback to Batch.xml.
		Files.writeString(recordFile.toPath(), "not xml");
		writeXml(new File(batchDir, "Batch.xml"), batch(null));

		final NodeUploadInfo rebuilt = NodeUploadInfo.createFromDir(batchDir, "ws", "ws-uuid");
		assertEquals("batch-uuid", rebuilt.getUuid());
		assertEquals(42, rebuilt.getBatchId());
		assertEquals("node-uuid", rebuilt.getNodeUuid());
		// The fallback record comes back suspended and not authorized, and takes the workstation
		// uuid from the arguments.
		assertTrue(rebuilt.isSuspend());
		assertFalse(rebuilt.isUserAuthorized());
		assertEquals("ws-uuid", rebuilt.getSubmittedAtUuid());

		rebuilt.setAttempts(2);
		writeXml(recordFile, rebuilt);
		// Once a valid record exists it is read back, so the attempts written into it (2) survive.
		assertEquals(2, NodeUploadInfo.createFromDir(batchDir, "other", "other-uuid").getAttempts());

		final File emptyDir = Files.createDirectory(dir.resolve("empty")).toFile();
		// With neither file present, rebuilding throws.
		assertThrows(RuntimeException.class, () -> NodeUploadInfo.createFromDir(emptyDir, "ws", "ws-uuid"));
	}

	@Test
	void secondLockOnSameFileFailsUntilUnlocked() throws Exception {
		final File file = dir.resolve("upload").toFile();
		final AtomicInteger firstCallbacks = new AtomicInteger();
		final AtomicInteger secondCallbacks = new AtomicInteger();
		final NodeUploadInfo first = new NodeUploadInfo();
		final NodeUploadInfo second = new NodeUploadInfo();

		assertTrue(first.lockFile(file, firstCallbacks::incrementAndGet));
		assertEquals(0, firstCallbacks.get());
		// A second holder is refused and its callback runs once at refusal; the first holder's
		// callback has not run yet.
		assertFalse(second.lockFile(file, secondCallbacks::incrementAndGet));
		assertEquals(1, secondCallbacks.get());
		assertEquals(1, lockInOtherProcess(file));

		// Unlocking runs the first holder's callback and deletes the ".lock" file next to the
		// target, after which the second holder can lock.
		first.unlockFile();
		assertEquals(1, firstCallbacks.get());
		assertFalse(new File(file.getAbsolutePath() + ".lock").exists());
		assertTrue(second.lockFile(file, secondCallbacks::incrementAndGet));
		second.unlockFile();
	}

	/**
	 * Runs OtherProcess in a new JVM; answers its exit code, 0 when it got the lock.
	 */
	private static int lockInOtherProcess(final File file) throws IOException, InterruptedException {
		// Uses the running JVM's own java binary and classpath so the child can load OtherProcess
		// and NodeUploadInfo.
		final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), OtherProcess.class.getName(),
				file.getAbsolutePath()).inheritIO().start().waitFor();
	}

	/**
	 * Its main method lets the nested class be launched by name in a child JVM.
	 */
	static class OtherProcess {
		public static void main(final String[] args) {
			System.exit(new NodeUploadInfo().lockFile(new File(args[0]), () -> {
			}) ? 0 : 1);
		}
	}

	@Test
	void lastErrorKeepsStackTrace() {
		// The stored error is the throwable's full stack-trace text, so it includes this test's
		// own frames; passing null clears it.
		final NodeUploadInfo nui = new NodeUploadInfo();
		nui.setLastError(new IllegalStateException("upload refused"));
		assertTrue(nui.getLastError().contains("IllegalStateException: upload refused"));
		assertTrue(nui.getLastError().contains("at scanclient.comm.NodeUploadInfoTest"));
		nui.setLastError((Throwable) null);
		assertNull(nui.getLastError());
	}
}
