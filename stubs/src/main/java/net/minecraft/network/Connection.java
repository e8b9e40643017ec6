// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.network;

import io.netty.channel.Channel;

/** A player's network connection: its netty channel. */
public class Connection {
    public Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }
}
