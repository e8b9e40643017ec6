// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.network.syncher;

/** One slot of entity data: its index and serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
