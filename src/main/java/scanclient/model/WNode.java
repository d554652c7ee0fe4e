/*
 * Holds a batch's work node as plain mutable properties, a numeric id, a uuid string and a
 * priority, each read and written through its own getter and setter.
 */
package scanclient.model;

/**
 * The work node that a batch belongs to.
 */
public class WNode {

	private long id;

	private String uuid;

	private int priority;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}
}
