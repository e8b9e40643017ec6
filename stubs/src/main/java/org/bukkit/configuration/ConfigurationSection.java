// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A tree of values addressed by dotted paths ({@code menu.sort.enabled}). */
public interface ConfigurationSection {
    /** The keys directly below this section (or every path below it when {@code deep}), in file order. */
    Set<String> getKeys(boolean deep);
    String getString(String path);
    /** The value as text (numbers and booleans too), {@code def} when absent or a section. */
    String getString(String path, String def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);
    /** Every entry of the list as text (strings, numbers, booleans); an empty list when absent. */
    List<String> getStringList(String path);
    /** The section at the path, or {@code null}. */
    ConfigurationSection getConfigurationSection(String path);
}
