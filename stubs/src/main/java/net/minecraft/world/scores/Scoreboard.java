// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.Map;

/** Teams by name. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** Puts the entry into the team, out of any other team of this board. */
    public boolean addPlayerToTeam(String entry, PlayerTeam team) {
        for (PlayerTeam other : teams.values()) other.getPlayers().remove(entry);
        return team.getPlayers().add(entry);
    }
}
