package scanclient.model;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base of the entities that are known by a UUID, which is drawn at random when the entity is created.
 */
public abstract class AbstractUuidEntity implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String uuid = UUID.randomUUID().toString();

	public String getUuid() {
		return uuid;
	}

	/**
	 * A shallow copy that is a new entity, with a new UUID.
	 */
	@Override
	public AbstractUuidEntity clone() {
		final AbstractUuidEntity copy = shallowCopy();
		copy.uuid = UUID.randomUUID().toString();
		return copy;
	}

	/**
	 * A shallow copy that keeps the UUID, so it stands for the same entity.
	 */
	public AbstractUuidEntity backup() {
		return shallowCopy();
	}

	private AbstractUuidEntity shallowCopy() {
		try {
			return (AbstractUuidEntity) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
