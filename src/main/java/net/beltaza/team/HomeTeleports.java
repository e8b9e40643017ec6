package net.beltaza.team;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.team.lib.platform.Scheduler;
import net.beltaza.team.lib.platform.Teleports;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Führt die Teamheim-Teleports aus: Wartezeit, Abbruch bei Bewegung, Teleport auf dem Faden
 * des Spielers.
 */
public final class HomeTeleports {

    private final TeamPlugin plugin;

    /** Wer gerade wartet, samt Restsekunden. Ein Eintrag je Spieler. */
    private final Map<UUID, Session> running = new ConcurrentHashMap<>();

    /** Letzte Nutzung für den Cooldown: UUID auf epoch-millis. */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();

    public HomeTeleports(TeamPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isRunning(UUID player) {
        return running.containsKey(player);
    }

    /** Restsekunden des Cooldowns für diesen Spieler, aufgerundet; {@code 0} heißt frei. */
    public long cooldownLeft(UUID player) {
        long cooldown = plugin.settings().homeCooldownMillis;
        if (cooldown <= 0) return 0;
        Long last = lastUse.get(player);
        if (last == null) return 0;
        long left = cooldown - (System.currentTimeMillis() - last);
        // Rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2, and exactly 1000 ms gives 1.
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    /**
     * Startet die Wartezeit des Spielers für das Teamheim, oder teleportiert sofort, wenn
     * {@code bypass} gesetzt ist oder keine Wartezeit eingestellt ist.
     */
    public void start(Player player, Team team, boolean bypass) {
        TeamSettings settings = plugin.settings();
        UUID uuid = player.getUniqueId();

        // A second request during a running warmup is refused and does not restart it.
        if (running.containsKey(uuid)) {
            plugin.fail(player, "home-already-running");
            return;
        }

        Location home = resolveHome(player, team);
        if (home == null) return;

        // No cooldown check happens here.
        if (bypass || settings.homeWarmupSeconds <= 0) {
            teleport(player, home);
            return;
        }

        Session session = new Session(player, settings.homeWarmupSeconds);
        // The session is registered before its first tick, because tick() returns unless it finds
        // itself in running.
        running.put(uuid, session);
        preloadChunk(home);
        session.step();
    }

    /** Lädt den Ziel-Chunk schon während der Wartezeit, außer unter Folia. */
    private void preloadChunk(Location home) {
        // The chunk load is only a warm-up. It is skipped under Folia and without a world, and its
        // failures are ignored.
        if (Scheduler.folia() || home.getWorld() == null) return;
        Scheduler.atLocation(plugin, home, () -> {
            try { home.getWorld().getChunkAt(home); } catch (RuntimeException ignored) { }
        });
    }

    /** Holt die Koordinate des Teamheims; meldet, wenn kein Heim gesetzt oder die Welt weg ist. */
    private Location resolveHome(Player player, Team team) {
        Team.Home home = team.home();
        if (home == null) {
            plugin.fail(player, "home-not-set");
            return null;
        }
        Location here = home.location();
        if (here == null) {
            plugin.fail(player, "home-world-missing", Map.of("world", home.world()));
            return null;
        }
        return here;
    }

    /** Startet den Cooldown und teleportiert; die Erfolgsmeldung kommt erst nach dem Teleport. */
    private void teleport(Player player, Location home) {
        // The cooldown starts at the request, even if the teleport later fails.
        lastUse.put(player.getUniqueId(), System.currentTimeMillis());
        Scheduler.atEntity(plugin, player, () -> Teleports.teleport(plugin, player, home, ok -> {
            // Wer nicht angekommen ist, bekommt keine Erfolgsmeldung.
            if (!Boolean.TRUE.equals(ok)) return;
            Scheduler.atEntity(plugin, player, () -> {
                if (!player.isOnline()) return;
                plugin.msg(player, "home-teleported");
                plugin.playSound(player, "teleport-done");
            });
        }));
    }

    /** Bricht die Wartezeit eines Spielers ab; mit {@code notify} bekommt er eine Meldung. */
    public void cancel(UUID player, boolean notify) {
        // Removing first makes any tick already queued find itself unregistered and return.
        Session session = running.remove(player);
        if (session == null) return;
        session.stop();
        if (!notify) return;
        Player online = Bukkit.getPlayer(player);
        if (online != null) {
            Scheduler.atEntity(plugin, online, () -> {
                plugin.msg(online, "home-cancelled");
                plugin.playSound(online, "teleport-cancelled");
            });

        }
    }

    public void shutdown() {
        // Shutdown stops every session without sending messages.
        for (Session session : running.values()) session.stop();
        running.clear();
    }

    /** Die Wartezeit eines Spielers: Startposition und Restsekunden. Läuft auf dem Faden des Spielers. */
    private final class Session {
        private final Player player;
        /**
         * The start point is taken at the first tick, so movement before that is not counted.
         */
        private Location origin; // Beim ersten Tick erfasst
        private int secondsLeft;
        /** Der nächste geplante Schritt. */
        private volatile Scheduler.Task pending;
        /** Gesetzt, sobald die Wartezeit beendet ist. */
        private volatile boolean stopped;

        private Session(Player player, int secondsLeft) {
            this.player = player;
            this.secondsLeft = secondsLeft;
        }

        /** Führt den nächsten Schritt auf dem Faden des Spielers aus. */
        private void step() {
            Scheduler.atEntity(plugin, player, this::tick);
        }

        private void finish() {
            // Only removes the mapping if it still points to this session, so a newer session of
            // the same player stays.
            running.remove(player.getUniqueId(), this);
            stop();
        }

        private void stop() {
            stopped = true;
            Scheduler.Task task = pending;
            pending = null;
            if (task != null) task.cancel();
        }

        private void tick() {
            UUID uuid = player.getUniqueId();
            // Stale ticks after cancel, finish or replacement end here.
            if (stopped || running.get(uuid) != this) return;

            if (!player.isOnline()) {
                finish();
                return;
            }

            Location now = player.getLocation();
            if (origin == null) {
                origin = now.clone();
            } else if (plugin.settings().homeCancelOnMove
                    && moved(origin, now, plugin.settings().homeMoveDistanceSquared)) {
                finish();
                plugin.msg(player, "home-cancelled");
                plugin.playSound(player, "teleport-cancelled");
                return;
            }

            // A warmup of 3 shows 3, 2 and 1, and the fourth tick teleports, about 3 seconds after
            // the first message.
            if (secondsLeft <= 0) {
                // Das Team erst jetzt nachschlagen.
                Team team = plugin.teams().of(uuid);
                finish();
                if (team == null) {
                    plugin.fail(player, "no-team");
                    return;
                }
                Location home = resolveHome(player, team);
                if (home != null) teleport(player, home);
                return;
            }

            plugin.msg(player, "home-warmup", Map.of("seconds", String.valueOf(secondsLeft)));
            plugin.playSound(player, "teleport-tick");
            secondsLeft--;
            // 20 ticks make one second at the normal tick rate. step() moves the next tick back
            // onto the player's thread.
            pending = Scheduler.later(plugin, this::step, 20L);
        }
    }

    /** Ob sich der Spieler weiter als erlaubt bewegt oder die Welt gewechselt hat. */
    private static boolean moved(Location a, Location b, double maxDistanceSquared) {
        // A null world or a world change always counts as movement.
        if (b.getWorld() == null || !b.getWorld().equals(a.getWorld())) return true;
        return b.distanceSquared(a) > maxDistanceSquared;
    }
}
