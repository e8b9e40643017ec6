// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

/** A team of a scoreboard: name, colour and entries. */
public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color;

    PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public ChatFormatting getColor() { return color; }
    public void setColor(ChatFormatting color) { this.color = color; }
    /** The stand-in sends no such flag, so the setting goes nowhere. */
    public void setSeeFriendlyInvisibles(boolean see) { }
    public Collection<String> getPlayers() { return players; }
}
