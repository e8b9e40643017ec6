// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    /** The plug-in of that name, enabled or not; {@code null} when none is installed. */
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    void disablePlugin(Plugin plugin);
}
