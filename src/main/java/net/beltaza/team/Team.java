package net.beltaza.team;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * The live, mutable state of one team.
 *
 * <p>Mutators are package-private; readers outside the package only see the
 * public accessors.</p>
 */
public final class Team {

    /** One member of the team, with their cached name, stats, rights and score. */
    public static final class Member {

        /**
         * Identity and join time are fixed per Member object; a rejoin is a new Member with a new
         * join time.
         */
        private final UUID uuid;
        private final long joined;
        private volatile String name;

        /** This member's kill count. */
        private volatile int kills;
        /** This member's death count. */
        private volatile int deaths;
        /** This member's playtime in whole minutes; zero until first set. */
        private volatile long playtimeMinutes;

        /** The rights this member holds beyond being a member. */
        private final Set<TeamPerm> perms = EnumSet.noneOf(TeamPerm.class);

        /** This member's personal score. */
        private volatile long score;
        /** This member's counted kills within the team score. */
        private volatile int teamKills;
        /** This member's counted deaths within the team score. */
        private volatile int teamDeaths;

        Member(UUID uuid, long joined, String name) {
            this.uuid = uuid;
            this.joined = joined;
            this.name = name;
        }

        public UUID uuid() {
            return uuid;
        }

        public long joined() {
            return joined;
        }

        public String name() {
            return name;
        }

        public int kills() {
            return kills;
        }

        public int deaths() {
            return deaths;
        }

        public long playtimeMinutes() {
            return playtimeMinutes;
        }

        /** Replaces the stats in one pass; a null or empty name keeps the current one. */
        void snapshot(String name, int kills, int deaths, long playtimeMinutes) {
            // A null or empty name keeps the last known name, so a lookup that found no name does
            // not blank it out.
            if (name != null && !name.isEmpty()) {
                this.name = name;
            }
            this.kills = kills;
            this.deaths = deaths;
            this.playtimeMinutes = playtimeMinutes;
        }

        /** Restores name and stats as they were stored. */
        void restore(String name, int kills, int deaths, long playtimeMinutes) {
            // Unlike snapshot, the stored name is taken as is, even when null or empty.
            this.name = name;
            this.kills = kills;
            this.deaths = deaths;
            this.playtimeMinutes = playtimeMinutes;
        }

        /** A defensive copy – callers may iterate it while the member mutates. */
        public Set<TeamPerm> permissions() {
            // The result is immutable, so callers cannot change rights through it.
            return Set.copyOf(perms);
        }

        public boolean has(TeamPerm perm) {
            return perms.contains(perm);
        }

        void set(TeamPerm perm, boolean on) {
            if (on) perms.add(perm);
            else perms.remove(perm);
        }

        /**
         * Clear then add: any right not in granted is dropped, so an empty set leaves only plain
         * membership.
         */
        void setAll(Set<TeamPerm> granted) {
            perms.clear();
            perms.addAll(granted);
        }

        int count() {
            return perms.size();
        }

        public long score() {
            return score;
        }

        public int teamKills() {
            return teamKills;
        }

        public int teamDeaths() {
            return teamDeaths;
        }

        /** Adds to the personal score and optionally counts a kill and/or a death. */
        synchronized void credit(long granted, boolean kill, boolean death) {
            score += granted;
            if (kill) teamKills++;
            if (death) teamDeaths++;
        }

        void restoreScore(long score, int teamKills, int teamDeaths) {
            this.score = score;
            this.teamKills = teamKills;
            this.teamDeaths = teamDeaths;
        }
    }

    private volatile String id;
    private volatile String name;
    private volatile UUID leader;
    private final long created;
    private volatile boolean pvp;
    private volatile Home home;
    private volatile double balance;

    /** The team's current points, updated atomically. */
    private final AtomicLong points =
            new AtomicLong();

    /**
     * The allies, and the millis each link was formed. Replaced by a fresh
     * immutable copy on every change, so reads never lock.
     */
    private volatile Map<Team, Long> allies = Map.of();

