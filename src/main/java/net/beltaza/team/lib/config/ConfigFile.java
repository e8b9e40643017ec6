package net.beltaza.team.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file of the plug-in, kept under {@code lang/EN/} in its data folder. The packaged
 * copy under the same path in the jar is the default that {@link #load(boolean)} copies out.
 */
public final class ConfigFile {

    /** The language folder the files live in, on disk and in the jar alike. */
    private static final String FOLDER = "lang/EN/";

    private final Plugin plugin;
    private final String path;
    private final File file;
    /** {@code null} until the first {@link #load(boolean)}. */
    private YamlConfiguration yaml;

    public ConfigFile(Plugin plugin, String path) {
        this.plugin = plugin;
        this.path = path;
        this.file = new File(plugin.getDataFolder(), FOLDER + path);
    }

    /**
     * (Re)reads the file. With {@code copyDefault} a missing file is first copied out of the jar,
     * so a fresh server starts with the documented defaults. Returns this for chaining.
     */
    public ConfigFile load(boolean copyDefault) {
        if (copyDefault && !file.exists()) {
            copyDefault();
        }
        // A file that is still missing reads as an empty configuration; every caller has defaults.
        yaml = YamlConfiguration.loadConfiguration(file);
        return this;
    }

    private void copyDefault() {
        try (InputStream in = plugin.getResource(realPath())) {
            if (in == null) {
                plugin.getLogger().warning(realPath() + " is not packaged - starting without it.");
                return;
            }
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not write " + file, e);
        }
    }

    /** The values last read, including changes made through {@code set} since. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** Writes the values back to the file; a failure is logged, the values stay in memory. */
    public void save() {
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save " + file, e);
        }
    }

    /** The path inside the data folder and the jar, e.g. {@code lang/EN/settings.yml}. */
    public String realPath() {
        return FOLDER + path;
    }

    /** The plain file name the caller gave, e.g. {@code settings.yml}. */
    public String path() {
        return path;
    }
}
