package scanclient.model;

/**
 * An entity that counts its stored versions.
 */
public abstract class AbstractVersionedEntity extends AbstractUuidEntity {

	private static final long serialVersionUID = 1L;

	private int version;

	public int getVersion() {
		return version;
	}
}
