// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.inventory;

/** What a player looks at: the top inventory (menu) above their own. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
}
