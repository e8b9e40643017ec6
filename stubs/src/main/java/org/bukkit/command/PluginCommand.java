// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command a plug-in declared in its plugin.yml, run by the executor it sets. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }

    /** Runs the command; {@code true} when it was handled. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                    + owner.getName() + " - plugin is disabled.");
        }
        if (getPermission() != null && !getPermission().isEmpty() && !sender.hasPermission(getPermission())) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean handled = executor != null && executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return handled;
    }
}
