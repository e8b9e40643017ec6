// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plug-in's main class. The server sets it up before enabling it. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private Function<String, InputStream> resources;
    private volatile boolean enabled;

    protected JavaPlugin() {
    }

    /** Called once by the server that loads the plug-in. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger,
            Function<String, InputStream> resources) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.resources = resources;
    }

    public void onEnable() { }
    public void onDisable() { }

    @Override public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final String getName() { return description.getName(); }
    @Override public final boolean isEnabled() { return enabled; }

    @Override
    public InputStream getResource(String path) {
        if (path == null) throw new IllegalArgumentException("path cannot be null");
        return resources.apply(path.replace('\\', '/'));
    }

    /** The command of that name from this plug-in's plugin.yml, or {@code null}. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        if (command == null) command = server.getPluginCommand(getName().toLowerCase(java.util.Locale.ROOT) + ":" + name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Switches the plug-in on or off, calling {@link #onEnable()} or {@link #onDisable()}. The server calls this. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }
}
