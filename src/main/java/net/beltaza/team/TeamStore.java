package net.beltaza.team;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.team.lib.storage.Storage;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * All teams with their members, alliances and ally requests - in memory, persistently stored through
 * {@link Storage}.
 *
 * <p>{@link #save(boolean, boolean)} snapshots everything on the calling thread and, unless asked to block,
 * hands the write to a single background thread.
 */
public final class TeamStore {

    private static final String NS = "teams";

    private static final String MEMBER = "m.";
    private static final String MEMBER_SCORE = "s.";
    private static final String ALLY = "ally.";
    private static final String ALLY_REQUEST = "ally-request.";

    private final Plugin plugin;
    private final Storage storage;
    /** Member metadata used when sorting member lists. */
    private final MemberInfo info;
    /** Keyed by lowercased team name. */
    private final Map<String, Team> byId = new ConcurrentHashMap<>();
    /** Member UUID -> team (at most one team per player). */
    private final Map<UUID, Team> byMember = new ConcurrentHashMap<>();

    private final ExecutorService writer = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "SKTeam-Save"));
    private boolean dirty;
    private final Set<String> removed = Collections.synchronizedSet(new HashSet<>());

    /** Whether the leader comes first in member lists. */
    private boolean leaderFirst = true;
    /** How long a sorted member order may be reused. */
    private long sortCacheMillis = 30_000L;

    /** Ally PvP default for new teams and for stored teams without the setting. */
    private boolean allyPvpDefault;

    /** Set on the writer thread, flipped back on successful writes. */
    private volatile boolean writeFailed;

    public TeamStore(Plugin plugin, Storage storage, MemberInfo info) {
        this.plugin = plugin;
        this.storage = storage;
        this.info = info;
    }

    /** Live-relevant config values - consulted when sorting and presenting. */
    public void applySettings(boolean leaderFirst, int sortCacheSeconds) {
        this.leaderFirst = leaderFirst;
        // Negative seconds clamp to 0. For example, 30 becomes 30000 ms.
        this.sortCacheMillis = Math.max(0, sortCacheSeconds) * 1000L;
        // Cached member views were built with the old settings.
        for (Team team : byId.values()) team.invalidateViews();
    }

    /** The team with this name (case-insensitive) or {@code null}. */
    public Team byName(String name) {
        return name == null ? null : byId.get(name.toLowerCase(Locale.ROOT));
    }

    /** The team a player is in or {@code null}. */
    public Team of(UUID uuid) {
        return byMember.get(uuid);
    }

    public boolean nameTaken(String name) {
        return byId.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** All teams (for list, ranking and placeholders). */
    public Collection<Team> all() {
        return byId.values();
    }

    /** A team's members in the wanted order, through the team's cache while the TTL allows. */
    public List<UUID> view(Team team, SortMode mode) {
        return team.view(mode, info, leaderFirst, sortCacheMillis);
    }

    // ------------------------------------------------------------------
    // Mutations
    // ------------------------------------------------------------------

    /** Creates a team with the leader as its only member. */
    public Team create(String name, UUID leader, String leaderName) {
        long now = System.currentTimeMillis();
        // The id is the lowercased name, while the display name keeps its case.
        Team team = new Team(name.toLowerCase(Locale.ROOT), name, leader, now);
        team.addMember(leader, now, leaderName);
        // A new team starts at the configured ally PvP default.
        team.setAllyPvp(allyPvpDefault);
        byId.put(team.id(), team);
        byMember.put(leader, team);
        dirty = true;
        return team;
    }

    /**
     * Renames a team. Returns {@code false} when another team already uses the new name (a rename to a
     * different case of its own name is fine).
     */
    public boolean rename(Team team, String newName) {
        String newId = newName.toLowerCase(Locale.ROOT);
        Team owner = byId.get(newId);
        // owner == team is a rename to a different case of the team's own name, which is allowed.
        if (owner != null && owner != team) return false;
        String oldId = team.id();
        // The old key is removed before the new one is put because the id can change.
        byId.remove(oldId);
        team.rename(newId, newName);
        byId.put(newId, team);
        // A case-only rename keeps the same id - deleting it would remove the entry that is written again.
        if (!oldId.equals(newId)) removed.add(oldId);
        dirty = true;
        return true;
    }

    /**
     * Disbands a team: clears memberships, tears down its alliances and pending requests and returns the
     * former ally teams.
     */
    public List<Team> disband(Team team) {
        for (UUID uuid : team.members()) byMember.remove(uuid);
        // The allies are copied because unlink changes the map being iterated.
        List<Team> formerAllies = new ArrayList<>(team.allies().keySet());
        for (Team ally : formerAllies) {
            ally.unlink(team);
            team.unlink(ally);
        }
        // Pending requests from or to this team must not stay orphaned on other teams.
        for (Team other : byId.values()) other.removeRequest(team);
        for (Team sender : team.allyRequests().keySet()) team.removeRequest(sender);
        byId.remove(team.id());
        // Recording the id lets the next save delete the stored entry.
        removed.add(team.id());
        dirty = true;
        return formerAllies;
    }

    /** Establishes an alliance - a valid request between the two is consumed. */
    public void ally(Team a, Team b) {
        long now = System.currentTimeMillis();
        a.link(b, now);
        b.link(a, now);
        // Pending requests in either direction are consumed.
        a.removeRequest(b);
        b.removeRequest(a);
        dirty = true;
    }

    /** Dissolves an alliance in both directions. */
    public void unally(Team a, Team b) {
        a.unlink(b);
        b.unlink(a);
        dirty = true;
    }

    public void requestAlly(Team from, Team to, long expiresAt) {
        to.putRequest(from, expiresAt);
        dirty = true;
    }

    /**
     * Removes a request from {@code from} to {@code to} and reports whether it was still valid - the caller
     * decides on that before entering the alliance.
     */
    public boolean takeRequest(Team from, Team to) {
        Long expiresAt = to.removeRequest(from);
        if (expiresAt == null) return false;
        // Marked dirty even for an expired request, because the removal itself changed state.
        dirty = true;
        // A request is valid only strictly before its expiry time.
        return expiresAt > System.currentTimeMillis();
    }

    /** Sets a team's ally PvP toggle. */
    public void setAllyPvp(Team team, boolean value) {
        team.setAllyPvp(value);
        dirty = true;
    }

    /** Toggles a member's ally-chat audience. */
    public void setAllyChat(Team team, UUID member, boolean on) {
        team.setAllyChat(member, on);
        dirty = true;
    }

    /** Clears expired ally requests in all teams. */
    public void purgeAllyRequests() {
        long now = System.currentTimeMillis();
        for (Team team : byId.values()) if (team.purgeRequests(now)) dirty = true;
    }

    /**
     * Settles a score credit onto the team and onto one contributing member.
     *
     * @param member may be {@code null} - then only the team's score moves
     * @return the amount the team actually credited
     */
    public long credit(Team team, UUID member, long requested, boolean capped,
                       boolean track, boolean share) {
        // When capped, granted may be less than requested. The member is credited with granted,
        // not requested.
        long granted = team.addPoints(requested, capped);
        // A member who is not in the team leaves only the team's score changed.
        Team.Member entry = member == null ? null : team.member(member);
        if (entry != null) entry.credit(granted, track, share);
        dirty = true;
        return granted;
    }

    /** Overwrites a team's score. */
    public void setPoints(Team team, long value) {
        team.setPoints(value);
        dirty = true;
    }

    /** The ally PvP config default - applied to new teams. */
    public void allyPvpDefault(boolean value) {
        this.allyPvpDefault = value;
    }

    /** Adds a member with the given permissions. */
    public void addMember(Team team, UUID uuid, String name, Set<TeamPerm> permissions) {
        team.addMember(uuid, System.currentTimeMillis(), name).setAll(permissions);
        byMember.put(uuid, team);
        dirty = true;
    }

    /** Removes a member. */
    public void removeMember(Team team, UUID uuid, boolean chat) {
        team.removeMember(uuid, chat);
        byMember.remove(uuid);
        dirty = true;
    }

    /** Makes the given member the leader. */
    public void setLeader(Team team, UUID newLeader) {
        team.setLeader(newLeader);
        dirty = true;
    }
    /** Marks the store as changed so the next save writes. */
    public void markDirty() {
        dirty = true;
    }

    /** Sets the team PvP toggle. */
    public void setPvp(Team team, boolean pvp) {
        team.setPvp(pvp);
        dirty = true;
    }

    public void setHome(Team team, Location location) {
        team.setHome(location == null ? null : Team.Home.of(location));
        dirty = true;
    }

    /** Sets the team balance. */
    public void setBalance(Team team, double value) {
        team.setBalance(value);
        dirty = true;
    }

    /** Toggles one permission of a member and returns what the team reports. */
    public boolean togglePermission(Team team, UUID uuid, TeamPerm perm) {
        boolean enabled = team.togglePermission(uuid, perm);
        dirty = true;
        return enabled;
    }

    /** Replaces a member's permissions. */
    public void setPermissions(Team team, UUID uuid, Set<TeamPerm> permissions) {
        team.setPermissions(uuid, permissions);
        dirty = true;
    }

    /** Toggles a member's team chat and returns what the team reports. */
    public boolean toggleChat(Team team, UUID uuid) {
        boolean enabled = team.toggleChat(uuid);
        dirty = true;
        return enabled;
    }

    /** A member came online or went offline - the team's online view is rebuilt on next use. */
    public void memberPresenceChanged(UUID uuid) {
        Team team = byMember.get(uuid);
        if (team != null) team.invalidateOnlineView();
    }

    // ------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------

    /** Loads all persisted teams; rebuilds memberships and alliances. */
    public void load() {
        // A load replaces all in-memory state. Clearing removed drops deletions that were queued
        // before the load.
        byId.clear();
        byMember.clear();
        removed.clear();
        // Migration writes into storage before readAll, so the migrated teams load in the same
        // pass.
        migrateLegacy();
        int skipped = 0;
        // Raw values are kept per team so ally links can be resolved after every team exists.
        Map<Team, Map<String, String>> allies = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            // One corrupt team entry must not stop the rest from loading.
            try {
                Team team = tryLoad(entry.getKey(), entry.getValue());
                if (team != null) allies.put(team, entry.getValue());
                else skipped++;
            } catch (RuntimeException e) {
                skipped++;
            }
        }
        int links = resolveAllies(allies);
        plugin.getLogger().info("Loaded " + byId.size() + " teams" + (links > 0 ? ", " + links + " alliances" : "")
                + (skipped > 0 ? " (" + skipped + " unreadable and skipped)" : "") + ".");
    }

    /**
     * Links the teams together <em>after</em> all of them are loaded - a team's allies are only known once
     * every team file has been read. Pending requests are loaded too and then checked against the alliances.
     *
     * @return the number of alliances
     */
    private int resolveAllies(Map<Team, Map<String, String>> data) {
        long now = System.currentTimeMillis();
        for (Map.Entry<Team, Map<String, String>> entry : data.entrySet()) {
            Team team = entry.getKey();
            for (Map.Entry<String, String> field : entry.getValue().entrySet()) {
                String key = field.getKey();
                if (key.startsWith(ALLY)) {
                    Team other = byId.get(key.substring(ALLY.length()).toLowerCase(Locale.ROOT));
                    // References to teams that no longer exist, or to the team itself, are
                    // dropped.
                    if (other == null || other == team) continue;
                    // A missing or unreadable since-time falls back to the load time.
                    long since = parseLong(field.getValue(), now);
                    team.link(other, since);
                    // Mirror the link so a one-sided record still yields a full alliance.
                    other.link(team, team.allies().getOrDefault(other, since));
                } else if (key.startsWith(ALLY_REQUEST)) {
                    Team other = byId.get(key.substring(ALLY_REQUEST.length()).toLowerCase(Locale.ROOT));
                    // An unreadable expiry becomes 0 and is dropped together with expired requests
                    // and unknown or self-referencing teams.
                    long requestedUntil = parseLong(field.getValue(), 0L);
                    if (other != null && other != team && requestedUntil > now) {
                        team.putRequest(other, requestedUntil);
                    }
                }
            }
        }
        // The alliance wins: a request to an ally can never be answered and is only noise on the team menu.
        int allies = 0;
        for (Team team : byId.values()) {
            for (Team requester : team.allyRequests().keySet()) {
                if (team.isAlly(requester)) team.removeRequest(requester);
            }
            allies += team.allyCount();
        }
        // Every alliance is counted once on each side, so A and B allied give 2 counts and 1
        // alliance.
        return allies / 2;
    }

    /** Reads one team, or {@code null} when it has no valid leader or no members. */
    private Team tryLoad(String id, Map<String, String> values) {
        UUID leader = uuid(values.get("leader"));
        if (leader == null) return null;
        // The id is always lowercased to match the byId keys. The display name falls back to the
        // id.
        Team team = new Team(id.toLowerCase(Locale.ROOT), values.getOrDefault("name", id), leader,
                parseLong(values.get("created"), System.currentTimeMillis()));
        team.setPvp(Boolean.parseBoolean(values.getOrDefault("pvp", "false")));
        team.setBalance(parseDouble(values.get("balance"), 0.0));
        team.setPoints(parseLong(values.get("score"), 0L));
        String stored = values.get("ally-pvp");
        // Missing = older file: take the configured default. A stored "false" means disabled.
        team.setAllyPvp(stored == null ? allyPvpDefault : Boolean.parseBoolean(stored));
        Team.Home home = tryLoadHome(values.get("home"));
        if (home != null) team.setHome(home);

        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (!entry.getKey().startsWith(MEMBER)) continue;
            UUID uuid = uuid(entry.getKey().substring(MEMBER.length()));
            if (uuid != null) loadMember(team, uuid, entry.getValue());
        }
        // Scores are read in a second pass because loadScore ignores UUIDs without a member entry,
        // so every member must already exist.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (!entry.getKey().startsWith(MEMBER_SCORE)) continue;
            UUID uuid = uuid(entry.getKey().substring(MEMBER_SCORE.length()));
            if (uuid != null) loadScore(team, uuid, entry.getValue());
        }

        // A team with no readable members is counted as skipped.
        if (team.size() == 0) return null;
        // A leader who is not a member: promote the longest-serving member.
        if (!team.contains(leader)) {
            // The first entry of members() becomes the leader.
            team.setLeader(team.members().get(0));
            plugin.getLogger().warning("Team '" + id + "' had a leader who is not a member - promoted the longest-serving member instead.");
        }
        // Teams are registered only after validation, so a skipped team leaves no byMember
        // entries.
        byId.put(team.id(), team);
        for (UUID member : team.members()) byMember.put(member, team);
        return team;
    }

    /**
     * Restores a member's own score entry ({@code score;teamKills;teamDeaths;allyChat}); missing fields
     * count as zero.
     */
    private static void loadScore(Team team, UUID uuid, String raw) {
        Team.Member entry = team.member(uuid);
        if (entry == null) return;
        // The -1 limit keeps trailing empty fields, so "5;;;" gives four pieces and empty ones
        // parse as zero. A null entry becomes a single empty piece, which also reads as zero.
        String[] pieces = (raw == null ? "" : raw).split(";", -1);
        entry.restoreScore(pieces.length > 0 ? parseLong(pieces[0], 0L) : 0L,
                pieces.length > 1 ? (int) parseLong(pieces[1], 0L) : 0,
                pieces.length > 2 ? (int) parseLong(pieces[2], 0L) : 0);
        // Without a fourth field ally chat stays off.
        if (pieces.length > 3 && Boolean.parseBoolean(pieces[3])) team.setAllyChat(uuid, true);
    }

    /**
     * Parses {@code joined;rights;chat;kills;deaths;playtime;name} - tolerant of older files with fewer
     * fields.
     */
    private void loadMember(Team team, UUID uuid, String value) {
        // The limit of 7 keeps the name, the last field, in one piece even if it contains ';'. For
        // example, "1;r;true;0;0;0;a;b" gives the name "a;b".
        String[] pieces = (value == null ? "" : value).split(";", 7);
        long joined = pieces.length > 0 ? parseLong(pieces[0], 0L) : 0L;
        Team.Member member = team.addMember(uuid, joined, null);
        if (pieces.length > 1) member.setAll(TeamPerm.read(pieces[1]));
        // A missing team-chat field leaves the chat off.
        if (pieces.length > 2 && Boolean.parseBoolean(pieces[2])) team.setChat(uuid, true);
        // Missing kills, deaths, playtime or name fall back to zero or null.
        member.restore(pieces.length > 6 ? pieces[6] : null,
                pieces.length > 3 ? (int) parseLong(pieces[3], 0L) : 0,
                pieces.length > 4 ? (int) parseLong(pieces[4], 0L) : 0,
                pieces.length > 5 ? parseLong(pieces[5], 0L) : 0L);
    }

    /** Parses {@code world;x;y;z;yaw;pitch} - the exact layout of {@link Team.Home}. */
    private static Team.Home tryLoadHome(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Without a limit, split drops trailing empty fields, so a home with fewer than six fields
        // is ignored. Unparseable numbers become 0.
        String[] pieces = raw.split(";");
        if (pieces.length < 6 || pieces[0].isEmpty()) return null;
        return new Team.Home(pieces[0], parseDouble(pieces[1], 0), parseDouble(pieces[2], 0),
                parseDouble(pieces[3], 0), (float) parseDouble(pieces[4], 0), (float) parseDouble(pieces[5], 0));
    }

    /** Writes a home as {@code world;x;y;z;yaw;pitch}. */
    private static String homePlain(Team.Home home) {
        return home.world() + ";" + home.x() + ";" + home.y() + ";" + home.z()
                + ";" + home.yaw() + ";" + home.pitch();
    }

    // ------------------------------------------------------------------
    // Persistence (asynchronous)
    // ------------------------------------------------------------------

    /**
     * Writes all teams and deletes removed ones, if anything changed.
     *
     * @param snapshot save even when nothing is marked as changed
     * @param block    write on the calling thread (on plugin shutdown)
     */
    public void save(boolean snapshot, boolean block) {
        // A failed write leaves the stored data outdated - the next save has to retry even without changes.
        if (writeFailed) snapshot = true;
        if (!snapshot && !dirty && removed.isEmpty()) return;
        // Snapshot on the calling thread - the write then runs decoupled.
        Map<String, Map<String, String>> data = new LinkedHashMap<>();
        for (Team team : byId.values()) {
            Map<String, String> values = new LinkedHashMap<>();
            values.put("name", team.name());
            values.put("leader", team.leader().toString());
            values.put("created", String.valueOf(team.created()));
            values.put("pvp", String.valueOf(team.pvp()));
            values.put("balance", String.valueOf(team.balance()));
            if (team.home() != null) values.put("home", homePlain(team.home()));
            values.put("score", String.valueOf(team.points()));
            values.put("ally-pvp", String.valueOf(team.allyPvp()));
            team.allies().forEach((ally, since) -> values.put(ALLY + ally.id(), String.valueOf(since)));
            long now = System.currentTimeMillis();
            team.allyRequests().forEach((sender, until) -> {
                // Requests that have already expired are not persisted.
                if (until > now) values.put(ALLY_REQUEST + sender.id(), String.valueOf(until));
            });
            for (UUID uuid : team.members()) {
                Team.Member member = team.member(uuid);
                if (member == null) continue;
                // The field order here must match loadMember:
                // joined;rights;chat;kills;deaths;playtime;name.
                values.put(MEMBER + uuid, member.joined() + ";" + TeamPerm.write(member.permissions())
                        + ";" + team.chatEnabled(uuid)
                        + ";" + member.kills() + ";" + member.deaths() + ";" + member.playtimeMinutes()
                        + ";" + (member.name() == null ? "" : member.name()));
                boolean allyChat = team.allyChatEnabled(uuid);
                // The score entry is written only when something differs from its default.
                // loadScore treats a missing entry as zeros with ally chat off.
                if (member.score() != 0 || member.teamKills() != 0 || member.teamDeaths() != 0 || allyChat) {
                    values.put(MEMBER_SCORE + uuid, member.score() + ";" + member.teamKills()
                            + ";" + member.teamDeaths() + ";" + allyChat);
                }
            }
            data.put(team.id(), values);
        }
        // The writer gets its own copy of the pending deletions. Removals made after this point
        // collect in removed for the next save.
        List<String> removedCopy;
        synchronized (removed) {
            removedCopy = new ArrayList<>(removed);
            removed.clear();
        }
        // Resetting here means changes made while the write is running mark the store dirty again
        // and are not lost.
        dirty = false;

        // The single writer thread runs non-blocking saves in the order save was called.
        Runnable write = () -> writeFiles(data, removedCopy);
        if (block) write.run();
        else writer.execute(write);
    }

    /** Runs a task on the writer thread followed by a flush, so it stays in order with team saves. */
    public void queue(Runnable task) {
        // Queued tasks share the writer thread with saves, so they run after every save queued
        // before them. A failure here is logged only and does not set writeFailed.
        writer.execute(() -> {
            try {
                task.run();
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save invites", e);
            }
        });
    }

    // must NOT be static: touches this.storage and this.writeFailed
    private void writeFiles(Map<String, Map<String, String>> snapshot, List<String> removedCopy) {
        try {
            // Deletes run before writes, so an id that was removed and then used again (a disband
            // followed by a new team of the same name, or a rename back to an old name) ends up
            // holding the current data.
            removedCopy.forEach(id -> storage.delete(NS, id));
            snapshot.forEach((id, values) -> storage.write(NS, id, values));
            storage.flush();
            // Cleared only after the flush succeeds, so any failure keeps forcing a full snapshot
            // on the next save.
            writeFailed = false;
        } catch (RuntimeException e) {
            writeFailed = true;
            // The deletions are owed again, since the retry's snapshot no longer holds these ids.
            removed.addAll(removedCopy);
            plugin.getLogger().log(Level.SEVERE, "Could not save teams - will retry on the next save", e);
        }
    }

    /** Flushes the writer thread on plugin shutdown. */
    public void shutdown() {
        // The executor is closed first and waits up to 10 seconds for queued writes. The final
        // snapshot is then written on the calling thread, so no older write can overwrite it.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Team save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        save(true, true);
    }

    // ------------------------------------------------------------------
    // Legacy migration (once)
    // ------------------------------------------------------------------

    /** Takes over old {@code teams.yml} data and renames the file (once only). */
    private void migrateLegacy() {
        File old = new File(plugin.getDataFolder(), "data/teams.yml");
        if (!old.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(old);
        ConfigurationSection teamsSection = yaml.getConfigurationSection("teams");
        if (teamsSection == null) return;
        int migrated = 0;
        for (String id : teamsSection.getKeys(false)) {
            ConfigurationSection section = teamsSection.getConfigurationSection(id);
            if (section == null) continue;
            Map<String, String> values = new LinkedHashMap<>();
            values.put("name", section.getString("name", id));
            values.put("leader", section.getString("leader", ""));
            values.put("created", String.valueOf(section.getLong("created", System.currentTimeMillis())));
            values.put("pvp", String.valueOf(section.getBoolean("pvp", false)));
            values.put("balance", "0.0");
            ConfigurationSection home = section.getConfigurationSection("home");
            if (home != null && !home.getString("world", "").isEmpty()) {
                values.put("home", home.getString("world", "") + ";" + home.getDouble("x")
                        + ";" + home.getDouble("y") + ";" + home.getDouble("z")
                        + ";" + home.getDouble("yaw") + ";" + home.getDouble("pitch"));
            }
            // Legacy members + chat in the new layout: the leader gets all rights, everyone else the
            // configured migration rights.
            Set<String> chatOn = new HashSet<>(section.getStringList("chat"));
            String leader = section.getString("leader", "");
            ConfigurationSection members = section.getConfigurationSection("members");
            if (members != null) {
                for (String key : members.getKeys(false)) {
                    // The leader gets every permission. All other members get the rights set
                    // through defaultPermissions, or none.
                    String rights = key.equals(leader)
                            ? TeamPerm.write(EnumSet.allOf(TeamPerm.class))
                            : TeamPerm.write(migrationPermissions);
                    // The layout is joined;rights;chat;0;0;0; with an empty name, so loadMember
                    // reads zero stats and a null-or-empty name.
                    values.put(MEMBER + key, members.getLong(key) + ";" + rights
                            + ";" + chatOn.contains(key) + ";0;0;0;");
                }
            }
            // Lowercased so the stored id matches the byId keys after the next load.
            storage.write(NS, id.toLowerCase(Locale.ROOT), values);
            migrated++;
        }
        // Flushing before the rename ensures the file is only marked migrated once its teams are
        // stored.
        storage.flush();
        // Rename only after the flush. Without a rename, the next start moves the teams again.
        if (!old.renameTo(new File(old.getParentFile(), "teams.yml.migrated"))) {
            plugin.getLogger().warning("teams.yml konnte nicht umbenannt werden - der Umzug liefe beim naechsten Start noch einmal.");
        }
        plugin.getLogger().info("Moved " + migrated + " teams out of the old teams.yml.");
    }

    /** Migration rights of non-leaders; none unless configured. */
    private Set<TeamPerm> migrationPermissions = EnumSet.noneOf(TeamPerm.class);

    public void defaultPermissions(Set<TeamPerm> perms) { this.migrationPermissions = perms; }

    // ------------------------------------------------------------------
    // Parsers
    // ------------------------------------------------------------------

    private static UUID uuid(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static long parseLong(String raw, long fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double parseDouble(String raw, double fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
