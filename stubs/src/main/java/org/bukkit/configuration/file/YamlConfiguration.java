// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

import standin.server.StandInServer;

/** A configuration read from and written to YAML; snakeyaml does the parsing and writing. */
public class YamlConfiguration extends MemorySection {


    /** Reads the file; a missing file gives an empty configuration, so does a broken one (logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.read(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            log().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.read(text.toString());
        } catch (IOException | RuntimeException e) {
            log().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    private static Logger log() {
        return Bukkit.getServer() instanceof StandInServer server ? server.getLogger() : Logger.getLogger("YamlConfiguration");
    }

    private void read(String text) {
        // Comments in the text are dropped on loading here, and save writes none back, whereas
        // current Bukkit keeps them.
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        if (root == null) return;
        if (!(root instanceof Map<?, ?> values)) throw new IllegalArgumentException("Top level is not a map");
        for (Map.Entry<?, ?> e : values.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        String text = "";
        if (!map.isEmpty()) {
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setIndent(2);
            // Lines are never wrapped here; Bukkit wraps at its configured width, which is 80 by
            // default.
            options.setWidth(Integer.MAX_VALUE);
            options.setAllowUnicode(true);
            text = new Yaml(new Representer(options), options).dump(toPlain());
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
