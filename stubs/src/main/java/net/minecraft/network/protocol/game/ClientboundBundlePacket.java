// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/** Several packets the client handles together. */
public class ClientboundBundlePacket implements Packet {
    private final List<Packet> packets = new ArrayList<>();

    public ClientboundBundlePacket(Iterable<Packet> packets) {
        packets.forEach(this.packets::add);
    }

    public Iterable<Packet> subPackets() { return packets; }
}
