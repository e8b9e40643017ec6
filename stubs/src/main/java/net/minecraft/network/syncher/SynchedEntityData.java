// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.network.syncher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An entity's data values by index. */
public class SynchedEntityData {
    private final Map<Integer, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        values.put(accessor.id(), value);
    }

    /** One value as sent in an entity-data packet. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }
}
