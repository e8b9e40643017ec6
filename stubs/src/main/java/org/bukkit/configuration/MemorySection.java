// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section that keeps its values in memory, in insertion order. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(keys, "", deep);
        return keys;
    }

    private void collect(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) child.collect(keys, prefix + e.getKey() + ".", true);
        }
    }

    /** The value at the dotted path, or {@code null}. */
    private Object value(String path) {
        // A null path gives null here, whereas Bukkit rejects a null path with an
        // IllegalArgumentException.
        if (path == null) return null;
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return null;
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    /** Sets the value; {@code null} removes it, a map becomes a section. */
    public void set(String path, Object value) {
        MemorySection section = this;
        // An empty path is stored under an empty key here, whereas Bukkit's set refuses it with an
        // IllegalArgumentException.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection();
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection child = new MemorySection();
            for (Map.Entry<?, ?> e : values.entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
            section.map.put(key, child);
        } else {
            section.map.put(key, value);
        }
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = value(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path, int def) { return value(path) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0L); }
    @Override public long getLong(String path, long def) { return value(path) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0.0); }
    @Override public double getDouble(String path, double def) { return value(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path, boolean def) { return value(path) instanceof Boolean b ? b : def; }
    public boolean isList(String path) { return value(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (value(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean
                        || value instanceof Character) out.add(String.valueOf(value));
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return value(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The values as plain maps and lists, the form snakeyaml writes. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toPlain() : v));
        return out;
    }
}
