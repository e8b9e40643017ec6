// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    World getWorld(String name);
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    /** Paper/Folia: work not tied to a region. */
    GlobalRegionScheduler getGlobalRegionScheduler();
    /** Paper/Folia: work on the thread that owns a location. */
    RegionScheduler getRegionScheduler();
    /** A command by name or alias, {@code null} when none is registered. */
    PluginCommand getPluginCommand(String name);
    Inventory createInventory(InventoryHolder holder, int size, String title);
}
