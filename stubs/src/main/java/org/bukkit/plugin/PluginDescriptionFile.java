// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The facts of plugin.yml: name, version, main class, commands. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(Reader reader) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(root instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> e : declared.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> m) m.forEach((k, v) -> values.put(String.valueOf(k), v));
                commands.put(String.valueOf(e.getKey()), values);
            }
        }
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) throw new IllegalArgumentException("plugin.yml lacks '" + key + "'");
        return String.valueOf(value);
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    /** Command name to its settings (usage, aliases, permission). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
