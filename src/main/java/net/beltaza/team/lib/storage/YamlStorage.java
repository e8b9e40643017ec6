package net.beltaza.team.lib.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * One YAML file per namespace ({@code <folder>/<ns>.yml}), each a map of id to a flat map of
 * strings. Keys such as {@code m.<uuid>} contain dots, so the files are read and written as
 * plain maps with snakeyaml instead of through Bukkit's dotted configuration paths.
 *
 * <p>A namespace is read from disk once and then kept in memory; writes change the memory copy
 * and {@link #flush()} writes the changed namespaces. Every method is synchronized: the team
 * store writes from its own thread while the main thread may read.
 */
final class YamlStorage implements Storage {

    private final File folder;
    private final Logger logger;
    private final Map<String, Map<String, Map<String, String>>> cache = new HashMap<>();
    /** Namespaces changed since their last successful flush. */
    private final Set<String> changed = new HashSet<>();

    YamlStorage(File folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String ns) {
        // Copied, so the caller never sees a later write through its result.
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        entries(ns).forEach((id, values) -> copy.put(id, new LinkedHashMap<>(values)));
        return copy;
    }

    @Override
    public synchronized void write(String ns, String id, Map<String, String> values) {
        entries(ns).put(id, new LinkedHashMap<>(values));
        changed.add(ns);
    }

    @Override
    public synchronized void delete(String ns, String id) {
        if (entries(ns).remove(id) != null) changed.add(ns);
    }

    @Override
    public synchronized void flush() {
        for (String ns : new HashSet<>(changed)) {
            try {
                store(ns);
            } catch (IOException e) {
                // The namespace stays marked, so the next flush writes it again.
                throw new UncheckedIOException("Could not write " + file(ns), e);
            }
            changed.remove(ns);
        }
    }

    @Override
    public synchronized void close() {
        try {
            flush();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Could not write the last changes on shutdown", e);
        }
    }

    private File file(String ns) {
        return new File(folder, ns + ".yml");
    }

    /** The namespace's entries, read from its file on first use. */
    private Map<String, Map<String, String>> entries(String ns) {
        return cache.computeIfAbsent(ns, this::read);
    }

    private Map<String, Map<String, String>> read(String ns) {
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        File file = file(ns);
        if (!file.exists()) return entries;
        Object root;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = loader().load(in);
        } catch (IOException e) {
            // Failing here rather than starting empty keeps a later save from overwriting the file.
            throw new UncheckedIOException("Could not read " + file, e);
        }
        // An empty file loads as null and simply has no entries.
        if (!(root instanceof Map<?, ?> ids)) return entries;
        for (Map.Entry<?, ?> entry : ids.entrySet()) {
            Map<String, String> values = new LinkedHashMap<>();
            if (entry.getValue() instanceof Map<?, ?> fields) {
                // YAML may have read "true" or a number unquoted; the callers parse strings.
                fields.forEach((key, value) -> values.put(String.valueOf(key),
                        value == null ? null : String.valueOf(value)));
            }
            entries.put(String.valueOf(entry.getKey()), values);
        }
        return entries;
    }

    /** Writes a temporary file and moves it over the old one, so a crash leaves one or the other. */
    private void store(String ns) throws IOException {
        Files.createDirectories(folder.toPath());
        File target = file(ns);
        File temp = new File(folder, ns + ".yml.tmp");
        try (FileOutputStream out = new FileOutputStream(temp);
             Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            dumper().dump(cache.get(ns), writer);
            writer.flush();
            // On disk before the move, so the moved file is never a half-written one.
            out.getFD().sync();
        }
        Files.move(temp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Yaml loader() {
        LoaderOptions options = new LoaderOptions();
        // The default limit of 3 MB would refuse the file of a server with many teams.
        options.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(options));
    }

    private static Yaml dumper() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }
}
