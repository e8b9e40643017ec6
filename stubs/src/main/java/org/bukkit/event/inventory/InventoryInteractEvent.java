// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends Event implements Cancellable {

    protected final InventoryView view;
    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView view) {
        this.view = view;
    }

    /** The top inventory of the view (the menu), whichever part was clicked. */
    public Inventory getInventory() { return view.getTopInventory(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
