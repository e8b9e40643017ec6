// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** A stack of items: type, amount and its meta (name, lore, skull owner). */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount = 1;
    private Meta meta;

    public ItemStack(Material type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta to change and set back; {@code null} for air. A player head gives a {@link SkullMeta}. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : (type == Material.PLAYER_HEAD ? new Skull() : new Meta());
    }

    /** Stores a copy of the meta; {@code false} when it does not fit the type. */
    public boolean setItemMeta(ItemMeta value) {
        if (value == null) {
            meta = null;
            return true;
        }
        if (type.isAir() || !(value instanceof Meta m) || (m instanceof Skull) != (type == Material.PLAYER_HEAD)) return false;
        meta = m.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.amount = amount;
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    private static class Meta implements ItemMeta, Cloneable {
        String name;
        List<String> lore;

        @Override public String getDisplayName() { return name == null ? "" : name; }
        @Override public void setDisplayName(String name) { this.name = name; }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.lore = lore == null ? null : new ArrayList<>(lore);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final class Skull extends Meta implements SkullMeta {
        OfflinePlayer owner;

        @Override public OfflinePlayer getOwningPlayer() { return owner; }
        @Override public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
        @Override public Skull clone() { return (Skull) super.clone(); }
    }
}
