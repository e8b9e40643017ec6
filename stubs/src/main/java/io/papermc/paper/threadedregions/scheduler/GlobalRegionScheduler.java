// Stand-in for the Paper/Folia scheduler API (the server host is not available here): only the members the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Work not tied to a region; Folia refuses delays below one tick. */
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
