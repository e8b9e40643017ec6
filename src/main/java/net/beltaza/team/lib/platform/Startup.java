package net.beltaza.team.lib.platform;

import org.bukkit.plugin.Plugin;

/** The line that tells the server log a start went through. */
public final class Startup {

    private Startup() { }

    /** Logs that the plug-in has finished enabling, with its version. */
    public static void announce(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled.");
    }
}
