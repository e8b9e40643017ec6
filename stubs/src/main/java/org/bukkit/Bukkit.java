// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    /** Set by the stand-in runtime when a server starts (and cleared when it stops). */
    public static void setServer(Server value) { server = value; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }
}
