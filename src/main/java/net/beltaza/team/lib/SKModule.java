package net.beltaza.team.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base of the plug-in's main class: a {@link JavaPlugin} that can switch itself off, which the
 * start code does when its setup fails half way.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plug-in through the server, so its onDisable runs as on any other stop. */
    public void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
