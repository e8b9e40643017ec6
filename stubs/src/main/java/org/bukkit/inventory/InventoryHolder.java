// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.inventory;

/** The owner of an inventory; a menu is usually the holder of its own. */
public interface InventoryHolder {
    Inventory getInventory();
}
