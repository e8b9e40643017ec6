// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    /** The stack in the slot, or {@code null} when it is empty. */
    ItemStack getItem(int slot);
    /** {@code null} or air empties the slot. */
    void setItem(int slot, ItemStack item);
    void clear();
    InventoryHolder getHolder();
}
