// Stand-in for the Paper/Folia scheduler API (the server host is not available here): only the members the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Work on the thread that owns a location's region. */
public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable run);
}
