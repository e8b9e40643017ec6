// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends LivingEntity {
    /** Never {@code null}: without an open menu the top inventory is the player's crafting grid. */
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
}
