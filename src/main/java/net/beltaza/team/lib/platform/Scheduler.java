package net.beltaza.team.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs work on the right thread. Folia has no main thread: an entity's work runs on its region's
 * scheduler, a location's on that region's, and everything else on the global region. Elsewhere
 * all of it goes through Bukkit's scheduler on the main thread.
 *
 * <p>Delays and periods are in ticks (20 a second). Folia refuses delays below one tick.
 */
public final class Scheduler {

    /** A scheduled task that can be stopped. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = detectFolia();

    private Scheduler() { }

    /** Whether the server runs Folia's regionised threads. */
    public static boolean folia() {
        return FOLIA;
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Repeats {@code work} every {@code period} ticks, first after {@code delay}; not tied to a region. */
    public static Task timer(Plugin plugin, Runnable work, long delay, long period) {
        if (FOLIA) {
            ScheduledTask task = plugin.getServer().getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, scheduled -> work.run(), Math.max(1L, delay), Math.max(1L, period));
            return task::cancel;
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, work, delay, period);
        return task::cancel;
    }

    /** Runs {@code work} once after {@code delay} ticks; not tied to a region. */
    public static Task later(Plugin plugin, Runnable work, long delay) {
        if (FOLIA) {
            ScheduledTask task = plugin.getServer().getGlobalRegionScheduler()
                    .runDelayed(plugin, scheduled -> work.run(), Math.max(1L, delay));
            return task::cancel;
        }
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, work, delay);
        return task::cancel;
    }

    /**
     * Runs {@code work} on the thread that owns the entity, on the next tick. On Folia nothing
     * runs when the entity is gone by then (a player who left).
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable work) {
        if (FOLIA) {
            entity.getScheduler().run(plugin, scheduled -> work.run(), null);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, work);
    }

    /** Runs {@code work} on the thread that owns the location's region. */
    public static void atLocation(Plugin plugin, Location location, Runnable work) {
        if (FOLIA) {
            plugin.getServer().getRegionScheduler().execute(plugin, location, work);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, work);
    }

    /** Runs {@code work} on the global region (the main thread outside Folia). */
    public static void global(Plugin plugin, Runnable work) {
        if (FOLIA) {
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, work);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, work);
    }
}
