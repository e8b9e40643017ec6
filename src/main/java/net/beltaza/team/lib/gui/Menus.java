package net.beltaza.team.lib.gui;

import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Helpers over the menus players have open. */
public final class Menus {

    private Menus() { }

    /**
     * Closes the open inventory of every online player whose top inventory's holder matches
     * {@code filter}. The filter does the owner check; {@code plugin} names the caller.
     */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> filter) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (filter.test(player.getOpenInventory().getTopInventory().getHolder())) {
                player.closeInventory();
            }
        }
    }
}
