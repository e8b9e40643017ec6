// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.network.protocol;

/** Something the server sends down a player's connection. */
public interface Packet {
}
