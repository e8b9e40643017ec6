/*
 * Runs the staff-only team subcommands and their tab completion, whether or not the sender belongs
 * to a team. handle checks the admin permission and then dispatches on args[1] to one method per
 * subcommand. Each of these resolves the team named in args[2] through the team helper and stops
 * early with a usage or failure message when an argument is missing or invalid. The disband, kick,
 * leader, rename and score subcommands change state through the plugin's teams, invites,
 * alliances, homes and actions services, then message the sender, affected online players or the
 * team and log a warning line. complete follows the same argument layout to suggest subcommands,
 * team names and members.
 */
package net.beltaza.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Team management for staff with the admin permission - no team of their own
 * needed. Every action is written to the log.
 */
final class TeamAdmin {

    /**
     * Shared entry point for settings, messages, sounds and every team service used below.
     */
    private final TeamPlugin plugin;

    TeamAdmin(TeamPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, so the caller always treats the command as handled; args[0] is
     * the admin keyword (the disband prompt rebuilds it as "/label admin ..."), and args[1]
     * selects the subcommand.
     */
    boolean handle(CommandSender sender, String[] args, String label) {
        if (!TeamSettings.allowed(sender, this.plugin.settings().permAdmin)) {
            this.plugin.fail(sender, "no-permission");
            return true;
        }
        if (args.length < 2) {
            this.usage(sender, label);
            return true;
        }
        // Lowercasing with Locale.ROOT makes the subcommand case-insensitive without depending on
        // the server's default locale.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "list" -> this.list(sender, args);
            case "info" -> this.info(sender, args, label);
            case "disband" -> this.disband(sender, args, label);
            case "kick" -> this.kick(sender, args, label);
            case "leader" -> this.leader(sender, args, label);
            case "rename" -> this.rename(sender, args, label);
            case "score" -> this.score(sender, args, label);
            default -> this.usage(sender, label);
        }
        return true;
    }

    // ---- list -----------------------------------------------------------

    private void list(CommandSender sender, String[] args) {
        Collection<Team> teams = this.plugin.teams().all();
        if (teams.isEmpty()) {
            this.plugin.msg(sender, "admin-list-empty");
            return;
        }
        List<Team> sorted = new ArrayList<>(teams);
        // Comparing two against one sorts by member count in descending order; List.sort is
        // stable, so teams of equal size keep the order returned by all().
        sorted.sort((one, two) -> Integer.compare(two.size(), one.size()));
        // Clamped to at least 1 so the page count below never divides by zero, even if the setting
        // is 0 or negative.
        int perPage = Math.max(1, this.plugin.settings().adminListPerPage);
        // Rounds up so a partial last page still counts, e.g. 23 teams with 10 per page gives
        // ceil(2.3) = 3 pages; pages is at least 1 here because the empty case returned earlier.
        int pages = (int) Math.ceil((double) sorted.size() / perPage);
        // A missing or non-numeric page argument falls back to 1, and the result is clamped into
        // 1..pages: with 3 pages, "7" shows page 3 and "0" or "-2" shows page 1.
        int page = Math.max(1, Math.min(intArg(args, 2, 1), pages));
        this.plugin.msg(sender, "admin-list-header",
                Map.of("count", String.valueOf(sorted.size()), "page", String.valueOf(page), "pages", String.valueOf(pages)));
        // Covers the slice for the page, bounded by the list size, e.g. page 3 with 10 per page
        // and 23 teams visits indices 20 to 22.
        for (int index = (page - 1) * perPage; index < Math.min(page * perPage, sorted.size()); index++) {
            Team team = sorted.get(index);
            this.plugin.msg(sender, "admin-list-entry", Map.of("team", team.name(),
                    "leader", this.plugin.info().name(team.leader()),
                    "members", String.valueOf(team.size()),
                    "online", String.valueOf(this.online(team))));
        }
    }

    // ---- info -----------------------------------------------------------

    private void info(CommandSender sender, String[] args, String label) {
        Team team = this.team(sender, args, 2, label, "admin-usage-info");
        if (team == null) {
            return;
        }
        this.plugin.msg(sender, "admin-info-header", Map.of("team", team.name()));
        this.plugin.msg(sender, "admin-info-leader", Map.of("leader", this.plugin.info().name(team.leader())));
        this.plugin.msg(sender, "admin-info-members",
                Map.of("members", String.valueOf(team.size()), "online", String.valueOf(this.online(team))));
        // A team without a home shows the configured placeholder text; otherwise only the world
        // name of the home is shown, not its coordinates.
        this.plugin.msg(sender, "admin-info-home", Map.of("home", team.home() == null
                ? this.plugin.settings().adminNoHome : team.home().world()));
        this.plugin.msg(sender, "admin-info-bank", Map.of("balance", this.plugin.formatMoney(team.balance())));
        // The ranking may have no entry for this team, in which case the rank is shown as "-".
        TeamScore.Entry entry = this.plugin.score().ranking().of(team);
        this.plugin.msg(sender, "admin-info-score", Map.of(
                "score", String.valueOf(this.plugin.score().total(team)),
                "points", String.valueOf(team.points()),
                "rank", entry == null ? "-" : String.valueOf(entry.rank())));
        this.plugin.msg(sender, "admin-info-allies",
                Map.of("count", String.valueOf(team.allyCount()), "allies", this.plugin.alliances().names(team)));
        // Joins every member's resolved name with ", " into one placeholder value.
        StringBuilder names = new StringBuilder();
        for (UUID uuid : team.members()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(this.plugin.info().name(uuid));
        }
        this.plugin.msg(sender, "admin-info-list", Map.of("players", names.toString()));
    }

