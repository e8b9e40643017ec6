// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;

/** What the server remembers of a player across sessions: name, op, grants, statistics, last position. */
public final class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final UUID id;
    /** Order of first join; picks the default loopback address. */
    final int number;
    volatile String name;
    volatile boolean op;
    volatile Location lastLocation;
    final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);

    StandInOfflinePlayer(StandInServer server, UUID id, String name, int number) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.number = number;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(id) != null; }

    synchronized int statistic(Statistic statistic) { return statistics.getOrDefault(statistic, 0); }
    synchronized void setStatistic(Statistic statistic, int value) { statistics.put(statistic, value); }
    synchronized void increment(Statistic statistic, int by) { statistics.merge(statistic, by, Integer::sum); }
}
