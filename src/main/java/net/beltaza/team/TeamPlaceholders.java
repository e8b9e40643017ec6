package net.beltaza.team;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.team.lib.economy.EconomyHook;

import org.bukkit.OfflinePlayer;

/**
 * Team placeholders for PlaceholderAPI.
 * <pre>
 * %skteam_name%           team name          (empty for a loner)
 * %skteam_tag%            team name          (no-team text for a loner)
 * %skteam_id%             team ID
 * %skteam_rank%           your role in the team
 * %skteam_leader%         leader name
 * %skteam_is_leader%      true/false
 * %skteam_members%        member count
 * %skteam_members_online% online members
 * %skteam_max_members%    max members in a team
 * %skteam_balance%        formatted balance
 * %skteam_balance_raw%    raw balance
 * %skteam_pvp%            PvP state word
 * %skteam_home%           home state word
 * %skteam_rights%         rights given to you
 * %skteam_can_<right>%    true/false (pvp, home_use, home_set, manage_members, team_admin)
 * %skteam_glow_color%     your glow colour code
 * %skteam_score%          team score total
 * %skteam_score_rank%     team score rank
 * %skteam_member_score%   your member score
 * %skteam_member_kills%   your team kills
 * %skteam_allies%         ally count
 * %skteam_ally_list%      human-readable ally list
 * %skteam_ally_pvp%       ally PvP state word
 * %skteam_ally_requests%  open ally requests
 * %skteam_top_N_name%     team at rank N
 * %skteam_top_N_leader%   leader of team at rank N
 * %skteam_top_N_score%    score of team at rank N
 * %skteam_top_N_members%  members of team at rank N
 * %skteam_teams%          number of teams
 * </pre>
 */
final class TeamPlaceholders extends PlaceholderExpansion {

    private final TeamPlugin plugin;

    /**
     * Instances are only created through register().
     */
    private TeamPlaceholders(TeamPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers the expansion.
     *
     * @return true when registered
     */
    static boolean register(TeamPlugin plugin) {
        return new TeamPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skteam";
    }

    @Override
    public String getAuthor() {
        return "Acme Works";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer off, String raw) {
        // Keys are matched in lower case, so placeholders are case-insensitive, including the can_
        // and top_ forms.
        String key = raw.toLowerCase(Locale.ROOT);

        // Answered before the player check, so these work without a player.
        if (key.equals("teams")) {
            return String.valueOf(plugin.teams().all().size());
        }
        if (key.startsWith("top_")) {
            return top(key);
        }

        // Every remaining key is per player. Without a player it resolves to an empty string.
        if (off == null) return "";
        UUID id = off.getUniqueId();
        Team team = plugin.teams().of(id);
        String none = plugin.yaml().getString("placeholders.no-team", "N/A");

        return switch (key) {
            // Unlike "tag", a loner gets an empty name rather than the no-team text.
            case "name" -> team == null ? "" : team.name();
            case "tag" -> team == null ? none : team.name();
            case "id" -> team == null ? none : team.id();
            case "rank" -> team == null ? none : plugin.labels().role(team.isLeader(id));
            case "leader" -> team == null ? none : plugin.info().name(team.leader());
            case "is_leader" -> String.valueOf(team != null && team.isLeader(id));
            case "members" -> String.valueOf(team == null ? 0 : team.size());
            case "members_online" -> String.valueOf(team == null ? 0 : online(team));
            case "max_members" -> String.valueOf(plugin.settings().maxMembers);
            // A loner shows a formatted balance of 0.0 instead of the no-team text.
            case "balance" -> EconomyHook.format(team == null ? 0.0 : team.balance());
            case "balance_raw" -> String.valueOf(team == null ? 0.0 : team.balance());
            case "pvp" -> team == null ? none : plugin.labels().pvpState(team.pvp());
            case "home" -> team == null ? none : plugin.labels().homeState(team.home() != null);
            case "rights" -> String.valueOf(team == null ? 0 : team.permissionCount(id));
            // Resolved even for players without a team.
            case "glow_color" -> plugin.glow().colourCode(id);

            case "score" -> team == null ? none : String.valueOf(plugin.score().total(team));
            case "score_rank" -> {
                TeamScore.Entry rank = team == null ? null : plugin.score().snapshot().of(team);
                yield rank == null ? none : String.valueOf(rank.rank());
            }
            case "member_score" -> {
                Team.Member stats = team == null ? null : team.member(id);
                yield String.valueOf(stats == null ? 0L : stats.score());
            }
            case "member_kills" -> {
                Team.Member stats = team == null ? null : team.member(id);
                yield String.valueOf(stats == null ? 0 : stats.teamKills());
            }

            case "allies" -> String.valueOf(team == null ? 0 : team.allyCount());
            case "ally_list" -> team == null ? none : plugin.alliances().names(team);
            case "ally_pvp" -> team == null ? none : plugin.labels().pvpState(team.allyPvp());
            case "ally_requests" -> String.valueOf(team == null ? 0 : Alliances.openRequests(team));

            default -> {
                if (key.startsWith("can_")) {
                    // An unknown right yields null, which PlaceholderAPI treats as an unknown
                    // placeholder. A known right is false for loners.
                    TeamPerm perm = TeamPerm.parse(key.substring("can_".length()));
                    yield perm == null ? null
                            : String.valueOf(team != null && team.may(id, perm));
                }
                yield null;
            }
        };
    }

    /** Resolves a {@code top_N_...} placeholder, or {@code null} when it is malformed. */
    private String top(String key) {
        // top_N_field
        String[] parts = key.split("_", 3);
        if (parts.length < 3) return null;

        int rank;
        try {
            rank = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ignored) {
            // A rank that is not a number makes the whole placeholder unknown.
            return null;
        }

        TeamScore.Entry entry = plugin.score().snapshot().at(rank);
        String none = plugin.yaml().getString("placeholders.top-empty", "-");

        return switch (parts[2]) {
            case "name" -> entry == null ? none : entry.name();
            case "leader" -> entry == null ? none : entry.leader();
            // Numeric fields read "0" for an empty rank, and text fields read the top-empty text.
            case "score" -> entry == null ? "0" : String.valueOf(entry.score());
            case "members" -> entry == null ? "0" : String.valueOf(entry.members());
            default -> null;
        };
    }

    private int online(Team team) {
        int count = 0;
        for (UUID member : team.members()) if (plugin.info().online(member)) count++;
        return count;
    }
}
