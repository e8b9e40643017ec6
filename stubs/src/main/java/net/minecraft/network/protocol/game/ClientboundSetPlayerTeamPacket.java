// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.PlayerTeam;

/** A team added (with its entries), changed or removed on the client. */
public final class ClientboundSetPlayerTeamPacket implements Packet {
    /** What the packet does: add, modify or remove. */
    public enum Method { ADD, MODIFY, REMOVE }

    private final Method method;
    private final String name;
    private final ChatFormatting color;
    private final List<String> players;

    private ClientboundSetPlayerTeamPacket(Method method, PlayerTeam team, List<String> players) {
        this.method = method;
        this.name = team.getName();
        this.color = team.getColor();
        this.players = players;
    }

    /** {@code create}: the team is new and its entries go along; otherwise only its settings change. */
    public static ClientboundSetPlayerTeamPacket createAddOrModifyPacket(PlayerTeam team, boolean create) {
        return new ClientboundSetPlayerTeamPacket(create ? Method.ADD : Method.MODIFY, team,
                create ? List.copyOf(team.getPlayers()) : List.of());
    }

    public static ClientboundSetPlayerTeamPacket createRemovePacket(PlayerTeam team) {
        return new ClientboundSetPlayerTeamPacket(Method.REMOVE, team, List.of());
    }

    public Method getMethod() { return method; }
    public String getName() { return name; }
    public ChatFormatting getColor() { return color; }
    public List<String> getPlayers() { return players; }
}
