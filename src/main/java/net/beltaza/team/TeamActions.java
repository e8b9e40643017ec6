package net.beltaza.team;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.team.lib.economy.EconomyHook;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Team actions: each method validates, changes the team and tells the
 * members involved.
 */
public final class TeamActions {

    private final TeamPlugin plugin;

    public TeamActions(TeamPlugin plugin) {
        this.plugin = plugin;
    }

    /** Sends {@code message} to every online member, skipping those in {@code except}. */
    public void broadcast(Team team, String message, Map<String, String> placeholders,
            UUID... except) {
        // Iterates the immutable roster snapshot, so members who join or leave during the loop do
        // not disturb it.
        for (UUID member : team.members()) {
            boolean skip = false;
            // Linear scan of the exclusions; with none given, every online member is told.
            for (UUID ignored : except) {
                if (member.equals(ignored)) {
                    skip = true;
                    break;
                }
            }
            if (skip) {
                continue;
            }
            final Player online = Bukkit.getPlayer(member);
            if (online != null) {
                plugin.msg(online, message, placeholders);
            }
        }
    }

    public void invite(Player leader, Team team, String input) {
        final TeamSettings settings = plugin.settings();
        final Player target = findOnline(input);
        if (target == null) {
            plugin.fail(leader, "invite-target-offline");
            return;
        }
        if (target.equals(leader)) {
            plugin.fail(leader, "invite-self");
            return;
        }
        if (plugin.teams().of(target.getUniqueId()) != null) {
            plugin.fail(leader, "invite-target-in-team");
            return;
        }
        // The size check counts current members only; pending invites are capped on their own
        // below.
        if (team.size() >= settings.maxMembers) {
            plugin.fail(leader, "team-full");
            return;
        }
        if (plugin.invites().has(target.getUniqueId(), team.id())) {
            plugin.fail(leader, "invite-already-pending", Map.of("player", target.getName()));
            return;
        }
        if (plugin.invites().countForTeam(team.id()) >= settings.maxPendingInvites) {
            plugin.fail(leader, "invite-limit",
                    Map.of("max", String.valueOf(settings.maxPendingInvites)));
            return;
        }
        // The cooldown is checked last, and markSent runs only after the invite is stored, so a
        // refused invite never starts the leader's cooldown.
        final long coolingFor = plugin.invites().cooldownLeft(
                leader.getUniqueId(), settings.inviteCooldownMillis);
        if (coolingFor > 0) {
            plugin.fail(leader, "invite-cooldown", Map.of("seconds", String.valueOf(coolingFor)));
            return;
        }
        plugin.invites().add(target.getUniqueId(), team.id(), settings.inviteTtlMillis);
        plugin.invites().markSent(leader.getUniqueId());
        plugin.msg(leader, "invite-sent", Map.of("player", target.getName()));
        plugin.playSound(leader, "success");
        plugin.msg(target, "invite-received", Map.of(
                "player", leader.getName(),
                "team", team.name(),
                "seconds", String.valueOf(settings.inviteTtlMillis / 1000L)));
        plugin.playSound(target, "invite-received");
    }

