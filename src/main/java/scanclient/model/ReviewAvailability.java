package scanclient.model;

/**
 * Who may review the scans of a batch.
 */
public enum ReviewAvailability {
	NONE,
	SCANNING_USER,
	ALL_USERS
}
