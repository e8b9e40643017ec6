/*
 * Handles every /team subcommand and its tab completion for a Bukkit plugin. onCommand deals with
 * reload, admin and the leaderboards before it requires a Player sender, then checks the use
 * permission and dispatches on the lower-cased first argument to private handlers. Most handlers
 * resolve the sender's team through requireTeam or withPermission, validate arguments, call the
 * plugin's team, invite, action, economy or score services, and reply through plugin.msg or
 * plugin.fail. The class keeps no mutable state of its own; settings are re-read from the plugin
 * on each use, and onTabComplete filters suggestions by prefix.
 */
package net.beltaza.team;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.beltaza.team.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Root command handler for every {@code /team} subcommand. Validates identity
 * (console / permission / team membership / team permission and role) and then
 * carries out or delegates the requested team operation.
 */
public final class TeamCommand implements CommandExecutor, TabCompleter {

    /**
     * First-argument suggestions for players; onTabComplete appends reload and admin only for
     * holders of the admin permission, so those two never appear here.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "create", "disband", "rename", "invite", "join", "kick", "leave",
            "setleader", "sethome", "delhome", "home", "chat", "pvp", "info",
            "bank", "deposit", "withdraw", "ally", "allies", "top", "leaderboard", "help");

    // Ally subcommands offered by tab-completion.
    private static final List<String> ALLY_SUBCOMMANDS = List.of("accept", "deny", "remove", "request", "list", "pvp", "chat");

    /**
     * This class never caches settings(); each check calls plugin.settings() again, so whatever it
     * returns after plugin.reload() applies from the next command on.
     */
    private final TeamPlugin plugin;
    /**
     * Built once per TeamCommand and given every /team admin invocation and every admin tab
     * completion beyond the first argument.
     */
    private final TeamAdmin admin;

    public TeamCommand(TeamPlugin plugin) {
        this.plugin = plugin;
        this.admin = new TeamAdmin(plugin);
    }