    // ---- disband --------------------------------------------------------

    private void disband(CommandSender sender, String[] args, String label) {
        Team team = this.team(sender, args, 2, label, "admin-usage-disband");
        if (team == null) {
            return;
        }
        // Disbanding needs the literal fourth word confirm (any case); without it, nothing changes
        // and the sender receives a prompt containing the exact command to retype.
        if (args.length < 4 || !args[3].equalsIgnoreCase("confirm")) {
            this.plugin.msg(sender, "admin-disband-confirm", Map.of(
                    "team", team.name(),
                    "members", String.valueOf(team.size()),
                    "command", "/" + label + " admin disband " + team.name() + " confirm"));
            return;
        }
        // Pay out the bank before the team is gone
        String teamName = team.name();
        // Name and size are captured here because the messages and the log line after the disband
        // still need them.
        int size = team.size();
        // If the bank payout reports false, the method returns before any member, invite or
        // alliance is touched.
        if (!this.plugin.actions().payOutBank(team, sender)) {
            return;
        }
        Map<String, String> placeholders = Map.of("team", teamName, "staff", sender.getName());
        // Runs while the team still lists its members; it cancels each member's pending home
        // action and notifies those who are online.
        for (UUID uuid : team.members()) {
            this.plugin.homes().cancel(uuid, false);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                this.plugin.msg(player, "admin-disbanded-target", placeholders);
            }
        }
        this.plugin.invites().clearTeam(team.id());
        // teams().disband runs first, and its return value is handed to alliances().disbanded
        // together with the saved name.
        this.plugin.alliances().disbanded(teamName, this.plugin.teams().disband(team));
        this.plugin.msg(sender, "admin-disbanded", Map.of("team", teamName, "members", String.valueOf(size)));
        this.playSound(sender, "success");
        // Logged at warning level, as are the other changes made by staff in this class.
        this.plugin.getLogger().warning(sender.getName() + " disbanded team " + teamName + " (" + size + " member(s)).");
    }

    // ---- kick -----------------------------------------------------------

    private void kick(CommandSender sender, String[] args, String label) {
        Team team = this.team(sender, args, 2, label, "admin-usage-kick");
        if (team == null) {
            return;
        }
        if (args.length < 4) {
            this.plugin.msg(sender, "admin-usage-kick", Map.of("command", "/" + label));
            return;
        }
        // Looks up the target by resolved player name among the team's current members only, so a
        // player outside the team cannot be kicked or promoted.
        UUID target = this.member(team, args[3]);
        if (target == null) {
            this.plugin.fail(sender, "admin-not-a-member", Map.of("player", args[3], "team", team.name()));
            return;
        }
        // The leader cannot be kicked; the failure message points to the leader subcommand so
        // leadership can be handed over first.
        if (target.equals(team.leader())) {
            this.plugin.fail(sender, "admin-kick-leader",
                    Map.of("command", "/" + label + " admin leader " + team.name() + " <player>"));
            return;
        }
        // The name is resolved before removal so messages and the log still show it.
        String name = this.plugin.info().name(target);
        this.plugin.homes().cancel(target, false);
        // The chatDisableOnLeave setting is passed through, so a staff kick follows the same rule
        // as other removals.
        this.plugin.teams().removeMember(team, target, this.plugin.settings().chatDisableOnLeave);
        Map<String, String> placeholders = Map.of("player", name, "team", team.name(), "staff", sender.getName());
        this.plugin.msg(sender, "admin-kicked", placeholders);
        this.playSound(sender, "click");
        Player player = Bukkit.getPlayer(target);
        if (player != null) {
            this.plugin.msg(player, "admin-kicked-target", placeholders);
            this.plugin.playSound(player, "error");
        }
        this.plugin.actions().broadcast(team, "admin-kicked-broadcast", placeholders, target);
        this.plugin.getLogger().warning(sender.getName() + " removed " + name + " from team " + team.name() + ".");
    }

    // ---- leader ---------------------------------------------------------

    private void leader(CommandSender sender, String[] args, String label) {
        Team team = this.team(sender, args, 2, label, "admin-usage-leader");
        if (team == null) {
            return;
        }
        if (args.length < 4) {
            this.plugin.msg(sender, "admin-usage-leader", Map.of("command", "/" + label));
            return;
        }
        // Same member lookup as kick; a name that is not in the team fails before anything
        // changes.
        UUID target = this.member(team, args[3]);
        if (target == null) {
            this.plugin.fail(sender, "admin-not-a-member", Map.of("player", args[3], "team", team.name()));
            return;
        }
        if (target.equals(team.leader())) {
            this.plugin.fail(sender, "admin-already-leader", Map.of("player", this.plugin.info().name(target)));
            return;
        }
        String name = this.plugin.info().name(target);
        UUID oldLeader = team.leader();
        // The new leader is set first; the former leader then receives the default permission set,
        // so after the swap that player keeps only ordinary member rights.
        this.plugin.teams().setLeader(team, target);
        this.plugin.teams().setPermissions(team, oldLeader, this.plugin.settings().defaultPermissions);
        Map<String, String> placeholders = Map.of("player", name, "team", team.name(), "staff", sender.getName());
        this.plugin.msg(sender, "admin-leader-set", placeholders);
        this.playSound(sender, "success");
        Player player = Bukkit.getPlayer(target);
        if (player != null) {
            this.plugin.msg(player, "admin-leader-set-target", placeholders);
        }
        this.plugin.actions().broadcast(team, "admin-leader-set-broadcast", placeholders, target);
        this.plugin.getLogger().warning(sender.getName() + " made " + name + " leader of team " + team.name() + ".");
    }

    // ---- rename ---------------------------------------------------------

    private void rename(CommandSender sender, String[] args, String label) {
        Team team = this.team(sender, args, 2, label, "admin-usage-rename");
        if (team == null) {
            return;
        }
        if (args.length < 4) {
            this.plugin.msg(sender, "admin-usage-rename", Map.of("command", "/" + label));
            return;
        }
        String newName = args[3];
        TeamSettings settings = this.plugin.settings();
        // Rejects names shorter than the minimum or longer than the maximum (both bounds
        // inclusive), names containing '.', names the pattern does not match in full, and names
        // whose lowercase form is blocked; e.g. with a minimum of 3, "ab" fails.
        if (newName.length() < settings.nameMinLength || newName.length() > settings.nameMaxLength
                || newName.indexOf('.') >= 0 || !settings.namePattern.matcher(newName).matches()
                || settings.blockedNames.contains(newName.toLowerCase(Locale.ROOT))) {
            this.plugin.fail(sender, "admin-name-invalid", Map.of(
                    "min", String.valueOf(settings.nameMinLength), "max", String.valueOf(settings.nameMaxLength)));
            return;
        }
        Team owner = this.plugin.teams().byName(newName);
        // A name held by another team blocks the rename, but the same team may keep or re-case its
        // own name because byName returns that team itself.
        if (owner != null && owner != team) {
            this.plugin.fail(sender, "name-taken");
            return;
        }
        String oldName = team.name();
        // The id is saved before renaming because rename may change team.id(), and the invitations
        // must be moved from the old key to the new one.
        String oldId = team.id();
        // A false result from rename is also reported as name-taken, and invites, broadcast and
        // log are skipped.
        if (!this.plugin.teams().rename(team, newName)) {
            this.plugin.fail(sender, "name-taken");
            return;
        }
        // Invitations key on the team id - move the open offers along
        this.plugin.invites().renameTeam(oldId, team.id());
        Map<String, String> placeholders = Map.of("old", oldName, "new", team.name(), "staff", sender.getName());
        this.plugin.msg(sender, "admin-renamed", placeholders);
        this.playSound(sender, "success");
        this.plugin.actions().broadcast(team, "admin-renamed-broadcast", placeholders);
        this.plugin.getLogger().warning(sender.getName() + " renamed team " + oldName + " to " + team.name() + ".");
    }

    // ---- score ----------------------------------------------------------

    private void score(CommandSender sender, String[] args, String label) {
        Team team = this.team(sender, args, 2, label, "admin-usage-score");
        if (team == null) {
            return;
        }
        // The full form needs five words: admin score <team> set|add <value>; anything shorter
        // shows the usage.
        if (args.length < 5) {
            this.plugin.msg(sender, "admin-usage-score", Map.of("command", "/" + label));
            return;
        }
        long value;
        try {
            // The value is parsed as a long; a non-numeric value shows the usage instead of an
            // error.
            value = Long.parseLong(args[4]);
        } catch (NumberFormatException exception) {
            this.plugin.msg(sender, "admin-usage-score", Map.of("command", "/" + label));
            return;
        }
        // The previous points are kept for the add case and for the before/after log line.
        long before = team.points();
        switch (args[3].toLowerCase(Locale.ROOT)) {
            case "set" -> this.plugin.teams().setPoints(team, value);
            // add may be negative to subtract, e.g. 100 points with "add -30" stores 70.
            case "add" -> this.plugin.teams().setPoints(team, before + value);
            default -> {
                this.plugin.msg(sender, "admin-usage-score", Map.of("command", "/" + label));
                return;
            }
        }
        this.plugin.score().ranking();
        this.plugin.msg(sender, "admin-score-set", Map.of(
                "team", team.name(),
                "points", String.valueOf(team.points()),
                "score", String.valueOf(this.plugin.score().total(team))));
        this.playSound(sender, "success");
        this.plugin.getLogger().warning(sender.getName() + " changed the points of team "
                + team.name() + " from " + before + " to " + team.points() + ".");
    }

    /**
     * Prints the general admin usage lines and then the score usage lines, replacing %command%
     * with the slash and the label the sender typed.
     */
    private void usage(CommandSender sender, String label) {
        for (String line : this.plugin.settings().adminUsage) {
            this.plugin.raw(sender, line.replace("%command%", "/" + label));
        }
        for (String line : this.plugin.settings().adminUsageScore) {
            this.plugin.raw(sender, line.replace("%command%", "/" + label));
        }
    }

    // ---- helpers --------------------------------------------------------

    /** Reads the team name in the given slot, prints the usage message if it is missing. */
    private Team team(CommandSender sender, String[] args, int index, String label, String usageKey) {
        // Returns null in two cases, after printing the given usage message when the name slot is
        // missing or a failure when no team has that name; callers simply return on null.
        if (args.length <= index) {
            this.plugin.msg(sender, usageKey, Map.of("command", "/" + label));
            return null;
        }
        Team team = this.plugin.teams().byName(args[index]);
        if (team == null) {
            this.plugin.fail(sender, "admin-unknown-team", Map.of("team", args[index]));
        }
        return team;
    }

    /**
     * Linear scan comparing resolved names case-insensitively; the first matching member wins and
     * null means no match.
     */
    private UUID member(Team team, String name) {
        for (UUID uuid : team.members()) {
            if (this.plugin.info().name(uuid).equalsIgnoreCase(name)) {
                return uuid;
            }
        }
        return null;
    }

    /**
     * Counts the members whose UUID info().online reports as online; list and info both use it.
     */
    private int online(Team team) {
        int count = 0;
        for (UUID uuid : team.members()) {
            if (this.plugin.info().online(uuid)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Falls back when the slot is missing or not an integer, so paging never throws on bad input.
     */
    private static int intArg(String[] args, int index, int fallback) {
        if (args.length <= index) {
            return fallback;
        }
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Only players can hear sounds, so console and other non-player senders get none.
     */
    private void playSound(CommandSender sender, String sound) {
        if (sender instanceof Player player) {
            this.plugin.playSound(player, sound);
        }
    }

    // ---- tab completion -------------------------------------------------

    List<String> complete(CommandSender sender, String[] args) {
        // Senders without the admin permission get no suggestions at all.
        if (!TeamSettings.allowed(sender, this.plugin.settings().permAdmin)) {
            return List.of();
        }
        // args.length includes the word being typed, so 2 means the subcommand is being typed.
        if (args.length == 2) {
            return filter(List.of("list", "info", "disband", "kick", "leader", "rename", "score"), args[1]);
        }
        // Every subcommand except list takes a team name third; list takes a page number, for
        // which nothing is suggested.
        if (args.length == 3 && !args[1].equalsIgnoreCase("list")) {
            List<String> names = new ArrayList<>();
            for (Team team : this.plugin.teams().all()) {
                names.add(team.name());
            }
            return filter(names, args[2]);
        }
        // The fourth word depends on the subcommand, and an unknown team yields no suggestions;
        // rename and info offer none here.
        if (args.length == 4) {
            Team team = this.plugin.teams().byName(args[2]);
            if (team == null) {
                return List.of();
            }
            if (args[1].equalsIgnoreCase("disband")) {
                return filter(List.of("confirm"), args[3]);
            }
            if (args[1].equalsIgnoreCase("score")) {
                return filter(List.of("set", "add"), args[3]);
            }
            if (args[1].equalsIgnoreCase("kick") || args[1].equalsIgnoreCase("leader")) {
                List<String> members = new ArrayList<>();
                for (UUID uuid : team.members()) {
                    members.add(this.plugin.info().name(uuid));
                }
                return filter(members, args[3]);
            }
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps each option's original casing; an empty prefix
     * returns every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String lowered = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lowered)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
