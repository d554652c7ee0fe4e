package scanclient.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Opens the file read-write and takes an exclusive lock on it without waiting.
	 *
	 * @return the lock with its open file, or null when another process or this JVM holds the lock
	 * @throws UncheckedIOException when the file can't be opened or locked
	 */
	public static Pair<FileLock, RandomAccessFile> tryLockFile(final File file) {
		try {
			final RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				final FileLock lock = raf.getChannel().tryLock();
				if (lock != null) {
					return new Pair<>(lock, raf);
				}
			} catch (final OverlappingFileLockException e) {
				// held by this JVM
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
	public static void unlockFile(final Pair<FileLock, RandomAccessFile> lock) {
		try (RandomAccessFile raf = lock.getSecond()) {
			lock.getFirst().release();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
