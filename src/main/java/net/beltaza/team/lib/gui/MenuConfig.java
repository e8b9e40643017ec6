package net.beltaza.team.lib.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A menu file read once: title, layout of symbols, the list symbol and the items by key.
 * Next to the layout path ({@code menu.layout}) the file holds {@code title}, {@code list-symbol}
 * and {@code items.<key>} with {@code material}, {@code name}, {@code lore}, {@code action}
 * and {@code symbol}.
 */
public final class MenuConfig {

    /** Shown in place of an item whose material is missing or unknown. */
    private static final Material FALLBACK = Material.BARRIER;

    private final String title;
    private final Layout layout;
    private final char fillerSymbol;
    private final Map<String, ItemSpec> items;
    /** The item placed at each slot by its symbol; {@code null} where nothing is placed. */
    private final ItemSpec[] placed;

    private MenuConfig(String title, Layout layout, char fillerSymbol,
                       Map<String, ItemSpec> items, ItemSpec[] placed) {
        this.title = title;
        this.layout = layout;
        this.fillerSymbol = fillerSymbol;
        this.items = items;
        this.placed = placed;
    }

    /** Reads the menu whose layout lines sit at {@code layoutPath}; mistakes are logged, not thrown. */
    public static MenuConfig load(ConfigurationSection yaml, String layoutPath, Logger logger) {
        // Title, list symbol and items sit beside the layout, e.g. "menu.title" for "menu.layout".
        int dot = layoutPath.lastIndexOf('.');
        String base = dot < 0 ? "" : layoutPath.substring(0, dot + 1);

        String title = yaml.getString(base + "title", "");
        String where = "Menu '" + title + "': ";
        Layout layout = Layout.read(yaml.getStringList(layoutPath), where, logger);
        String filler = yaml.getString(base + "list-symbol", "-");
        char fillerSymbol = filler.isEmpty() ? '-' : filler.charAt(0);

        Map<String, ItemSpec> items = new LinkedHashMap<>();
        Map<Character, ItemSpec> bySymbol = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(base + "items");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) continue;
                Material material = material(entry.getString("material"), where + "item '" + key + "'", logger);
                ItemSpec spec = new ItemSpec(material, entry.getString("name"), entry.getStringList("lore"),
                        entry.getString("action", key));
                items.put(key, spec);
                String symbol = entry.getString("symbol", "");
                // A space marks an empty slot, so an item can never be placed on it.
                if (!symbol.isEmpty() && symbol.charAt(0) != ' ') bySymbol.put(symbol.charAt(0), spec);
            }
        }

        ItemSpec[] placed = new ItemSpec[layout.size()];
        for (int slot = 0; slot < placed.length; slot++) placed[slot] = bySymbol.get(layout.symbolAt(slot));
        return new MenuConfig(title, layout, fillerSymbol, items, placed);
    }

    private static Material material(String name, String where, Logger logger) {
        Material material = name == null ? null : Material.matchMaterial(name);
        if (material == null) {
            logger.warning(where + ": unknown material '" + name + "', showing " + FALLBACK + " instead.");
            return FALLBACK;
        }
        return material;
    }

    /** The raw title, placeholders and colour codes still in it. */
    public String title() {
        return title;
    }

    /** The height in rows: the number of layout lines. */
    public int rows() {
        return layout.rows();
    }

    /** The symbol that marks the slots a menu fills with its list entries. */
    public char fillerSymbol() {
        return fillerSymbol;
    }

    public Layout layout() {
        return layout;
    }

    /** The item of that key, or {@code null} when the file has none. */
    public ItemSpec item(String key) {
        return items.get(key);
    }

    /**
     * Puts every placed item into its slots. Slots of a skipped symbol, of a symbol without an
     * item and of an air item are left empty for the menu to fill.
     */
    public void render(Inventory inventory, Map<String, String> vars, char... skippedSymbols) {
        int size = Math.min(inventory.getSize(), placed.length);
        for (int slot = 0; slot < size; slot++) {
            ItemSpec spec = placed[slot];
            if (spec == null || skipped(layout.symbolAt(slot), skippedSymbols)) {
                inventory.setItem(slot, null);
                continue;
            }
            ItemStack item = spec.build(vars);
            inventory.setItem(slot, item.getType().isAir() ? null : item);
        }
    }

    private static boolean skipped(char symbol, char[] skippedSymbols) {
        for (char skipped : skippedSymbols) {
            if (skipped == symbol) return true;
        }
        return false;
    }

    /**
     * Shows the page each arrow leads to as its stack amount, so the numbers can be read
     * without opening the lore. {@code page} is zero-based.
     */
    public void paging(Inventory inventory, int page, int pageCount) {
        setAmount(inventory, "page_previous", Math.max(1, page));
        setAmount(inventory, "page_next", Math.max(1, Math.min(pageCount, page + 2)));
    }

    private void setAmount(Inventory inventory, String action, int amount) {
        for (int slot : slotsOfAction(action)) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            // A stack holds at most 64.
            item.setAmount(Math.min(64, amount));
            inventory.setItem(slot, item);
        }
    }

    /** The slots whose placed item has that action, in slot order. */
    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < placed.length; slot++) {
            if (placed[slot] != null && placed[slot].action().equals(action)) slots.add(slot);
        }
        return slots;
    }

    /** The action of the item placed at that slot, or {@code null}. */
    public String actionAt(int slot) {
        return slot < 0 || slot >= placed.length || placed[slot] == null ? null : placed[slot].action();
    }

    /** The layout's symbols, one per slot; a space is an empty slot. */
    public static final class Layout {

        private final List<String> lines;

        private Layout(List<String> lines) {
            this.lines = lines;
        }

        static Layout read(List<String> raw, String where, Logger logger) {
            List<String> lines = new ArrayList<>();
            for (String line : raw) {
                String value = line == null ? "" : line;
                if (value.length() != 9) {
                    logger.warning(where + "layout line '" + value + "' has " + value.length()
                            + " symbols instead of 9; it is cut or padded with empty slots.");
                    value = (value + "         ").substring(0, 9);
                }
                lines.add(value);
            }
            // A chest holds one to six rows.
            if (lines.isEmpty() || lines.size() > 6) {
                logger.warning(where + "the layout has " + lines.size() + " lines instead of 1 to 6.");
                if (lines.isEmpty()) lines.add("         ");
                else lines = new ArrayList<>(lines.subList(0, 6));
            }
            return new Layout(Collections.unmodifiableList(lines));
        }

        int rows() {
            return lines.size();
        }

        int size() {
            return lines.size() * 9;
        }

        char symbolAt(int slot) {
            return lines.get(slot / 9).charAt(slot % 9);
        }

        /** The slots marked with that symbol, in slot order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < size(); slot++) {
                if (symbolAt(slot) == symbol) slots.add(slot);
            }
            return slots;
        }
    }
}
