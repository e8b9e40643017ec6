/*
 * Handles the ally command and the alliance operations it dispatches to: requesting, accepting,
 * denying and ending an alliance between two teams, toggling ally PvP and a member's ally chat,
 * and listing allies with their score and open requests. Every stored change goes through
 * plugin.teams(), while the permission check (mayDecide), the ally-limit check (roomFor) and the
 * messaging of online members are shared helpers. A request is stored per requesting team with an
 * absolute expiry timestamp in milliseconds, so each check compares it with the current clock
 * instead of relying on stale entries being removed. The name sorting and open-request counting
 * helpers are static so the ally menu can use them too.
 */
package net.beltaza.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Allianzen zwischen Teams. */
final class Alliances {

    private final TeamPlugin plugin;

    Alliances(TeamPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Alliance settings and the viewer's own team are checked before any argument is parsed, so
     * even opening the menu needs a team. args[1] is read as the subcommand and args[2] as the
     * target team, e.g. {"ally", "accept", "Foo"} accepts Foo's request.
     */
    void command(Player viewer, String[] args) {
        TeamSettings settings = plugin.settings();
        if (!settings.alliesEnabled) {
            plugin.fail(viewer, "allies-disabled");
            return;
        }
        Team mine = plugin.teams().of(viewer.getUniqueId());
        if (mine == null) {
            plugin.fail(viewer, "no-team");
            return;
        }
        // With fewer than two arguments, or when args[0] is "allies", no subcommand is read and
        // the ally menu opens instead.
        if (args.length < 2 || args[0].equalsIgnoreCase("allies")) {
            plugin.openAllyMenu(viewer);
            return;
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            // These four subcommands share the usage check and the lookup of args[2]; "request"
            // falls through to default in the inner switch.
            case "request", "accept", "deny", "remove" -> {
                if (args.length < 3) {
                    plugin.msg(viewer, "usage-ally");
                    return;
                }
                Team other = plugin.teams().byName(args[2]);
                if (other == null) {
                    plugin.fail(viewer, "ally-unknown-team", Map.of("team", args[2]));
                    return;
                }
                switch (sub) {
                    case "accept" -> accept(viewer, mine, other);
                    case "deny" -> deny(viewer, mine, other);
                    case "remove" -> remove(viewer, mine, other);
                    default -> request(viewer, mine, other);
                }
            }
            case "pvp" -> togglePvp(viewer, mine);
            case "chat" -> toggleChat(viewer, mine);
            case "list" -> list(viewer, mine);
            // Team names that equal a subcommand word such as pvp, chat or list are caught by the
            // earlier cases, so such teams can only be addressed through the long form.
            default -> { // /ally <team> ist die kurze Form für /ally request <team>
                Team other = plugin.teams().byName(args[1]);
                if (other == null) {
                    plugin.fail(viewer, "ally-unknown-team", Map.of("team", args[1]));
                    return;
                }
                request(viewer, mine, other);
            }
        }
    }

    /**
     * Checks run in a fixed order: permission, self-request, existing alliance, a live reverse
     * request (which turns this into an accept), our own live request, and the ally limit on both
     * sides. Only then is the request stored with expiry now plus the configured TTL.
     */
    void request(Player viewer, Team mine, Team other) {
        if (!mayDecide(viewer, mine)) return;
        if (other == mine) {
            plugin.fail(viewer, "ally-self");
            return;
        }
        if (mine.isAlly(other)) {
            plugin.fail(viewer, "ally-already", Map.of("team", other.name()));
            return;
        }
        long now = System.currentTimeMillis();
        if (mine.hasRequestFrom(other, now)) {
            // die andere Seite hat schon angefragt — dann gilt das Anfragen als Annahme
            accept(viewer, mine, other);
            return;
        }
        // Only a request that has not yet expired blocks a new one; an expired entry lets the
        // request be stored again.
        if (other.hasRequestFrom(mine, now)) {
            plugin.fail(viewer, "ally-request-pending", Map.of("team", other.name()));
            return;
        }
        if (!roomFor(viewer, mine, other)) return;

        TeamSettings settings = plugin.settings();
        plugin.teams().requestAlly(mine, other, now + settings.allyRequestTtlMillis);

        // Whole seconds are truncated by integer division, e.g. a TTL of 90500 ms is shown as 90.
        String seconds = String.valueOf(settings.allyRequestTtlMillis / 1000);
        plugin.msg(viewer, "ally-request-sent", Map.of("team", other.name(), "seconds", seconds));
        plugin.playSound(viewer, "success");
        // Only online members of the other team who hold TEAM_ADMIN are told, each with the
        // "invite-received" sound.
        tellDeciders(other, "ally-request-received",
                Map.of("team", mine.name(), "player", viewer.getName(), "seconds", seconds), "invite-received");
    }

    /**
     * The request must come from the other team and still be live; both teams must have room.
     * takeRequest then consumes that request, and its result is checked again, so a request that
     * can no longer be taken gives the no-request message and no alliance is formed.
     */
    void accept(Player viewer, Team mine, Team other) {
        if (!mayDecide(viewer, mine)) return;
        if (mine.isAlly(other)) {
            plugin.fail(viewer, "ally-already", Map.of("team", other.name()));
            return;
        }
        if (!mine.hasRequestFrom(other, System.currentTimeMillis())) {
            plugin.fail(viewer, "ally-no-request", Map.of("team", other.name()));
            return;
        }
        if (!roomFor(viewer, mine, other)) return;
        if (!plugin.teams().takeRequest(other, mine)) {
            plugin.fail(viewer, "ally-no-request", Map.of("team", other.name()));
            return;
        }
        plugin.teams().ally(mine, other);
        plugin.playSound(viewer, "success");
        // Each side's online members get the message with the other team's name, but both name the
        // acting player.
        broadcast(mine, "ally-formed", Map.of("team", other.name(), "player", viewer.getName()));
        broadcast(other, "ally-formed", Map.of("team", mine.name(), "player", viewer.getName()));
    }

    /**
     * Unlike accept, there is no expiry or limit check here; whether anything is denied depends
     * solely on takeRequest finding a request from the other team.
     */
    void deny(Player viewer, Team mine, Team other) {
        if (!mayDecide(viewer, mine)) return;
        if (!plugin.teams().takeRequest(other, mine)) {
            plugin.fail(viewer, "ally-no-request", Map.of("team", other.name()));
            return;
        }
        plugin.msg(viewer, "ally-denied", Map.of("team", other.name()));
        plugin.playSound(viewer, "click");
        tellDeciders(other, "ally-denied-target", Map.of("team", mine.name()), "error");
    }

    /**
     * Requires an existing alliance; after unally every online member of both teams is told, each
     * with the other team's name.
     */
    void remove(Player viewer, Team mine, Team other) {
        if (!mayDecide(viewer, mine)) return;
        if (!mine.isAlly(other)) {
            plugin.fail(viewer, "ally-not-allied", Map.of("team", other.name()));
            return;
        }
        plugin.teams().unally(mine, other);
        plugin.playSound(viewer, "click");
        broadcast(mine, "ally-ended", Map.of("team", other.name(), "player", viewer.getName()));
        broadcast(other, "ally-ended", Map.of("team", mine.name(), "player", viewer.getName()));
    }

    /**
     * Needs the team's PVP permission or the server admin permission; the flag is team-wide and
     * simply inverted.
     */
    void togglePvp(Player viewer, Team mine) {
        if (!mine.may(viewer.getUniqueId(), TeamPerm.PVP)
                && !TeamSettings.allowed(viewer, plugin.settings().permAdmin)) {
            plugin.fail(viewer, "no-team-permission");
            return;
        }
        boolean enabled = !mine.allyPvp();
        plugin.teams().setAllyPvp(mine, enabled);
        plugin.msg(viewer, enabled ? "ally-pvp-enabled" : "ally-pvp-disabled");
        plugin.playSound(viewer, "click");
    }

    /**
     * Needs no team permission, since the flag belongs to the viewer alone. toggleChat inverts
     * team chat, which is why it only runs while team chat is on; turning ally chat off leaves
     * team chat unchanged.
     */
    void toggleChat(Player viewer, Team mine) {
        UUID id = viewer.getUniqueId();
        boolean ally = !mine.allyChatEnabled(id);
        plugin.teams().setAllyChat(mine, id, ally);
        // Ally-Chat und Team-Chat schließen sich gegenseitig aus
        if (ally && mine.chatEnabled(id)) {
            plugin.teams().toggleChat(mine, id);
        }
        plugin.msg(viewer, ally ? "ally-chat-enabled" : "ally-chat-disabled");
        plugin.playSound(viewer, "click");
    }

    /**
     * Allies are listed by name with their leader, size and ranking data; a team missing from the
     * ranking shows score 0 and rank "-". Open requests follow, and the empty message is sent only
     * when there are neither.
     */
    void list(Player viewer, Team mine) {
        TeamScore.Ranking ranking = plugin.score().ranking();
        Map<Team, Long> allies = mine.allies();
        plugin.msg(viewer, "ally-list-header",
                Map.of("count", String.valueOf(allies.size()), "max", String.valueOf(plugin.settings().maxAllies)));
        for (Team other : sortedByName(allies.keySet())) {
            TeamScore.Entry entry = ranking.of(other);
            plugin.msg(viewer, "ally-list-entry", Map.of(
                    "team", other.name(),
                    "leader", plugin.info().name(other.leader()),
                    "members", String.valueOf(other.size()),
                    "score", String.valueOf(entry == null ? 0L : entry.score()),
                    "rank", entry == null ? "-" : String.valueOf(entry.rank()),
                    "since", plugin.formatDate(allies.get(other))));
        }
        // nur noch gültige Anfragen auflisten, abgelaufene überspringen
        long now = System.currentTimeMillis();
        int open = 0;
        // An expiry equal to now already counts as expired. Remaining seconds round up, e.g. 1500
        // ms left gives (1500 + 999) / 1000 = 2.
        for (Map.Entry<Team, Long> request : mine.allyRequests().entrySet()) {
            if (request.getValue() <= now) continue;
            open++;
            plugin.msg(viewer, "ally-list-request", Map.of(
                    "team", request.getKey().name(),
                    "seconds", String.valueOf((request.getValue() - now + 999) / 1000)));
        }
        if (allies.isEmpty() && open == 0) {
            plugin.msg(viewer, "ally-list-empty");
        }
    }

    /** Allianz-Namen für die Platzhalter, sortiert und zusammengefügt. */
    String names(Team team) {
        // With no allies the configured noAllies label is returned; otherwise names are joined
        // case-insensitively sorted, e.g. Beta and alpha give "alpha, Beta".
        List<Team> allies = sortedByName(team.allies().keySet());
        if (allies.isEmpty()) return plugin.labels().noAllies;
        StringBuilder joined = new StringBuilder();
        for (Team ally : allies) {
            if (joined.length() > 0) joined.append(", ");
            joined.append(ally.name());
        }
        return joined.toString();
    }

    /** Anzahl offener (noch gültiger) Anfragen — für den Status-Platzhalter. */
    static int openRequests(Team team) {
        // Uses the same strict "expires after now" rule as the listing, so the placeholder count
        // matches the listed requests.
        long now = System.currentTimeMillis();
        int open = 0;
        for (long expires : team.allyRequests().values()) {
            if (expires > now) open++;
        }
        return open;
    }

    /** Benachrichtigt die früheren Verbündeten eines aufgelösten Teams. */
    void disbanded(String name, List<Team> formerAllies) {
        // Takes the team name as a string and the former allies from the caller, so nothing here
        // reads the disbanded team; every online member of each former ally is told.
        for (Team ally : formerAllies) {
            broadcast(ally, "ally-ended-disband", Map.of("team", name));
        }
    }

    /** Allianzen verwalten darf, wer Teams verwalten darf oder Admin ist. */
    private boolean mayDecide(Player viewer, Team mine) {
        // Sends the failure message itself, so callers only need to return when this yields false.
        if (!mine.may(viewer.getUniqueId(), TeamPerm.TEAM_ADMIN)
                && !TeamSettings.allowed(viewer, plugin.settings().permAdmin)) {
            plugin.fail(viewer, "no-team-permission");
            return false;
        }
        return true;
    }

    /**
     * Both teams are checked against the same maxAllies, with >=, so with a maximum of 3 a team
     * that already has 3 allies is full. The caller's own team is checked first, so its message
     * wins when both are full.
     */
    private boolean roomFor(Player viewer, Team mine, Team other) {
        int max = plugin.settings().maxAllies;
        if (mine.allyCount() >= max) {
            plugin.fail(viewer, "ally-limit", Map.of("max", String.valueOf(max)));
            return false;
        }
        if (other.allyCount() >= max) {
            plugin.fail(viewer, "ally-limit-other", Map.of("team", other.name(), "max", String.valueOf(max)));
            return false;
        }
        return true;
    }

    private void broadcast(Team team, String key, Map<String, String> vars) {
        // Offline members are skipped; unlike tellDeciders, no sound is played.
        for (UUID member : team.members()) {
            Player online = Bukkit.getPlayer(member);
            if (online != null) plugin.msg(online, key, vars);
        }
    }

    private void tellDeciders(Team team, String key, Map<String, String> vars, String sound) {
        for (UUID member : team.members()) {
            if (!team.may(member, TeamPerm.TEAM_ADMIN)) continue;
            Player online = Bukkit.getPlayer(member);
            if (online != null) {
                plugin.msg(online, key, vars);
                plugin.playSound(online, sound);
            }
        }
    }

    /** Sortiert Teams nach Namen, ohne Groß-/Kleinschreibung zu beachten. */
    static List<Team> sortedByName(Collection<Team> teams) {
        // Copies into a new list so the sort never touches the passed collection, which is
        // typically a map's key set.
        List<Team> sorted = new ArrayList<>(teams);
        sorted.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return sorted;
    }
}
