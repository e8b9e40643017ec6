// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs work on the main thread, counted in ticks (20 a second). */
public interface BukkitScheduler {
    /** On the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
