package scanclient.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

public final class FileUtils {

	/**
	 * The files that this JVM holds locks on, by path. Closing any handle of a locked file drops the
	 * process's lock on it, so a held file is refused here without being opened.
	 */
	private static final Map<String, FileLock> held = new HashMap<>();

	private FileUtils() {
	}

	/**
	 * Opens the file read-write and takes an exclusive lock on it without waiting.
	 *
	 * @return the lock with its open file, or null when another process or this JVM holds the lock
	 * @throws UncheckedIOException when the file can't be opened or locked
	 */
	public static synchronized Pair<FileLock, RandomAccessFile> tryLockFile(final File file) {
		final String path = file.getAbsolutePath();
		if (held.containsKey(path)) {
			return null;
		}
		try {
			final RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				final FileLock lock = raf.getChannel().tryLock();
				if (lock != null) {
					held.put(path, lock);
					return new Pair<>(lock, raf);
				}
			} catch (final OverlappingFileLockException e) {
				// held by this JVM, outside of this class
			} catch (final IOException e) {
				raf.close();
				throw e;
			}
			raf.close();
			return null;
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Releases a lock that tryLockFile took and closes its file.
	 */
	public static synchronized void unlockFile(final Pair<FileLock, RandomAccessFile> lock) {
		held.values().remove(lock.getFirst());
		try (RandomAccessFile raf = lock.getSecond()) {
			lock.getFirst().release();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
