// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.network.syncher;

/** How a value of entity data is written for the client. */
public interface EntityDataSerializer<T> {
}
