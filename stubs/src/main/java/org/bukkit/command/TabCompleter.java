// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** {@code null} makes the server offer the online players' names. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
