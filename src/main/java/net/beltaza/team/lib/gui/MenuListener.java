package net.beltaza.team.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.Plugin;

/** Routes clicks in the plug-in's own menus to the menu and keeps every item in place. */
public final class MenuListener implements Listener {

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory() is the top inventory even when the bottom one was clicked, so a
        // shift-click from the viewer's own inventory is cancelled too and cannot move items in.
        if (!(event.getInventory().getHolder() instanceof Menu menu) || !menu.isOwnedBy(plugin)) return;
        event.setCancelled(true);
        menu.onClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu && menu.isOwnedBy(plugin)) {
            event.setCancelled(true);
        }
    }
}
