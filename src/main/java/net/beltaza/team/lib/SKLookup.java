package net.beltaza.team.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Finds installed plug-ins by name, for the static shortcuts other plug-ins call. */
public final class SKLookup {

    private SKLookup() { }

    /** The plug-in registered under {@code name}, or {@code null} when none is installed. */
    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
