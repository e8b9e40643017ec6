package net.beltaza.team.lib.platform;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Player helpers that respect Folia's thread rules. */
public final class Players {

    private Players() { }

    /** Whether {@code viewer} may see {@code target} (vanish plug-ins hide players this way). */
    public static boolean canSee(Player viewer, Player target) {
        return viewer.canSee(target);
    }

    /**
     * Runs {@code action} for every online player: right here outside Folia, on Folia on each
     * player's own thread (so later, and not in order).
     */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (Scheduler.folia()) {
                Scheduler.atEntity(plugin, player, () -> action.accept(player));
            } else {
                action.accept(player);
            }
        }
    }
}
