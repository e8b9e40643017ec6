// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.command;

/** A command as declared: usage and an optional permission. */
public abstract class Command {

    private String usage;
    private String permission;

    protected Command(String name) {
        this.usage = "/" + name;
    }

    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
