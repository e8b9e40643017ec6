// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.command;

import java.util.List;

/** A command as declared: name, usage, aliases and an optional permission. */
public abstract class Command {

    private final String name;
    private String usage;
    private List<String> aliases = List.of();
    private String permission;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    /** Runs the command; {@code true} when it was handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage == null ? "/" + name : usage; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = List.copyOf(aliases); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
