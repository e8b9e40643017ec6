/*
 * Answers name, balance and online questions about a player id for menus and sorts, and copies an
 * online player's kill, death and playtime counters into their team record. Names prefer the live
 * player, then the stored team record, then the server's offline record, then the configured
 * unknown-player text.
 */
package net.beltaza.team;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Members - the plugin's read source for member facts: name, balance and online status, plus
 * copying a player's live statistics into their team record.
 */
final class Members implements MemberInfo {

    private final TeamPlugin plugin;

    Members(TeamPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name(UUID id) {
        Player online = Bukkit.getPlayer(id);
        if (online != null) return online.getName();
        Team team = plugin.teams().of(id);
        Team.Member member = team == null ? null : team.member(id);
        if (member != null && member.name() != null && !member.name().isEmpty()) return member.name();
        String name = Bukkit.getOfflinePlayer(id).getName();
        return (name != null && !name.isEmpty()) ? name : plugin.settings().unknownPlayer;
    }

    @Override
    public double money(UUID id) {
        // Money is 0 when the source is OFF or no economy is available; AUTO and VAULT both ask
        // the economy for the balance.
        return switch (plugin.settings().moneySource) {
            case OFF -> 0.0;
            case AUTO, VAULT -> plugin.economy().available() ? plugin.economy().balance(Bukkit.getOfflinePlayer(id)) : 0.0;
        };
    }

    @Override
    public boolean online(UUID id) {
        return Bukkit.getPlayer(id) != null;
    }

    /** Pull a member's live counters from the server into their team record. */
    void refresh(Player player) {
        Team team = plugin.teams().of(player.getUniqueId());
        if (team == null) return;
        Team.Member record = team.member(player.getUniqueId());
        if (record == null) return;
        // PLAY_ONE_MINUTE counts ticks at 20 per second, so dividing by 1200 gives whole minutes;
        // 36000 ticks store 30.
        record.snapshot(player.getName(),
                statistic(player, Statistic.PLAYER_KILLS),
                statistic(player, Statistic.DEATHS),
                statistic(player, Statistic.PLAY_ONE_MINUTE) / 1200L);
        plugin.teams().markDirty();
    }

    private static int statistic(Player player, Statistic statistic) {
        try {
            return player.getStatistic(statistic);
        } catch (IllegalArgumentException ignored) {
            return 0; //statistic not available
        }
    }
}
