// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends LivingEntity, OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();
    int getStatistic(Statistic statistic);
    void playSound(Location location, String sound, float volume, float pitch);
    boolean canSee(Player other);
    Scoreboard getScoreboard();
    /** Never {@code null}: without an open menu the top inventory is the player's crafting grid. */
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    Spigot spigot();

    /** Spigot's extra player methods: messages as chat components. */
    interface Spigot {
        void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
