// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.scoreboard;

public interface Team {
}
