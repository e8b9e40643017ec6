// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/** The in-game side of a player's connection. */
public class ServerGamePacketListenerImpl {
    public final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /** Writes and flushes the packet into the channel, through every outbound handler. */
    public void send(Packet packet) {
        synchronized (connection.channel) {
            connection.channel.writeAndFlush(packet);
        }
    }
}
