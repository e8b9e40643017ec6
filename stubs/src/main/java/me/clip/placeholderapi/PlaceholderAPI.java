// Stand-in for PlaceholderAPI's static entry point (PlaceholderAPI is not served here).
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

import standin.plugins.PlaceholderApiStandIn;

public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /** Replaces every {@code %identifier_key%} a registered expansion answers. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return PlaceholderApiStandIn.resolve(player, text);
    }
}
