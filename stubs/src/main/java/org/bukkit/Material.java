// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit;

import java.util.Locale;

/** Item and block types: those the code and the packaged menus name, with every bed colour. */
public enum Material {
    AIR, STONE, PLAYER_HEAD, COMPASS, HOPPER, ARROW, GOLD_INGOT, EMERALD, DIAMOND, GOLD_BLOCK,
    IRON_SWORD, SHIELD, BARRIER, PAPER, NAME_TAG, CLOCK, CHEST, BOOK, WRITABLE_BOOK,
    WHITE_BANNER, ENDER_PEARL, RESPAWN_ANCHOR, WHITE_BED, ORANGE_BED, MAGENTA_BED, LIGHT_BLUE_BED,
    YELLOW_BED, LIME_BED, PINK_BED, GRAY_BED, LIGHT_GRAY_BED, CYAN_BED, PURPLE_BED, BLUE_BED,
    BROWN_BED, GREEN_BED, RED_BED, BLACK_BED, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    GRAY_DYE, RED_DYE;

    public boolean isAir() {
        return this == AIR;
    }

    /** The material of a name like {@code diamond_sword}, {@code minecraft:stone} or {@code Red Bed}; {@code null} when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        key = key.replaceAll("\\s+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
