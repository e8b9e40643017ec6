package net.beltaza.team;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.team.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The team points.
 *
 * <p>Points live on the team ({@link Team#points()}); {@link #total} adds
 * the share of the team bank on top.
 *
 * <p>What this class owns is
 *
 * <ul>
 *   <li>the anti-farm protection of kill points (pair-based cooldown),</li>
 *   <li>the playtime tick,</li>
 *   <li>the ranking snapshot that menus and placeholders share.</li>
 * </ul>
 */
public final class TeamScore {

    /** One ranking position - everything a leaderboard line needs to show. */
    public record Entry(Team team, int rank, String name, String leader, long score, int members) {
    }

    /**
     * The ranking - ordered best first and indexed by team at the same time,
     * so it can be walked in order or asked for one team's position without
     * a scan.
     */
    public record Ranking(List<Entry> entries, Map<Team, Entry> byTeam) {
        static final Ranking EMPTY = new Ranking(List.of(), Map.of());

        /** {@code null} when the team is not in this snapshot. */
        public Entry of(Team team) {
            return team == null ? null : byTeam.get(team);
        }

        /** One-based, {@code null} outside the ranking. */
        public Entry at(int rank) {
            // Example: rank 1 is entries.get(0), and 0 or anything past the size yields null.
            return rank < 1 || rank > entries.size() ? null : entries.get(rank - 1);
        }
    }

    private final TeamPlugin plugin;

    /**
     * {@code "<killer key>|<victim uuid>" -> last time this pair counted}. The
     * killer key is the killer's team, or the killer himself when teamless.
     */
    private final Map<String, Long> lastCounted = new ConcurrentHashMap<>();

    /** Accumulating minutes per player - the playtime points. */
    private final Map<UUID, Integer> minutesOnline = new ConcurrentHashMap<>();

    private volatile Ranking snapshot = Ranking.EMPTY;

    public TeamScore(TeamPlugin plugin) {
        this.plugin = plugin;
    }

    // ========================================================================
    // the score as such
    // ========================================================================

    /**
     * What a team is worth right now - its points plus the bank share
     * ({@code floor(balance / per) * points}; off when either setting is zero).
     */
    public long total(Team team) {
        TeamSettings s = plugin.settings();
        long bankPoints = 0;
        if (s.scoreBankPoints != 0 && s.scoreBankPer > 0) {
            // Example: balance 2500, per 1000 and 5 points give floor(2.5) * 5 = 10 bank points.
            bankPoints = (long) Math.floor(team.balance() / s.scoreBankPer) * s.scoreBankPoints;
        }
        return team.points() + bankPoints;
    }

    // ========================================================================
    // counters
    // ========================================================================

    /** Awards the points for a death. */
    public void onDeath(Player victim, Player killer) {
        TeamSettings s = plugin.settings();
        if (!s.scoreEnabled) {
            return;
        }
        TeamStore store = plugin.teams();
        Team victimTeam = store.of(victim.getUniqueId());

        if (killer == null || killer.getUniqueId().equals(victim.getUniqueId())) {
            // no killer or suicide
            if (victimTeam != null && s.scoreDeathOther != 0) {
                long awarded = store.credit(victimTeam, victim.getUniqueId(), s.scoreDeathOther,
                        !s.scoreAllowNegative, false, false);
                tellVictim(victim, awarded);
            }
            return;
        }

        Team killerTeam = store.of(killer.getUniqueId());
        if (killerTeam == null && victimTeam == null) {
            // no team involved at all
            return;
        }
        // The same-team and ally check applies only when both teams exist. A teamless killer earns
        // nothing here, but a teamed victim can still lose points below.
        if (killerTeam != null && victimTeam != null
                && (killerTeam == victimTeam
                        || s.alliesEnabled && killerTeam.isAlly(victimTeam))) {
            // no points for killing teammates or allies
            return;
        }

        if (s.scoreBlockSameAddress && sameAddress(killer, victim)) {
            // two accounts on one IP - the classic farm
            return;
        }

        // while the cooldown of this killer/victim pair runs nothing is counted
        long now = System.currentTimeMillis();
        // The key prefixes "t:" and "p:" keep team ids and player UUIDs apart. Every member of a
        // team shares one cooldown per victim, while a teamless killer has his own.
        String pairKey = (killerTeam != null ? "t:" + killerTeam.id() : "p:" + killer.getUniqueId())
                + "|" + victim.getUniqueId();
        final long cooldown = s.scoreVictimCooldownMillis;
        long[] cooldownLeft = {0};
        // compute runs atomically per key, so two deaths at once cannot both pass the check.
        // Inside a running cooldown the old timestamp is kept, so repeated kills never extend the
        // wait. The one-element array carries the remaining time out of the lambda.
        lastCounted.compute(pairKey, (k, last) -> {
            if (cooldown > 0 && last != null && now - last < cooldown) {
                cooldownLeft[0] = cooldown - (now - last);
                return last;
            }
            return now;
        });
        if (cooldownLeft[0] > 0) {
            // tell a teamed killer why no points came
            long baseAmount = victimTeam == null ? s.scoreKillTeamless : s.scoreKill;
            if (killerTeam != null && baseAmount > 0) {
                var placeholders = Map.of("player", victim.getName(),
                        "minutes", String.valueOf((cooldownLeft[0] + 59_999) / 60_000));
                // sent on the killer's own thread
                Scheduler.atEntity(plugin, killer, () -> plugin.msg(killer, "score-cooldown", placeholders));
            }
            return;
        }

        if (killerTeam != null) {
            long awarded = victimTeam == null ? s.scoreKillTeamless : s.scoreKill;
            if (awarded != 0) {
                var placeholders = Map.of(
                        "points", String.valueOf(Math.abs(store.credit(killerTeam, killer.getUniqueId(), awarded,
                                !s.scoreAllowNegative, true, false))),
                        "player", victim.getName());
                Scheduler.atEntity(plugin, killer, () -> plugin.msg(killer, "score-kill", placeholders));
            }
        }
        if (victimTeam != null && s.scoreDeath != 0) {
            tellVictim(victim, store.credit(victimTeam, victim.getUniqueId(), s.scoreDeath,
                    !s.scoreAllowNegative, false, true));
        }
    }

    /** Tells the victim only about a loss of points. */
    private void tellVictim(Player victim, long awarded) {
        // Gains and zero are not reported to the victim.
        if (awarded < 0) {
            plugin.msg(victim, "score-death", Map.of("points", String.valueOf(-awarded)));
        }
    }

    private static boolean sameAddress(Player first, Player second) {
        String ipA = address(first);
        String ipB = address(second);
        // An unresolvable address is empty and never matches, so two such players are not treated
        // as one address.
        return !ipA.isEmpty() && ipA.equals(ipB);
    }

    private static String address(Player player) {
        InetSocketAddress address = player.getAddress();
        return address != null && address.getAddress() != null ? address.getAddress().getHostAddress() : "";
    }

    /**
     * One-minute tick: counts minutes for every online player in a team and
     * credits the playtime points once enough minutes have been collected.
     */
    public void tickPlaytime() {
        TeamSettings s = plugin.settings();
        if (!s.scoreEnabled || s.scorePlaytimePoints == 0) {
            minutesOnline.clear();
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            Team team = plugin.teams().of(uuid);
            if (team == null) {
                minutesOnline.remove(uuid);
                continue;
            }
            // merge returns the new count. With scorePlaytimeMinutes at 30 the payout comes on the
            // 30th tick and the counter starts over. A value of 1 or less pays on every tick.
            if (minutesOnline.merge(uuid, 1, Integer::sum) < s.scorePlaytimeMinutes) {
                continue;
            }
            minutesOnline.remove(uuid);
            // silent - no message per payout
            plugin.teams().credit(team, uuid, s.scorePlaytimePoints, !s.scoreAllowNegative, false, false);
        }
    }

    /** Someone who left has no minute owed. */
    public void forget(UUID uuid) {
        minutesOnline.remove(uuid);
    }

    /** Removes every pair whose cooldown has already expired. */
    public void purge() {
        long cooldown = plugin.settings().scoreVictimCooldownMillis;
        long now = System.currentTimeMillis();
        // With a cooldown of 0 every entry matches, so the map is emptied on each upkeep run.
        lastCounted.values().removeIf(last -> now - last >= cooldown);
    }

    // ========================================================================
    // the ranking
    // ========================================================================

    /** Rebuilds the ranking of all teams and stores it as the current snapshot. */
    public Ranking ranking() {
        List<Team> all = new ArrayList<>(plugin.teams().all());

        // totals are computed once per team, not per comparison
        Map<Team, Long> totals = new HashMap<>();
        for (Team team : all) {
            totals.put(team, total(team));
        }
        // Ranks are positions, not shared places. Teams with equal totals are ordered by name
        // without regard to case, then by creation time.
        all.sort(Comparator.comparingLong((Team t) -> totals.get(t)).reversed()
                // on equal points: by name, then by creation time
                .thenComparing(Team::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparingLong(Team::created));

        List<Entry> ordered = new ArrayList<>(all.size());
        Map<Team, Entry> byTeam = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            Team team = all.get(i);
            Entry entry = new Entry(team, i + 1, team.name(), plugin.info().name(team.leader()),
                    totals.get(team), team.size());
            ordered.add(entry);
            byTeam.put(team, entry);
        }
        // The snapshot is built completely, made immutable and only then published through the
        // volatile field. Readers on other threads therefore never see a partly filled ranking.
        Ranking ranking = new Ranking(List.copyOf(ordered), Map.copyOf(byTeam));
        snapshot = ranking;
        return ranking;
    }

    /** Whatever was computed last. */
    public Ranking snapshot() {
        return snapshot;
    }
}
