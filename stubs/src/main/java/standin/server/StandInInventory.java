// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** A chest-style inventory with a holder and a title; counts its changes so the output can show a redraw. */
public final class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private volatile int version;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    int version() { return version; }

    @Override public int getSize() { return items.length; }
    @Override public synchronized ItemStack getItem(int slot) { return items[slot]; }

    @Override
    public synchronized void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
        version++;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(items, null);
        version++;
    }

    @Override public InventoryHolder getHolder() { return holder; }

    /** First free slot, or -1. */
    synchronized int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }

    /** {@code menu: <title>} then one line per filled slot. */
    public synchronized List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("menu: " + StandInServer.plain(title));
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) lines.add("  slot " + slot + ": " + describe(items[slot]));
        }
        return lines;
    }

    /** {@code COMPASS x2 "Name" | lore | lore}, a head with its owner: {@code PLAYER_HEAD(Alice) ...}; colour codes stripped. */
    public static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType().name());
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof SkullMeta skull && skull.getOwningPlayer() != null) {
            out.append('(').append(skull.getOwningPlayer().getName()).append(')');
        }
        if (item.getAmount() != 1) out.append(" x").append(item.getAmount());
        if (meta != null && !meta.getDisplayName().isEmpty()) out.append(" \"").append(StandInServer.plain(meta.getDisplayName())).append('"');
        if (meta != null && meta.getLore() != null) {
            for (String line : meta.getLore()) out.append(" | ").append(StandInServer.plain(line));
        }
        return out.toString();
    }

    /** What a player looks at: this inventory above the player's own. */
    record View(Inventory top, Inventory bottom) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
    }
}