    /**
     * Finds an online player by name, with prefix matching.
     *
     * <p>The exact name always wins. A prefix that matches more than one
     * player matches nobody.</p>
     */
    static Player findOnline(String input) {
        // An exact name match wins even when it is also a prefix of other online names.
        final Player exact = Bukkit.getPlayerExact(input);
        if (exact != null) return exact;
        // Locale.ROOT keeps lower-casing the same on every server locale. An empty input is a
        // prefix of every name, so it matches only when exactly one player is online.
        final String wanted = input.toLowerCase(Locale.ROOT);
        Player match = null;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.getName().toLowerCase(Locale.ROOT).startsWith(wanted)) {
                continue;
            }
            if (match != null) {
                return null; // ambiguous is no match, not the first one found
            }
            match = online;
        }
        return match;
    }

    public void kick(Player actor, Team team, UUID target) {
        if (target.equals(team.leader())) {
            plugin.fail(actor, "kick-leader");
            return;
        }
        final String name = plugin.info().name(target);
        // Home teleports are cancelled before the member leaves the team.
        plugin.homes().cancel(target, false);
        plugin.teams().removeMember(team, target, plugin.settings().chatDisableOnLeave);
        plugin.msg(actor, "kicked", Map.of("player", name));
        plugin.playSound(actor, "click");
        final Player kicked = Bukkit.getPlayer(target);
        if (kicked != null) {
            plugin.msg(kicked, "kicked-target");
            plugin.playSound(kicked, "error");
        }
        // The actor and the target got their own messages above, so both are left out of the
        // broadcast.
        broadcast(team, "kicked-broadcast", Map.of("player", name), actor.getUniqueId(), target);
    }

    public void promote(Player actor, Team team, UUID target) {
        final String name = plugin.info().name(target);
        // The new leader is set before the old one's rights are reset, so the predecessor is
        // already a regular member when the defaults are applied.
        final UUID predecessor = team.leader();
        plugin.teams().setLeader(team, target);
        // The predecessor becomes a regular member with the default rights - not the actor, who
        // may be an admin handing over someone else's team.
        plugin.teams().setPermissions(team, predecessor,
                plugin.settings().defaultPermissions);
        plugin.msg(actor, "leader-set", Map.of("player", name));
        plugin.playSound(actor, "success");
        notifyNewLeader(target);
        broadcast(team, "leader-set-broadcast", Map.of("player", name),
                actor.getUniqueId(), target);
    }

    public void disband(Player actor, Team team) {
        // The payout runs before anything else, so a refused payout leaves members, invites and
        // alliances untouched.
        if (!payOutBank(team, actor)) {
            // The team stays intact when the payout fails.
            return;
        }
        final Map<String, String> disbanded = Map.of("team", team.name());
        // Members are told while the roster still holds them; teams().disband below ends the team.
        for (UUID member : team.members()) {
            plugin.homes().cancel(member, false);
            final Player online = Bukkit.getPlayer(member);
            if (online != null) {
                plugin.msg(online, "disbanded", disbanded);
            }
        }
        plugin.invites().clearTeam(team.id());
        // The name is captured before disband, so alliances get the name the team had.
        final String gone = team.name();
        plugin.alliances().disbanded(gone, plugin.teams().disband(team));
        plugin.playSound(actor, "error");
    }

    /**
     * Pays a team's banked money out to its leader before it disbands.
     *
     * <p>Returns {@code true} when there is nothing to pay, no economy, or the
     * payout landed. If the booking is refused it tells {@code report} why,
     * leaves the balance untouched, and returns {@code false} so the caller can
     * abort.</p>
     */
    boolean payOutBank(Team team, CommandSender report) {
        final double balance = team.balance();
        // No balance, or no economy, means there is nothing to pay, so the disband may go on.
        if (balance <= 0 || !plugin.economy().available()) {
            return true;
        }
        final EconomyHook.Booking booking =
                plugin.economy().credit(Bukkit.getOfflinePlayer(team.leader()), balance);
        if (!booking.done()) {
            plugin.fail(report, "bank-payout-refused", Map.of(
                    "amount", plugin.formatMoney(balance),
                    "reason", booking.reason() == null ? "no economy" : booking.reason()));
            return false;
        }
        // The balance is zeroed only after the credit is booked, so a refused booking keeps the
        // money in the team.
        plugin.teams().setBalance(team, 0);
        final Player leader = Bukkit.getPlayer(team.leader());
        if (leader != null) {
            plugin.msg(leader, "bank-paid-out", Map.of("amount", plugin.formatMoney(balance)));
        }
        return true;
    }

    public void leave(Player leader, Team team) {
        final UUID uuid = leader.getUniqueId();
        final TeamSettings settings = plugin.settings();
        if (team.isLeader(uuid)) {
            // With leaderMustTransfer set, a leader has to hand over the seat before leaving.
            if (settings.leaderMustTransfer) {
                plugin.fail(leader, "leave-leader-first");
                return;
            }
            // A lone leader, or a team without auto-promotion, disbands instead; the return skips
            // the removal below for a team that no longer exists.
            if (team.size() <= 1 || !settings.autoPromote) {
                disband(leader, team);
                return;
            }
            final UUID successor = longestServingOther(team, uuid);
            // The seat moves before the old leader is removed, so the team always has a leader who
            // is a member.
            plugin.teams().setLeader(team, successor);
            notifyNewLeader(successor);
            broadcast(team, "leader-set-broadcast",
                    Map.of("player", plugin.info().name(successor)), uuid, successor);
        }
        plugin.homes().cancel(uuid, false);
        plugin.teams().removeMember(team, uuid, settings.chatDisableOnLeave);
        plugin.msg(leader, "left");
        // Sent after removal, so the leaver is no longer on the roster and does not get the
        // broadcast.
        broadcast(team, "left-broadcast", Map.of("player", leader.getName()));
    }

    /** Tells a just-promoted member, if online. */
    private void notifyNewLeader(UUID uuid) {
        final Player target = Bukkit.getPlayer(uuid);
        if (target != null) {
            plugin.msg(target, "leader-set-target");
            plugin.playSound(target, "success");
        }
    }

    /**
     * Who inherits a departing leader's seat: the first other member in roster
     * order, which is the order members were added.
     */
    private static UUID longestServingOther(Team team, UUID leader) {
        // Callers reach here only with more than one member, so the fallback to the leader is not
        // expected to be used.
        UUID best = leader; // returned only when no other member exists
        for (UUID member : team.members()) {
            if (!member.equals(leader)) {
                best = member;
                break;
            }
        }
        return best;
    }
}
