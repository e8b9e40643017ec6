package net.beltaza.team.lib.gui;

import net.beltaza.team.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * A chest menu shown to one viewer. The menu is the holder of its own inventory, so
 * {@link MenuListener} finds it again from any click.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;

    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    /** The raw title; colour codes are turned into the server's codes on open. */
    protected abstract String title();

    /** The height in rows of nine slots. */
    protected abstract int rows();

    /** Fills the inventory; runs on open and on every refresh. */
    protected abstract void draw();

    /** Handles a click in the open menu. The event is already cancelled. */
    protected abstract void onClick(InventoryClickEvent event);

    /** Builds a fresh inventory with the current title, draws it and shows it to the viewer. */
    public void open() {
        inventory = create();
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws again into the same inventory; the title stays as it was opened. */
    public void refresh() {
        getInventory().clear();
        draw();
    }

    @Override
    public Inventory getInventory() {
        // Created lazily so a subclass may draw into it before open() was called.
        if (inventory == null) inventory = create();
        return inventory;
    }

    /** Whether the click hit this menu's slots rather than the viewer's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getClickedInventory() == getInventory();
    }

    /**
     * Whether this menu's class was loaded by the given plug-in. After a reload another
     * instance of the same plug-in has its own class loader, so its menus do not match.
     */
    public boolean isOwnedBy(Plugin plugin) {
        return getClass().getClassLoader() == plugin.getClass().getClassLoader();
    }

    private Inventory create() {
        return Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
    }
}
