// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

/** Entity data values for the entity with that id. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet {
}
