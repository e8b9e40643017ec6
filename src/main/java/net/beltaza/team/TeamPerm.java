package net.beltaza.team;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The rights a team member can hold.
 */
public enum TeamPerm {
    /** Toggle PvP for the whole team. */
    PVP,
    /**
     * Rights without their own doc comment, listed in storage order.
     */
    HOME_USE,
    HOME_SET,
    /** Invite members and edit them in the member menu. */
    MANAGE_MEMBERS,
    TEAM_ADMIN;

    /** The name used in storage (lower case). */
    public String id() {
        // For example, MANAGE_MEMBERS is stored as "manage_members". parse() reads it back.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Parses a right by its storage name, lenient about case and {@code -}/{@code _}.
     *
     * @return the right, or {@code null} for unknown names
     */
    public static TeamPerm parse(String raw) {
        if (raw == null) return null;
        // For example, " Home-Set " becomes HOME_SET. Dashes and underscores are treated alike,
        // and surrounding spaces are ignored.
        String key = raw.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        for (TeamPerm perm : values()) {
            if (perm.name().equals(key)) return perm;
        }
        return null;
    }

    /** Parses a list of names, silently skipping unknown entries. */
    public static Set<TeamPerm> parseAll(List<String> raw) {
        // An EnumSet iterates in declaration order, so write() always emits the ids in the same
        // order.
        Set<TeamPerm> out = EnumSet.noneOf(TeamPerm.class);
        for (String entry : raw) {
            TeamPerm perm = parse(entry);
            if (perm != null) out.add(perm);
        }
        return out;
    }

    /** Serialises a set to a comma-separated list of ids. */
    public static String write(Set<TeamPerm> perms) {
        List<String> names = new ArrayList<>(perms.size());
        for (TeamPerm perm : perms) names.add(perm.id());
        return String.join(",", names);
    }

    /** Reads the storage form back, tolerant of empty or unknown entries. */
    public static Set<TeamPerm> read(String raw) {
        Set<TeamPerm> out = EnumSet.noneOf(TeamPerm.class);
        if (raw == null || raw.isBlank()) return out;
        // Empty or unknown parts parse to null and are dropped. For example, "pvp,,x" reads as
        // {PVP}.
        for (String part : raw.split(",")) {
            TeamPerm perm = parse(part);
            if (perm != null) out.add(perm);
        }
        return out;
    }
}
