// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.scoreboard;

public interface Scoreboard {
    /** The team the entry (a player name) is in, or {@code null}. */
    Team getEntryTeam(String entry);
}
