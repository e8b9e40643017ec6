// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.command;

public interface CommandExecutor {
    /** {@code false} makes the server show the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
