package net.beltaza.team;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The member orderings. Building an order takes a {@link MemberInfo} source to look up a member's name,
 * balance or online status.
 */
public enum SortMode {

    JOIN, MONEY, ALPHA, ONLINE, PERMS, SCORE, KILLS;

    /** Whether this order depends on live counters that can change on their own. */
    public boolean changesOnItsOwn() {
        return this == MONEY || this == SCORE || this == KILLS;
    }

    /** Resolve a name to a mode. Unknown or blank values fall back; case does not matter. */
    public static SortMode parse(String name, SortMode fallback) {
        if (name == null) return fallback;
        for (SortMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name.trim())) return mode;
        }
        return fallback;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The member order for this mode. Live facts are cached per member, so the sort itself stays stable. */
    public Comparator<UUID> comparator(Team team, MemberInfo source) {
        Map<UUID, String> names = new HashMap<>();
        Comparator<UUID> alpha = Comparator
                .comparing((UUID id) -> names.computeIfAbsent(id, source::name), String.CASE_INSENSITIVE_ORDER);
        return switch (this) {
            case MONEY -> {
                Map<UUID, Double> money = new HashMap<>();
                // Reversed so the highest balance comes first. Ties order by name.
                yield Comparator.<UUID>comparingDouble(id -> money.computeIfAbsent(id, source::money))
                        .reversed()
                        .thenComparing(alpha);
            }
            // Earliest joined first.
            case JOIN -> Comparator.<UUID>comparingLong(team::joinedAt).thenComparing(alpha);
            case ONLINE -> {
                Map<UUID, Boolean> online = new HashMap<>();
                yield Comparator.<UUID, Boolean>comparing(
                        id -> !online.computeIfAbsent(id, source::online)).thenComparing(alpha);
            }
            // Most permissions first.
            case PERMS -> Comparator.<UUID>comparingInt(team::permissionCount).reversed().thenComparing(alpha);
            case SCORE -> {
                Map<UUID, Long> score = new HashMap<>();
                yield Comparator.<UUID>comparingLong(
                        id -> score.computeIfAbsent(id, key -> {
                            Team.Member member = team.member(key);
                            // Members without a record count as 0.
                            return member == null ? 0L : member.score();
                        })).reversed().thenComparing(alpha);
            }
            case KILLS -> {
                Map<UUID, Integer> kills = new HashMap<>();
                yield Comparator.<UUID>comparingInt(
                        id -> kills.computeIfAbsent(id, key -> {
                            Team.Member member = team.member(key);
                            return member == null ? 0 : member.kills();
                        })).reversed().thenComparing(alpha);
            }
            case ALPHA -> alpha;
        };
    }
}
