// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    /** A file packaged with the plug-in, or {@code null}. */
    InputStream getResource(String path);
}
