package net.beltaza.team.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Builds the storage the {@code storage} section of settings.yml describes. */
public final class StorageFactory {

    /**
     * Default folder. Not {@code data}: {@code data/teams.yml} is the old single file the team
     * store migrates from, and a namespace file there would be taken for it.
     */
    private static final String DEFAULT_FOLDER = "storage";

    private StorageFactory() { }

    /**
     * A YAML file per namespace in {@code <data folder>/<storage.folder>/}. A missing section
     * uses the defaults.
     */
    public static Storage build(Plugin plugin, ConfigurationSection section) {
        String folder = section == null ? DEFAULT_FOLDER : section.getString("folder", DEFAULT_FOLDER);
        return new YamlStorage(new File(plugin.getDataFolder(), folder), plugin.getLogger());
    }
}
