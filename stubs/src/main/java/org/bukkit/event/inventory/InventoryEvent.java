// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {

    protected final InventoryView view;

    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() { return view; }

    /** The top inventory of the view (the menu), whichever part was clicked. */
    public Inventory getInventory() { return view.getTopInventory(); }
}
