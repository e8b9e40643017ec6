// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A click in an open view. Raw slots count the top inventory first, then the player's own. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public ClickType getClick() { return click; }

    /** The inventory the raw slot lies in, or {@code null} for a click outside the window. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        int top = view.getTopInventory().getSize();
        return rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
    }

    /** The slot index inside the clicked inventory. */
    public int getSlot() {
        int top = view.getTopInventory().getSize();
        return rawSlot < top ? rawSlot : rawSlot - top;
    }
}
