// Stand-in for PlaceholderAPI's expansion type (PlaceholderAPI is not served here): only the members SKTeam calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.plugins.PlaceholderApiStandIn;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers into the running PlaceholderAPI; false when it is missing or the id is taken. */
    public boolean register() {
        return PlaceholderApiStandIn.register(this);
    }
}
