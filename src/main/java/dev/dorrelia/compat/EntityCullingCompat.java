/*
 * Temporarily turns on the Entity Culling mod's two skip flags, for entities and for block
 * entities, by reflection, and hands back a Session that puts the earlier values back when closed.
 * suspend reads the mod's static instance and then its config, records both old booleans and sets
 * both to true. If anything fails, it rolls back only what it already wrote and returns the shared
 * no-op session. Callers should close the returned session, for example with try-with-resources,
 * so the user's settings come back after the capture.
 */
package dev.dorrelia.compat;

import dev.dorrelia.DorreLiaClient;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class EntityCullingCompat {
	private EntityCullingCompat() {
	}

	public static Session suspend() {
		if (!FabricLoader.getInstance().isModLoaded("entityculling")) {
			return Session.NO_OP;
		}
		Object config = null;
		Field entities = null;
		Field blockEntities = null;
		boolean oldEntities = false;
		boolean oldBlockEntities = false;
		// These flags record which writes actually happened, so the catch block reverts only
		// those. For example, if setting the block-entity flag throws, only the entity flag is
		// restored.
		boolean changedEntities = false;
		boolean changedBlockEntities = false;
		try {
			Class<?> mod = Class.forName("dev.tr7zw.entityculling.EntityCullingModBase");
			Object instance = findField(mod, "instance").get(null);
			// A null static instance means there is no live mod object yet, so nothing is touched.
			if (instance == null) {
				return Session.NO_OP;
			}

			config = findField(mod, "config").get(instance);
			entities = findField(config.getClass(), "skipEntityCulling");
			blockEntities = findField(config.getClass(), "skipBlockEntityCulling");
			oldEntities = entities.getBoolean(config);
			oldBlockEntities = blockEntities.getBoolean(config);

			entities.setBoolean(config, true);
			changedEntities = true;
			blockEntities.setBoolean(config, true);
			changedBlockEntities = true;
			return new Session(config, entities, blockEntities, oldEntities, oldBlockEntities);
		} catch (Throwable throwable) {
			// Rolls back in the reverse order of the writes.
			restoreField(config, blockEntities, oldBlockEntities, changedBlockEntities, "block-entity");
			restoreField(config, entities, oldEntities, changedEntities, "entity");
			DorreLiaClient.LOGGER.debug("Entity Culling capture compatibility is unavailable", throwable);
			return Session.NO_OP;
		}
	}

	/**
	 * Walks from the given class up through its superclasses and returns the first declared field
	 * with this name that can be made accessible. An inaccessible match throws inside the try and
	 * is swallowed, so the search goes on to the superclass. It only fails once the hierarchy is
	 * exhausted.
	 */
	private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			try {
				Field field = current.getDeclaredField(name);
				if (!field.trySetAccessible()) {
					throw new NoSuchFieldException("Cannot access " + current.getName() + "." + name);
				}
				return field;
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Does nothing unless a write was recorded and both the target and the field exist. A failed
	 * write is logged rather than thrown, so one failed restore never stops the other.
	 */
	private static void restoreField(Object instance, Field field, boolean value, boolean changed, String description) {
		if (!changed || instance == null || field == null) {
			return;
		}
		try {
			field.setBoolean(instance, value);
		} catch (Throwable throwable) {
			DorreLiaClient.LOGGER.warn("Could not restore Entity Culling's {} setting", description, throwable);
		}
	}

	@Environment(EnvType.CLIENT)
	public static final class Session implements AutoCloseable {
		/**
		 * Its config is null, so close returns at once and this shared instance never writes
		 * anything.
		 */
		private static final Session NO_OP = new Session(null, null, null, false, false);
		private final Object config;
		private final Field entities;
		private final Field blockEntities;
		private final boolean entitiesValue;
		private final boolean blockEntitiesValue;

		private Session(Object config, Field entities, Field blockEntities, boolean entitiesValue, boolean blockEntitiesValue) {
			this.config = config;
			this.entities = entities;
			this.blockEntities = blockEntities;
			this.entitiesValue = entitiesValue;
			this.blockEntitiesValue = blockEntitiesValue;
		}

		/**
		 * Writes back the values captured in suspend. Calling it again just rewrites the same
		 * values.
		 */
		@Override
		public void close() {
			if (config == null) {
				return;
			}
			restoreField(config, entities, entitiesValue, true, "entity");
			restoreField(config, blockEntities, blockEntitiesValue, true, "block-entity");
		}
	}
}
