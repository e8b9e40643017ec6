// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

/** A player's server-side entity; {@code connection} is null until they are connected. */
public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;
}