    /** Pending alliance requests, by the other team, with the time each was made. */
    private final Map<Team, Long> allyRequests = new ConcurrentHashMap<>();

    /** The ally PvP toggle. */
    private volatile boolean allyPvp;

    /** The members who listen to ally chat. */
    private final Set<UUID> allyChatEnabled = ConcurrentHashMap.newKeySet();

    /** The roster, keyed by member UUID. */
    private final Map<UUID, Member> members =
            new ConcurrentHashMap<>();

    /** The members who have team chat toggled on. */
    private final Set<UUID> chatEnabled = ConcurrentHashMap.newKeySet();

    /**
     * The roster as an immutable snapshot readers iterate with no lock and no
     * copy. It is rebuilt only when someone joins or leaves.
     */
    private volatile List<UUID> snapshot = List.of();

    /** Rendered views per sort mode, each stamped with when it was built. */
    private final Map<SortMode, CachedView> sorted =
            new EnumMap<>(SortMode.class);

    Team(String id, String name, UUID leader, long created) {
        this.id = id;
        this.name = name;
        this.leader = leader;
        this.created = created;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    /** Renames in place; the identifier changes with it. */
    void rename(String newId, String newName) {
        this.id = newId;
        this.name = newName;
    }

    public UUID leader() {
        return leader;
    }

    public boolean isLeader(UUID uuid) {
        // Assumes a leader is always set; a null uuid simply reads as not the leader.
        return leader.equals(uuid);
    }

    void setLeader(UUID newLeader) {
        this.leader = newLeader;
        invalidateViews();
    }

    public long created() {
        return created;
    }

    /** The roster as an immutable snapshot. */
    public List<UUID> members() {
        return snapshot;
    }

    public int size() {
        return snapshot.size();
    }

    public boolean contains(UUID uuid) {
        return members.containsKey(uuid);
    }

    public Member member(UUID uuid) {
        return members.get(uuid);
    }

    /** When {@code member} joined, or {@code 0} for a non-member. */
    public long joinedAt(UUID member) {
        Member slot = members.get(member);
        return slot == null ? 0L : slot.joined();
    }

    synchronized Member addMember(UUID uuid, long joined, String name) {
        Member member = new Member(uuid, joined, name);
        // A repeat add for the same UUID replaces the Member with a fresh one (new join time, no
        // rights, zeroed stats), but the roster order does not change.
        if (members.put(uuid, member) == null) {
            // Copy, change, then publish a new immutable list, so readers holding the old snapshot
            // never see it change under them.
            final List<UUID> next = new ArrayList<>(snapshot);
            next.add(uuid);
            snapshot = List.copyOf(next);
        }
        invalidateViews();
        return member;
    }

    synchronized void removeMember(UUID uuid, boolean clearChat) {
        if (members.remove(uuid) != null) {
            final List<UUID> next = new ArrayList<>(snapshot);
            // The argument is a UUID, so this is remove(Object), not remove by index.
            next.remove(uuid);
            snapshot = List.copyOf(next);
        }
        if (clearChat) {
            chatEnabled.remove(uuid);
        }
        // Ally chat is always cleared on leave; team chat only when clearChat asks for it.
        allyChatEnabled.remove(uuid);
        invalidateViews();
    }

    /** The leader is always allowed; everyone else needs the grant. */
    public boolean may(UUID uuid, TeamPerm perm) {
        // The leader check comes first, so the leader passes even with an empty rights set.
        if (leader.equals(uuid)) return true;
        final Member member = members.get(uuid);
        return member != null && member.has(perm);
    }

    /** How many rights the member holds; the leader, who holds them all, reads {@code TeamPerm.values().length}. */
    public int permissionCount(UUID uuid) {
        // Example: with five TeamPerm values the leader reads 5, even though the leader's own set
        // may be empty.
        if (leader.equals(uuid)) return TeamPerm.values().length;
        final Member member = members.get(uuid);
        return member == null ? 0 : member.count();
    }

    /** Toggles the right and returns whether it is now granted. */
    boolean togglePermission(UUID uuid, TeamPerm perm) {
        final Member member = members.get(uuid);
        if (member == null) return false;
        final boolean granted = !member.has(perm);
        member.set(perm, granted);
        invalidateViews();
        return granted;
    }

    /** Replaces a member's rights wholesale. */
    void setPermissions(UUID uuid, Set<TeamPerm> perms) {
        final Member member = members.get(uuid);
        if (member != null) {
            member.setAll(perms);
            invalidateViews();
        }
    }

    public boolean chatEnabled(UUID uuid) {
        return chatEnabled.contains(uuid);
    }

    /** Flips the member between team chat and public chat, returning the new state. */
    public boolean toggleChat(UUID uuid) {
        // remove reports whether the entry was there, so one call both tests and turns chat off.
        if (chatEnabled.remove(uuid)) return false;
        chatEnabled.add(uuid);
        return true;
    }

    void setChat(UUID uuid, boolean enabled) {
        if (enabled) chatEnabled.add(uuid); else chatEnabled.remove(uuid);
    }

    /** The live set of members with team chat on. */
    Set<UUID> chatMembers() {
        return chatEnabled;
    }

    public boolean allyChatEnabled(UUID uuid) {
        return allyChatEnabled.contains(uuid);
    }

    void setAllyChat(UUID uuid, boolean enabled) {
        if (enabled) allyChatEnabled.add(uuid); else allyChatEnabled.remove(uuid);
    }

    // ===== Alliances =====

    /** The allies and when each link was formed, as an immutable map. */
    public Map<Team, Long> allies() {
        return allies;
    }

    /** Whether the team is currently allied with {@code other}. */
    public boolean isAlly(Team other) {
        return other != null && allies.containsKey(other);
    }

    /** How many allies this team has. */
    public int allyCount() {
        return allies.size();
    }

    /** Forms the alliance, stamped at {@code formedAt}. */
    synchronized void link(Team other, long formedAt) {
        final Map<Team, Long> next = new HashMap<>(allies);
        next.put(other, formedAt);
        // Map.copyOf rejects null keys and values, so other must not be null.
        allies = Map.copyOf(next);
    }

    synchronized void unlink(Team other) {
        // Unlinking a non-ally returns early, with no copy and no new map published.
        if (!allies.containsKey(other)) return;
        final Map<Team, Long> next = new HashMap<>(allies);
        next.remove(other);
        allies = Map.copyOf(next);
    }

    public boolean allyPvp() {
        return allyPvp;
    }

    void setAllyPvp(boolean on) {
        this.allyPvp = on;
    }

    /** A snapshot copy of the pending requests. */
    public Map<Team, Long> allyRequests() {
        return Map.copyOf(allyRequests);
    }

    /** Whether {@code other} has a request stamped after {@code withinMillis}. */
    public boolean hasRequestFrom(Team other, long withinMillis) {
        final Long when = allyRequests.get(other);
        // Strictly after: a request stamped exactly at withinMillis does not count, matching
        // purgeRequests, which drops it.
        return when != null && when > withinMillis;
    }

    void putRequest(Team other, long atMillis) {
        allyRequests.put(other, atMillis);
    }

    Long removeRequest(Team other) {
        return allyRequests.remove(other);
    }

    /** Drops every request at or below the cutoff. */
    boolean purgeRequests(long cutoff) {
        // Example: with cutoff 1000, requests stamped 1000 and 999 go and 1001 stays. Returns
        // whether anything was dropped.
        return allyRequests.values().removeIf(when -> when <= cutoff);
    }

    // ===== Points =====

    public long points() {
        return points.get();
    }

    void setPoints(long amount) {
        points.set(amount);
    }

    /**
     * Atomically adds {@code delta} points. With {@code floorAtZero} the balance
     * can never drop below zero. Returns the change actually applied, which
     * differs from {@code delta} when the floor kicked in.
     */
    long addPoints(long delta, boolean floorAtZero) {
        // Compare-and-set loop: if another thread changed the points between get and set, the step
        // is retried with the new value.
        while (true) {
            final long current = points.get();
            long next = current + delta;
            // Example: current 5, delta -8, floor on, so next is 0 and the method returns -5, not
            // -8.
            if (floorAtZero && next < 0) next = 0L;
            if (points.compareAndSet(current, next)) {
                return next - current; // the actual delta after flooring
            }
        }
    }

    public boolean pvp() {
        return pvp;
    }

    void setPvp(boolean pvp) {
        this.pvp = pvp;
    }

    public Home home() {
        return home;
    }

    void setHome(Home home) {
        this.home = home;
    }

    /** The team's banked money. */
    public double balance() {
        return balance;
    }

    /** Sets the banked money, clamped at zero. */
    void setBalance(double amount) {
        // Example: -12.5 is stored as 0.
        this.balance = Math.max(0, amount);
    }

    /**
     * The roster rendered in {@code mode}'s order.
     *
     * <p>The render is cached per mode until {@link #invalidateViews()} or
     * {@link #invalidateOnlineView()} drops it. Modes that change on their own
     * additionally age out once their entry is older than {@code maxAgeMillis};
     * zero or less disables that ageing. With {@code leaderFirst} the leader is
     * moved to the front.</p>
     */
    List<UUID> view(SortMode mode, MemberInfo info, boolean leaderFirst, long maxAgeMillis) {
        final CachedView cached = sorted.get(mode);
        final long now = System.currentTimeMillis();
        // Only modes that change on their own age out, and only when a cache entry exists and
        // maxAgeMillis is positive. Example: maxAgeMillis 30000 and builtAt 1000 means the entry
        // is rebuilt from now 31001 onward.
        final boolean expired = mode.changesOnItsOwn()
                && maxAgeMillis > 0
                && cached != null
                && now - cached.builtAt > maxAgeMillis;
        if (cached != null && !expired) {
            return cached.members;
        }
        // Sorting a copy of the snapshot leaves the shared roster list in join order.
        final List<UUID> sorted = new ArrayList<>(snapshot);
        sorted.sort(mode.comparator(this, info));
        // Pinned after the sort rather than scored into it, so the guarantee
        // holds for any combination of direction and field.
        if (leaderFirst && sorted.remove(leader)) {
            sorted.add(0, leader);
        }
        final List<UUID> view = List.copyOf(sorted);
        // The cached list is immutable, so every caller can share it.
        this.sorted.put(mode, new CachedView(view, now));
        return view;
    }

    /**
     * A rendered view and the moment it was rendered. The timestamp lets a
     * mode that changes on its own decide that it has gone stale.
     */
    private record CachedView(List<UUID> members, long builtAt) {
    }

    /** Drops every cached render. */
    void invalidateViews() {
        sorted.clear();
    }

    /** Drops only the {@code ONLINE} render. */
    void invalidateOnlineView() {
        sorted.remove(SortMode.ONLINE);
    }

    /** A pinned in-world location, stored by world name so it survives reloads. */
    public record Home(String world, double x, double y, double z, float yaw, float pitch) {

        public static Home of(Location loc) {
            // Only the world name is kept, not the World object, so a Home can be built again
            // after the world is unloaded.
            return new Home(loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                    loc.getYaw(), loc.getPitch());
        }

        /** The live location, or {@code null} while the world is not loaded. */
        public Location location() {
            final World world = Bukkit.getWorld(this.world);
            // A new Location every call, so callers may change it freely.
            return world == null ? null : new Location(world, x, y, z, yaw, pitch);
        }
    }
}
