// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import standin.server.entity.CraftEntity;

/**
 * The tick scheduler. Tasks run on the thread that calls {@link StandInServer#tick(int)}; they may be
 * scheduled from any thread. This server is not Folia: the region, global and entity schedulers are
 * the same tick queue.
 */
public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler {

    private final StandInServer server;
    private final PriorityQueue<Job> queue = new PriorityQueue<>(
            Comparator.comparingLong((Job j) -> j.due).thenComparingInt(j -> j.id));
    private final List<Job> all = new ArrayList<>();
    private int ids;
    private volatile long now;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    long now() { return now; }

    long advance() { return ++now; }

    /** One scheduled task; it is both a Bukkit task and a Paper/Folia task. */
    public final class Job implements BukkitTask, ScheduledTask {
        private final int id;
        private final Plugin plugin;
        private final long period;
        private Runnable body;
        private long due;
        private volatile boolean cancelled;

        private Job(int id, Plugin plugin, long due, long period) {
            this.id = id;
            this.plugin = plugin;
            this.due = due;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private Job schedule(Plugin plugin, long delay, long period, Consumer<Job> body) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        // A disabled plug-in gets IllegalStateException in this stub, whereas Bukkit's scheduler
        // throws IllegalPluginAccessException, which is not an IllegalStateException, so code
        // catching the one will not catch the other.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        synchronized (this) {
            Job job = new Job(++ids, plugin, now + Math.max(1L, delay), period == 0 ? 1 : Math.max(-1L, period));
            job.body = () -> body.accept(job);
            queue.add(job);
            all.add(job);
            return job;
        }
    }

    /** Runs every task due by {@code tick}, in due order; repeating tasks are queued again. */
    void runDue(long tick) {
        while (true) {
            Job job;
            synchronized (this) {
                job = queue.peek();
                if (job == null || job.due > tick) return;
                queue.poll();
            }
            if (job.cancelled) {
                forget(job);
                continue;
            }
            try {
                job.body.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + job.id + " for "
                        + job.plugin.getDescription().getFullName() + " generated an exception", t);
            }
            synchronized (this) {
                if (job.period > 0 && !job.cancelled) {
                    job.due = tick + job.period;
                    queue.add(job);
                } else {
                    all.remove(job);
                }
            }
        }
    }

    private synchronized void forget(Job job) {
        all.remove(job);
    }

    synchronized void cancelAll() {
        for (Job job : all) job.cancelled = true;
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Job job : all) if (job.plugin == plugin) job.cancelled = true;
    }

    // ---- Bukkit ----------------------------------------------------------------------------

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, 1, -1, j -> task.run()); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, delay, -1, j -> task.run()); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, delay, period, j -> task.run());
    }

    // ---- Paper / Folia ---------------------------------------------------------------------

    @Override public void execute(Plugin plugin, Runnable run) { schedule(plugin, 1, -1, j -> run.run()); }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return schedule(plugin, delayTicks, -1, task::accept);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1 || periodTicks < 1) throw new IllegalArgumentException("Ticks may not be <= 0");
        return schedule(plugin, initialDelayTicks, periodTicks, task::accept);
    }

    @Override public void execute(Plugin plugin, Location location, Runnable run) { schedule(plugin, 1, -1, j -> run.run()); }

    /** The entity's scheduler: its tasks run on the next tick while the entity is still there, {@code retired} otherwise. */
    public EntityScheduler entity(CraftEntity entity) {
        return (plugin, task, retired) -> {
            if (!entity.isValid()) return null;
            return schedule(plugin, 1, -1, job -> {
                if (entity.isValid()) task.accept(job);
                else if (retired != null) retired.run();
            });
        };
    }
}
