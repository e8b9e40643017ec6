package net.beltaza.team.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.team.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** One configured menu item: what it looks like and the action a click on it means. */
public final class ItemSpec {

    private final Material material;
    /** The raw display name, or {@code null} to keep the material's own name. */
    private final String name;
    private final List<String> lore;
    private final String action;

    ItemSpec(Material material, String name, List<String> lore, String action) {
        this.material = material;
        this.name = name;
        this.lore = List.copyOf(lore);
        this.action = action;
    }

    /** A new stack with the placeholders filled in and colour codes applied. */
    public ItemStack build(Map<String, String> vars) {
        ItemStack item = new ItemStack(material);
        // Air has no meta; callers clear the slot for it.
        if (material.isAir()) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // Colours are applied after the placeholders, since labels put in through them carry codes.
        if (name != null) meta.setDisplayName(Text.item(Text.apply(name, vars)));
        if (!lore.isEmpty()) {
            List<String> lines = new ArrayList<>(lore.size());
            for (String raw : lore) {
                String line = Text.apply(raw, vars);
                // A line that only held placeholders resolving to nothing (an empty hint) is
                // dropped; a line left blank in the file stays as a spacer.
                if (line.isEmpty() && !raw.isEmpty()) continue;
                lines.add(Text.item(line));
            }
            meta.setLore(lines);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** What a click on this item does; the item's key unless the file names another. */
    public String action() {
        return action;
    }
}
