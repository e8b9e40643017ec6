// Stand-in for the Paper/Folia scheduler API (the server host is not available here): only the members the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Work on the thread that owns an entity; it follows the entity between regions. */
public interface EntityScheduler {
    /**
     * Runs the task on the next tick; {@code retired} runs instead when the entity is gone by then.
     * {@code null} when the entity is already gone.
     */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
