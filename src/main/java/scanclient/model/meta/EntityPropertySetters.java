/*
 * Replaces the UUID of any AbstractUuidEntity by writing its private uuid field through
 * reflection, and rethrows any reflective failure as IllegalStateException.
 */
package scanclient.model.meta;

import java.lang.reflect.Field;

import scanclient.model.AbstractUuidEntity;

/**
 * Sets entity properties that the entities themselves keep read-only.
 */
public final class EntityPropertySetters {

	private EntityPropertySetters() {
	}

	public static void setUuid(final AbstractUuidEntity entity, final String uuid) {
		try {
			// Looked up on the base class itself, since getDeclaredField ignores inherited fields.
			final Field field = AbstractUuidEntity.class.getDeclaredField("uuid");
			field.setAccessible(true);
			field.set(entity, uuid);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
