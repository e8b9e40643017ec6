package net.beltaza.team.lib.platform;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Teleports that work on Folia, where a player may only be moved asynchronously. */
public final class Teleports {

    private Teleports() { }

    /**
     * Moves the player and then tells {@code done} whether it worked. Outside Folia that happens
     * at once; on Folia when the teleport completes, on whatever thread completes it.
     */
    public static void teleport(Plugin plugin, Player player, Location location, Consumer<Boolean> done) {
        if (Scheduler.folia()) {
            player.teleportAsync(location).thenAccept(done);
            return;
        }
        done.accept(player.teleport(location));
    }
}
