package scanclient.util;

/**
 * File transactions of a process, each known by its handle.
 */
public final class FileTransactions {

	private FileTransactions() {
	}

	/**
	 * The handle of one file transaction.
	 */
	public static class TrxHandle {
	}
}
