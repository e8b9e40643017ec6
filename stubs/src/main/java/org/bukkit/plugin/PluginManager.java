// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    /** The plug-in of that name, enabled or not; {@code null} when none is installed. */
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
}
