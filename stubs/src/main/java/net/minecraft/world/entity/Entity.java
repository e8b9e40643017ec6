// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;

/** An entity with its synched data; index 0 is the shared-flags byte, 0 to start with. */
public abstract class Entity {
    private static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() { };
    private static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0, BYTE);

    protected final SynchedEntityData entityData = new SynchedEntityData();

    protected Entity() {
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) 0);
    }

    public SynchedEntityData getEntityData() { return entityData; }

    /** For the stand-in runtime: changes the shared flags and returns them as a value to send. */
    public SynchedEntityData.DataValue<Byte> changeSharedFlags(byte flags) {
        entityData.set(DATA_SHARED_FLAGS_ID, flags);
        return SynchedEntityData.DataValue.create(DATA_SHARED_FLAGS_ID, flags);
    }
}