    /**
     * Reload, admin and top are handled before the player check, so they also work from the
     * console. Everything after the player check needs an in-game player holding the use
     * permission.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The admin reload needs no player.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // Checked against the raw sender because the player-only check comes later, so reload
            // also runs from the console.
            if (!TeamSettings.allowed(sender, plugin.settings().permAdmin)) {
                plugin.fail(sender, "no-permission");
                return true;
            }
            plugin.reload();
            plugin.msg(sender, "reload-done");
            return true;
        }

        // Admin tooling works from console or in-game.
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            // The boolean from admin.handle goes straight back to Bukkit; a false return makes
            // Bukkit print the command's configured usage.
            return admin.handle(sender, args, label);
        }

        // Leaderboards are readable from console and in-game alike.
        if (args.length > 0 && (args[0].equalsIgnoreCase("top") || args[0].equalsIgnoreCase("leaderboard"))) {
            // Leaderboards need only the use permission, not a player; modes that do need one are
            // refused inside top.
            if (!TeamSettings.allowed(sender, plugin.settings().permUse)) {
                plugin.fail(sender, "no-permission");
                return true;
            }
            top(sender, args);
            return true;
        }

        if (!(sender instanceof Player player)) {
            plugin.msg(sender, "players-only");
            return true;
        }

        // The use permission gates every remaining subcommand, including the bare command that
        // opens the menu.
        if (!TeamSettings.allowed(player, plugin.settings().permUse)) {
            plugin.fail(player, "no-permission");
            return true;
        }
        if (args.length == 0) {
            plugin.openTeamMenu(player);
            return true;
        }

        // Lower-casing with Locale.ROOT makes CREATE and create match the same case; reload,
        // admin, top and leaderboard were consumed above and never reach this switch.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create"     -> create(player, args);
            case "disband"    -> disband(player, args, label);
            case "rename"     -> rename(player, args);
            case "invite"     -> invite(player, args);
            case "join"       -> join(player, args);
            case "kick"       -> kick(player, args);
            case "leave"      -> leave(player);
            case "setleader"  -> setLeader(player, args);
            case "sethome"    -> setHome(player);
            case "delhome"    -> deleteHome(player);
            case "home"       -> plugin.requestHome(player);
            case "chat"       -> chat(player);
            case "pvp"        -> pvp(player);
            case "info"       -> info(player);
            case "bank"       -> plugin.openBankMenu(player);
            case "deposit"    -> deposit(player, args);
            case "withdraw"   -> withdraw(player, args);
            // Both aliases pass the full argument array on, so args[0] is still the alias the
            // player typed.
            case "ally", "allies" -> plugin.alliances().command(player, args);
            case "help"       -> usage(player, label);
            default           -> plugin.msg(player, "unknown-subcommand", Map.of("command", label));
        }
        // Always true, so Bukkit never prints its own usage text for a player subcommand; unknown
        // input gets the unknown-subcommand message.
        return true;
    }

    // ------------------------------------------------------------- create
    private void create(Player player, String[] args) {
        // Checks run from cheapest to costliest: permission, existing membership, arguments, name
        // rules, name uniqueness, and the charge last, so money is only taken once every other
        // check has passed.
        if (!TeamSettings.allowed(player, plugin.settings().permCreate)) {
            plugin.fail(player, "no-permission");
            return;
        }
        if (plugin.teams().of(player.getUniqueId()) != null) {
            plugin.fail(player, "already-in-team");
            return;
        }
        if (args.length < 2) {
            plugin.msg(player, "usage-create");
            return;
        }
        String name = args[1];
        if (!validName(player, name)) return;
        if (plugin.teams().nameTaken(name)) {
            plugin.fail(player, "name-taken");
            return;
        }
        // On failure charge has already replied and nothing is created.
        if (!charge(player, plugin.settings().createCost)) return;

        Team team = plugin.teams().create(name, player.getUniqueId(), player.getName());
        // A new team's pvp flag is set explicitly from pvpDefault right after creation.
        plugin.teams().setPvp(team, plugin.settings().pvpDefault);
        plugin.refresh(player);
        plugin.msg(player, "created", Map.of("team", team.name()));
        plugin.playSound(player, "success");
    }

    // ------------------------------------------------------------- rename
    private void rename(Player player, String[] args) {
        // Renaming needs the TEAM_ADMIN team permission, or the server admin permission through
        // withPermission.
        Team team = withPermission(player, TeamPerm.TEAM_ADMIN);
        if (team == null) return;
        if (args.length < 2) {
            plugin.msg(player, "usage-rename");
            return;
        }
        String name = args[1];
        if (!validName(player, name)) return;
        Team clash = plugin.teams().byName(name);
        // A match that is this same team is not a clash, so a team may pass a name that resolves
        // back to itself.
        if (clash != null && clash != team) {
            plugin.fail(player, "name-taken");
            return;
        }
        if (!charge(player, plugin.settings().renameCost)) return;

        // The id is read before rename, and invitations are moved from this captured id to
        // whatever team.id() returns after the rename.
        String oldId = team.id();
        String old = team.name();
        // Even after the byName check above, rename may still refuse the name. In that case
        // nothing is renamed, the cost is paid back and the invitations stay under the old id.
        if (plugin.teams().rename(team, name)) {
            plugin.invites().renameTeam(oldId, team.id());
        } else {
            // Refunded only when a cost was set; charge takes nothing for a cost of zero or less,
            // so there is nothing to return then.
            if (plugin.settings().renameCost > 0) plugin.economy().credit(player, plugin.settings().renameCost);
            plugin.fail(player, "name-taken");
            return;
        }
        // The same placeholder map feeds the renamer's own message and the broadcast to the team.
        Map<String, String> values = Map.of("old", old, "new", team.name(), "player", player.getName());
        plugin.msg(player, "renamed", values);
        plugin.playSound(player, "success");
        plugin.actions().broadcast(team, "renamed-broadcast", values, player.getUniqueId());
    }

    // ---------------------------------------------------------- management
    private void disband(Player player, String[] args, String label) {
        Team team = withPermission(player, TeamPerm.TEAM_ADMIN);
        if (team == null) return;
        // With confirmDisband on, a plain disband only replies with the exact command to type; for
        // label t the reply holds /t disband confirm. With it off, the team is disbanded at once
        // and extra arguments are ignored.
        if (plugin.settings().confirmDisband
                && !(args.length >= 2 && args[1].equalsIgnoreCase("confirm"))) {
            plugin.msg(player, "disband-confirm", Map.of("command", "/" + label + " disband confirm"));
            return;
        }
        plugin.actions().disband(player, team);
    }

    private void invite(Player player, String[] args) {
        // Inviting needs MANAGE_MEMBERS; the typed target name is handed to actions().invite as
        // text, unresolved.
        Team team = withPermission(player, TeamPerm.MANAGE_MEMBERS);
        if (team == null) return;
        if (args.length < 2) {
            plugin.msg(player, "usage-invite");
            return;
        }
        plugin.actions().invite(player, team, args[1]);
    }

    private void join(Player player, String[] args) {
        // Joining needs no team permission, only that the player has no team yet and holds an
        // invitation.
        if (plugin.teams().of(player.getUniqueId()) != null) {
            plugin.fail(player, "already-in-team");
            return;
        }
        if (args.length < 2) {
            plugin.msg(player, "usage-join");
            return;
        }
        Team team = plugin.teams().byName(args[1]);
        if (team == null) {
            plugin.fail(player, "join-unknown-team");
            return;
        }
        // The bound is inclusive: with maxMembers 10, a team already holding 10 members refuses
        // the join.
        if (team.size() >= plugin.settings().maxMembers) {
            plugin.fail(player, "team-full");
            return;
        }
        // Only an active invitation to this team can be accepted.
        if (!plugin.invites().consume(player.getUniqueId(), team.id())) {
            plugin.fail(player, "join-no-invite");
            return;
        }
        // A new member starts with the configured defaultPermissions.
        plugin.teams().addMember(team, player.getUniqueId(), player.getName(),
                plugin.settings().defaultPermissions);
        plugin.refresh(player);
        plugin.msg(player, "joined", Map.of("team", team.name()));
        plugin.playSound(player, "success");
        plugin.actions().broadcast(team, "join-broadcast", Map.of("player", player.getName()), player.getUniqueId());
    }

    private void leave(Player player) {
        Team team = requireTeam(player);
        if (team != null) plugin.actions().leave(player, team);
    }

    private void kick(Player player, String[] args) {
        Team team = withPermission(player, TeamPerm.MANAGE_MEMBERS);
        if (team == null) return;
        if (args.length < 2) {
            plugin.msg(player, "usage-kick");
            return;
        }
        // Only current members of this team are searched, so naming an online player outside the
        // team still yields unknown-player.
        UUID target = member(team, args[1]);
        if (target == null) {
            plugin.fail(player, "unknown-player", Map.of("player", args[1]));
            return;
        }
        // Self and leader kicks are refused here, before actions().kick is called.
        if (target.equals(player.getUniqueId())) {
            plugin.fail(player, "kick-self");
            return;
        }
        if (target.equals(team.leader())) {
            plugin.fail(player, "kick-leader");
            return;
        }
        plugin.actions().kick(player, team, target);
    }

    private void setLeader(Player player, String[] args) {
        Team team = requireTeam(player);
        if (team == null) return;
        // Leadership transfer is gated by being the leader or holding the server admin permission,
        // not by any TeamPerm.
        if (!team.isLeader(player.getUniqueId())
                && !TeamSettings.allowed(player, plugin.settings().permAdmin)) {
            plugin.fail(player, "not-leader");
            return;
        }
        if (args.length < 2) {
            plugin.msg(player, "usage-setleader");
            return;
        }
        UUID target = member(team, args[1]);
        if (target == null) {
            plugin.fail(player, "unknown-player", Map.of("player", args[1]));
            return;
        }
        // Naming the current leader is refused; only the leader can match here because target came
        // from the member list.
        if (team.isLeader(target)) {
            plugin.fail(player, "leader-already");
            return;
        }
        plugin.actions().promote(player, team, target);
    }

    private void setHome(Player player) {
        // Setting a home needs both the server permission permSetHome and the HOME_SET team
        // permission; the server permission is checked first, so a player lacking it gets
        // home-set-no-permission even without a team.
        if (!TeamSettings.allowed(player, plugin.settings().permSetHome)) {
            plugin.fail(player, "home-set-no-permission");
            return;
        }
        Team team = withPermission(player, TeamPerm.HOME_SET);
        if (team == null) return;
        // The location rules run last, after team and permission are known.
        if (homeSpotRefused(player)) return;
        plugin.teams().setHome(team, player.getLocation());
        plugin.msg(player, "home-set");
        plugin.playSound(player, "success");
        plugin.actions().broadcast(team, "home-set-broadcast", Map.of("player", player.getName()), player.getUniqueId());
    }

    /**
     * Replies and returns {@code true} when the player's current location is not
     * an allowed home spot, per the configured blocked worlds and the blocked
     * radius around the world spawn.
     */
    private boolean homeSpotRefused(Player player) {
        TeamSettings settings = plugin.settings();
        // The world name is lower-cased before the lookup, so entries in blockedHomeWorlds only
        // match when they are stored in lower case.
        if (settings.blockedHomeWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT))) {
            plugin.fail(player, "home-world-blocked");
            return true;
        }
        // A radius of zero or less turns the spawn-distance rule off.
        int radius = settings.blockedHomeSpawnRadius;
        if (radius > 0) {
            Location here = player.getLocation();
            Location spawn = player.getWorld().getSpawnLocation();
            // Chebyshev distance on block coordinates, with height ignored, so the blocked area is
            // a square. Standing at x 105, z -30 with spawn at x 100, z 0 gives max(5, 30) = 30.
            int distance = Math.max(Math.abs(here.getBlockX() - spawn.getBlockX()),
                    Math.abs(here.getBlockZ() - spawn.getBlockZ()));
            // Inclusive: with radius 32, the distance of 30 above is refused, and exactly 32 is
            // refused too.
            if (distance <= radius) {
                plugin.fail(player, "home-spawn-too-close", Map.of("radius", String.valueOf(radius)));
                return true;
            }
        }
        return false;
    }

    private void deleteHome(Player player) {
        // Deleting uses the same HOME_SET team permission but not the permSetHome server
        // permission, and has no location rules.
        Team team = withPermission(player, TeamPerm.HOME_SET);
        if (team == null) return;
        if (team.home() == null) {
            plugin.fail(player, "home-not-set");
            return;
        }
        plugin.teams().setHome(team, null);
        plugin.msg(player, "home-deleted");
    }

    // ------------------------------------------------------------- bank
    private void deposit(Player player, String[] args) {
        // Any team member with the permBank server permission may deposit; no team permission is
        // checked.
        Team team = requireTeam(player);
        if (team == null) return;
        if (!TeamSettings.allowed(player, plugin.settings().permBank)) {
            plugin.fail(player, "no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.msg(player, "usage-deposit");
            return;
        }
        // The amount stays raw text here; parsing it, including inputs such as all or 10k offered
        // by tab completion, is left to BankMenu.
        BankMenu.deposit(player, plugin, team, args[1]);
    }

    private void withdraw(Player player, String[] args) {
        // Withdrawing is stricter than depositing: it needs the TEAM_ADMIN team permission as well
        // as permBank.
        Team team = withPermission(player, TeamPerm.TEAM_ADMIN);
        if (team == null) return;
        if (!TeamSettings.allowed(player, plugin.settings().permBank)) {
            plugin.fail(player, "no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.msg(player, "usage-withdraw");
            return;
        }
        BankMenu.withdraw(player, plugin, team, args[1]);
    }

    // ------------------------------------------------------------- toggles
    private void pvp(Player player) {
        Team team = withPermission(player, TeamPerm.PVP);
        if (team == null) return;
        // The new state is the inverse of the stored flag, and the reply names the state now in
        // force.
        boolean enabled = !team.pvp();
        plugin.teams().setPvp(team, enabled);
        plugin.msg(player, enabled ? "pvp-enabled" : "pvp-disabled");
        plugin.playSound(player, "click");
    }

    private void chat(Player player) {
        Team team = requireTeam(player);
        if (team == null) return;
        // toggleChat returns the resulting state for this player, true when team chat is now on.
        boolean nowOn = plugin.teams().toggleChat(team, player.getUniqueId());
        // Turning team chat on switches ally chat off.
        if (nowOn && team.allyChatEnabled(player.getUniqueId())) {
            plugin.teams().setAllyChat(team, player.getUniqueId(), false);
        }
        plugin.msg(player, nowOn ? "chat-enabled" : "chat-disabled");
        plugin.playSound(player, "click");
    }

    private void info(Player player) {
        Team team = requireTeam(player);
        if (team == null) return;
        MenuLabels labels = plugin.labels();
        StringBuilder members = new StringBuilder();
        // A separator goes before every name except the first, giving a list such as A, B, C with
        // no trailing comma.
        for (UUID uuid : team.members()) {
            if (members.length() > 0) members.append(", ");
            members.append(plugin.info().name(uuid));
        }
        plugin.msg(player, "info-header", Map.of("team", team.name()));
        plugin.msg(player, "info-leader", Map.of("leader", plugin.info().name(team.leader())));
        plugin.msg(player, "info-members", Map.of(
                "count", String.valueOf(team.size()),
                "max", String.valueOf(plugin.settings().maxMembers),
                "members", members.toString()));
        plugin.msg(player, "info-pvp", Map.of("state", labels.pvpState(team.pvp())));
        plugin.msg(player, "info-home", Map.of("state", labels.homeState(team.home() != null)));
        plugin.msg(player, "info-bank", Map.of("balance", plugin.formatMoney(team.balance())));
        // Ally lines are shown only with alliesEnabled and score lines only with scoreEnabled; the
        // rank shows as - when the ranking has no entry for this team.
        if (plugin.settings().alliesEnabled) {
            plugin.msg(player, "info-allies", Map.of(
                    "count", String.valueOf(team.allyCount()),
                    "max", String.valueOf(plugin.settings().maxAllies),
                    "allies", plugin.alliances().names(team)));
            plugin.msg(player, "info-ally-pvp", Map.of("state", labels.pvpState(team.allyPvp())));
        }
        if (plugin.settings().scoreEnabled) {
            TeamScore.Entry rank = plugin.score().ranking().of(team);
            plugin.msg(player, "info-score", Map.of(
                    "score", String.valueOf(plugin.score().total(team)),
                    "rank", rank == null ? "-" : String.valueOf(rank.rank()),
                    "teams", String.valueOf(plugin.teams().all().size())));
        }
        plugin.msg(player, "info-created", Map.of("date", plugin.formatDate(team.created())));
    }

    // ----------------------------------------------------------------- top
    private void top(CommandSender sender, String[] args) {
        // With no second argument the mode is empty, and any unrecognised mode likewise falls
        // through to the default score ranking at the end.
        String mode = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";

        // The bank ranking does not need the score system enabled.
        if (mode.equals("bank") || mode.equals("money")) {
            if (!plugin.settings().bankEnabled) {
                plugin.fail(sender, "bank-disabled");
                return;
            }
            topBy(sender, "bank", Team::balance, true);
            return;
        }

        // Every mode below the bank ranking, including the default one, needs scoreEnabled.
        if (!plugin.settings().scoreEnabled) {
            plugin.fail(sender, "score-disabled");
            return;
        }

        if (mode.equals("kills")) {
            topBy(sender, "kills", TeamCommand::countedKills, false);
            return;
        }
        if (mode.equals("members") || mode.equals("players")) {
            // The members mode lists the sender's own team, so it needs a player even though top
            // itself does not.
            if (!(sender instanceof Player player)) {
                plugin.msg(sender, "players-only");
                return;
            }
            topMembers(player);
            return;
        }

        if (mode.equals("menu") || mode.equals("gui")) {
            if (!(sender instanceof Player player)) {
                plugin.msg(sender, "players-only");
                return;
            }
            plugin.openTopMenu(player);
            return;
        }

        TeamScore.Ranking ranking = plugin.score().ranking();
        if (ranking.entries().isEmpty()) {
            plugin.msg(sender, "top-empty");
            return;
        }

        // For example topSize 10 with 4 ranked teams shows 4 entries, and the header reports 4 of
        // 4.
        int shown = Math.min(plugin.settings().topSize, ranking.entries().size());
        plugin.msg(sender, "top-header", Map.of(
                "count", String.valueOf(shown), "teams", String.valueOf(ranking.entries().size())));
        // Ranks are passed to ranking.at 1-based, from 1 through shown.
        for (int rank = 1; rank <= shown; rank++) {
            TeamScore.Entry entry = ranking.at(rank);
            plugin.msg(sender, "top-entry", topValues(entry));
        }

        // A player outside the displayed range still sees where their team stands.
        if (sender instanceof Player player) {
            TeamScore.Entry own = ranking.of(plugin.teams().of(player.getUniqueId()));
            // The own-team line appears only when the team has an entry ranked below the last
            // displayed one, so it never duplicates a line above.
            if (own != null && own.rank() > shown) {
                plugin.msg(sender, "top-own", topValues(own));
            }
        }
    }

    /**
     * Placeholder values shared by top-entry and top-own lines.
     */
    private Map<String, String> topValues(TeamScore.Entry entry) {
        return Map.of(
                "rank", String.valueOf(entry.rank()),
                "team", entry.name(),
                "leader", entry.leader(),
                "score", String.valueOf(entry.score()),
                "members", String.valueOf(entry.members()));
    }

    /** Sum of the team kills of all current members. */
    private static double countedKills(Team team) {
        long sum = 0;
        for (UUID uuid : team.members()) {
            Team.Member member = team.member(uuid);
            if (member != null) sum += member.teamKills();
        }
        return sum;
    }

    /** Ranks every team by one value, descending; tie-break by name, then creation time. */
    private void topBy(CommandSender sender, String key, ToDoubleFunction<Team> value, boolean monetary) {
        // Sorted in a copy, leaving whatever teams().all() returns untouched.
        List<Team> ranked = new ArrayList<>(plugin.teams().all());
        if (ranked.isEmpty()) {
            plugin.msg(sender, "top-empty");
            return;
        }
        // Each team's value is computed once up front, so the comparator does a map lookup instead
        // of calling the value function on every comparison. topByValues reads the same map, so the
        // shown number always matches the sort key.
        Map<Team, Double> values = new HashMap<>();
        for (Team team : ranked) values.put(team, value.applyAsDouble(team));
        // reversed() is applied before the thenComparing steps, so only the value is descending;
        // ties then go by name ascending, case-insensitively, then by earlier creation time. Two
        // teams at 500 named alpha and Beta list alpha first.
        ranked.sort(Comparator.<Team>comparingDouble(team -> values.get(team)).reversed()
                .thenComparing(Team::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparingLong(Team::created));

        int shown = Math.min(plugin.settings().topSize, ranked.size());
        // Message keys are built from key, so the bank mode uses top-bank-header, top-bank-entry
        // and top-bank-own, and kills uses the top-kills ones.
        plugin.msg(sender, "top-" + key + "-header", Map.of(
                "count", String.valueOf(shown), "teams", String.valueOf(ranked.size())));
        for (int i = 0; i < shown; i++) {
            plugin.msg(sender, "top-" + key + "-entry", topByValues(ranked.get(i), i + 1, values, monetary));
        }

        // A player outside the displayed range still sees where their team stands.
        if (sender instanceof Player player) {
            Team own = plugin.teams().of(player.getUniqueId());
            // A player without a team gets index -1, which is never at or beyond shown, so no
            // own-team line is printed.
            int index = own == null ? -1 : ranked.indexOf(own);
            if (index >= shown) {
                plugin.msg(sender, "top-" + key + "-own", topByValues(own, index + 1, values, monetary));
            }
        }
    }

    private Map<String, String> topByValues(Team team, int rank, Map<Team, Double> values, boolean monetary) {
        // A team missing from the map shows as 0; every team in the ranking was put in the map, so
        // this only matters for other callers.
        double value = values.getOrDefault(team, 0.0);
        // Non-monetary values are cast to long, truncating any fraction, so 42.0 is shown as 42.
        return Map.of(
                "rank", String.valueOf(rank),
                "team", team.name(),
                "leader", plugin.info().name(team.leader()),
                "members", String.valueOf(team.size()),
                "value", monetary ? plugin.formatMoney(value) : String.valueOf((long) value));
    }

    /** Lists one team's own members, highest individual score first. */
    private void topMembers(Player player) {
        Team team = requireTeam(player);
        if (team == null) return;
        List<UUID> members = new ArrayList<>(team.members());
        // Descending by individual score, then by team kills; a missing Member record counts as 0
        // on both. List.sort is stable, so members equal on both keep the order team.members()
        // gave.
        members.sort((first, second) -> {
            Team.Member firstMember = team.member(first);
            Team.Member secondMember = team.member(second);
            int byScore = Long.compare(secondMember == null ? 0 : secondMember.score(),
                    firstMember == null ? 0 : firstMember.score());
            if (byScore != 0) return byScore;
            return Integer.compare(secondMember == null ? 0 : secondMember.teamKills(),
                    firstMember == null ? 0 : firstMember.teamKills());
        });

        // The header's count is the number of lines shown, not the team's full size.
        int shown = Math.min(plugin.settings().topSize, members.size());
        plugin.msg(player, "top-members-header", Map.of("team", team.name(), "count", String.valueOf(shown)));
        for (int i = 0; i < shown; i++) {
            UUID uuid = members.get(i);
            Team.Member member = team.member(uuid);
            plugin.msg(player, "top-members-entry", Map.of(
                    "rank", String.valueOf(i + 1),
                    "player", plugin.info().name(uuid),
                    "score", String.valueOf(member == null ? 0 : member.score()),
                    "kills", String.valueOf(member == null ? 0 : member.teamKills()),
                    "deaths", String.valueOf(member == null ? 0 : member.teamDeaths())));
        }
    }

    // --------------------------------------------------------------- usage
    private void usage(Player player, String label) {
        // The general lines are printed first and the ally and leaderboard lines after; %command%
        // becomes a slash plus the label the player typed, such as /t for an alias.
        for (String line : plugin.settings().usage) {
            plugin.raw(player, line.replace("%command%", "/" + label));
        }
        for (String line : plugin.settings().usageAlliesTop) {
            plugin.raw(player, line.replace("%command%", "/" + label));
        }
    }

    // ------------------------------------------------------------- helpers
    /** Resolves the player's team, messaging and returning null when they have none. */
    private Team requireTeam(Player player) {
        Team team = plugin.teams().of(player.getUniqueId());
        // Returns null after replying, so callers only need to return when they see null.
        if (team == null) plugin.fail(player, "no-team");
        return team;
    }

    /** Returns the player's team only if they hold {@code perm}; admins bypass. */
    private Team withPermission(Player player, TeamPerm perm) {
        // A player without a team gets no-team, never no-team-permission; the admin bypass covers
        // the team permission only and still needs a team.
        Team team = requireTeam(player);
        if (team == null) return null;
        if (team.may(player.getUniqueId(), perm)
                || TeamSettings.allowed(player, plugin.settings().permAdmin)) {
            return team;
        }
        plugin.fail(player, "no-team-permission");
        return null;
    }

    /** True when the lower-cased name contains any configured blocked substring. */
    private static boolean containsBlockedName(TeamSettings settings, String name) {
        // Names are lower-cased but blocked entries are compared as they are, so only lower-case
        // entries can match; xXadminXx becomes xxadminxx and matches an entry admin.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String blocked : settings.blockedNames) {
            // Empty entries are skipped because every string contains the empty string, which
            // would block all names.
            if (!blocked.isEmpty() && lower.contains(blocked)) return true;
        }
        return false;
    }

    private boolean validName(Player player, String name) {
        TeamSettings settings = plugin.settings();
        // Both length bounds are inclusive, and each failed rule sends its own message in the
        // order checked.
        if (name.length() < settings.nameMinLength) {
            plugin.fail(player, "name-too-short", Map.of("min", String.valueOf(settings.nameMinLength)));
            return false;
        }
        if (name.length() > settings.nameMaxLength) {
            plugin.fail(player, "name-too-long", Map.of("max", String.valueOf(settings.nameMaxLength)));
            return false;
        }
        // Dots and spaces are refused even when namePattern would accept them.
        if (name.indexOf('.') >= 0 || name.indexOf(' ') >= 0 || !settings.namePattern.matcher(name).matches()) {
            plugin.fail(player, "name-invalid");
            return false;
        }
        if (containsBlockedName(settings, name)) {
            plugin.fail(player, "name-blocked");
            return false;
        }
        return true;
    }

    private boolean charge(Player player, double amount) {
        // A cost of zero or less is free and succeeds without needing an economy.
        if (amount <= 0) return true;
        if (!plugin.economy().available()) {
            plugin.fail(player, "no-economy");
            return false;
        }
        // When the withdrawal fails, nothing has been taken from the player and the caller stops.
        if (!plugin.economy().withdraw(player, amount)) {
            plugin.fail(player, "cannot-afford", Map.of("price", plugin.formatMoney(amount)));
            return false;
        }
        plugin.msg(player, "charged", Map.of("price", plugin.formatMoney(amount)));
        return true;
    }

    /** Finds a member of {@code team} by name (case-insensitive), or null if absent. */
    private UUID member(Team team, String name) {
        for (UUID uuid : team.members()) {
            // Names are compared case-insensitively and the first match in member order is
            // returned.
            if (plugin.info().name(uuid).equalsIgnoreCase(name)) return uuid;
        }
        return null;
    }

    // ----------------------------------------------------------- tab-complete
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Admin completion runs before the player check, so the console gets it too; for the first
        // argument the console gets nothing.
        if (args.length > 1 && args[0].equalsIgnoreCase("admin")) {
            return admin.complete(sender, args);
        }
        if (!(sender instanceof Player player)) return List.of();

        if (args.length == 1) {
            // Copied because SUBCOMMANDS is an immutable List.of and admins get extra entries.
            List<String> top = new ArrayList<>(SUBCOMMANDS);
            if (TeamSettings.allowed(player, plugin.settings().permAdmin)) {
                top.add("reload");
                top.add("admin");
            }
            return filter(top, args[0]);
        }

        // The team may be null here; completeAlly and memberNames both return an empty list for
        // that.
        Team team = plugin.teams().of(player.getUniqueId());

        if (args[0].equalsIgnoreCase("ally")) {
            return completeAlly(team, args);
        }

        // Apart from ally, only the second argument is completed.
        if (args.length != 2) return List.of();

        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "invite"         -> filter(invitable(player), args[1]);
            case "join"           -> filter(invitedTeams(player), args[1]);
            case "kick", "setleader" -> filter(memberNames(team, player.getUniqueId()), args[1]);
            case "deposit", "withdraw" -> filter(List.of("all", "100", "1000", "10k"), args[1]);
            case "disband"        -> plugin.settings().confirmDisband ? filter(List.of("confirm"), args[1]) : List.of();
            // The aliases money, players and gui are accepted by top but not suggested.
            case "top", "leaderboard" -> filter(List.of("members", "menu", "kills", "bank"), args[1]);
            default               -> List.of();
        };
    }

    private List<String> completeAlly(Team team, String[] args) {
        if (team == null) return List.of();
        // The second argument mixes ally subcommands with the names of teams not yet allied.
        if (args.length == 2) {
            List<String> opts = new ArrayList<>(ALLY_SUBCOMMANDS);
            opts.addAll(otherTeams(team));
            return filter(opts, args[1]);
        }
        if (args.length != 3) return List.of();

        List<String> opts = new ArrayList<>();
        switch (args[1].toLowerCase(Locale.ROOT)) {
            // remove offers current allies, taken from the keys of the allies map.
            case "remove" -> team.allies().keySet().forEach(t -> opts.add(t.name()));
            case "request" -> opts.addAll(otherTeams(team));
            case "accept", "deny" -> {
                // Request expiry values are compared with the current time in milliseconds, so
                // requests whose expiry has passed are not offered.
                long now = System.currentTimeMillis();
                team.allyRequests().forEach((other, expires) -> {
                    if (expires > now) opts.add(other.name());
                });
            }
            // Any other ally subcommand has no third-argument completion.
            default -> { return List.of(); }
        }
        return filter(opts, args[2]);
    }

    /** Names of every team other than {@code team} that it is not yet allied with. */
    private List<String> otherTeams(Team team) {
        List<String> out = new ArrayList<>();
        for (Team other : plugin.teams().all()) {
            // Compared by identity, so the team's own entry is left out, and teams already allied
            // are skipped.
            if (other != team && !team.isAlly(other)) out.add(other.name());
        }
        return out;
    }

    /** Names of online players the asker can see who are not in a team yet. */
    private List<String> invitable(Player asker) {
        List<String> out = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(asker)) continue;
            // Players the asker cannot see are left out, so hidden players are not revealed
            // through completion.
            if (!Players.canSee(asker, online)) continue;
            if (plugin.teams().of(online.getUniqueId()) != null) continue;
            out.add(online.getName());
        }
        return out;
    }

    /** Names of the teams the player holds an invitation from. */
    private List<String> invitedTeams(Player player) {
        List<String> out = new ArrayList<>();
        for (String teamId : plugin.invites().teamIdsFor(player.getUniqueId())) {
            // The stored invite key is looked up with byName; when no team comes back, the key
            // itself is offered.
            Team team = plugin.teams().byName(teamId);
            out.add(team == null ? teamId : team.name());
        }
        return out;
    }

    private List<String> memberNames(Team team, UUID except) {
        if (team == null) return List.of();
        List<String> out = new ArrayList<>();
        for (UUID uuid : team.members()) {
            // The asker is left out, since kicking oneself or promoting oneself is refused anyway.
            if (!uuid.equals(except)) out.add(plugin.info().name(uuid));
        }
        return out;
    }

    private static List<String> filter(List<String> options, String typed) {
        // Case-insensitive prefix match that keeps option order and original case; an empty typed
        // argument matches every option.
        String needle = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(needle)) out.add(option);
        }
        return out;
    }
}
