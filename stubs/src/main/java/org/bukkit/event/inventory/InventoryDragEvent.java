// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** Items spread over slots of the view by dragging. */
public class InventoryDragEvent extends InventoryInteractEvent {

    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
