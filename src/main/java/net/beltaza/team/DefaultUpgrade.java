package net.beltaza.team;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.beltaza.team.lib.config.ConfigFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Ersetzt Listen in der Konfiguration, die noch genau der 1.0-Vorgabe entsprechen, durch die
 * mitgelieferte Vorgabe. Alle anderen Einstellungen bleiben unberührt.
 */
final class DefaultUpgrade {

    /** Die sechs Layout-Zeilen, wie 1.0 sie ausgeliefert hat. */
    static final List<String> TEAM_LAYOUT_1_0 = List.of(
            "---------", "---------", "---------", "---------", "---------",
            "sobpinmhv");

    /** Die alte Sortier-Vorgabe. */
    static final List<String> SORTS_1_0 = List.of("JOIN", "MONEY", "ALPHA", "ONLINE", "PERMS");

    private DefaultUpgrade() { }

    /**
     * Tauscht die Liste unter {@code path} gegen die mitgelieferte Vorgabe, wenn sie noch
     * {@code oldDefault} entspricht. {@code ignoreCase} vergleicht ohne Groß- und Kleinschreibung.
     * {@code note} erscheint in der Protokollzeile. Liefert, ob die Datei geändert wurde.
     */
    static boolean replaceIfUntouched(Plugin plugin, ConfigFile file, String path,
                                      List<String> oldDefault, boolean ignoreCase, String note) {
        YamlConfiguration yaml = file.yaml();
        // A missing path or a non-list value is left alone.
        if (!yaml.isList(path)) return false;
        List<String> current = yaml.getStringList(path);
        if (!same(current, oldDefault, ignoreCase)) return false; // Vom Nutzer geändert.
        List<String> fresh = packagedDefault(plugin, file, path);
        // When there is no packaged list, or it already equals the current one, nothing is saved
        // or logged.
        if (fresh.isEmpty() || same(fresh, current, ignoreCase)) return false;
        yaml.set(path, fresh);
        file.save();
        plugin.getLogger().info(file.realPath() + ": " + path + " was still the 1.0 default - "
                + "updated it, " + note + ". Your other settings were not touched.");
        return true;
    }

    private static boolean same(List<String> a, List<String> b, boolean ignoreCase) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            // Entries are trimmed and null counts as empty, so " JOIN" matches "JOIN". With
            // ignoreCase, "join" matches as well.
            String left = a.get(i) == null ? "" : a.get(i).trim();
            String right = b.get(i) == null ? "" : b.get(i).trim();
            if (ignoreCase
                    ? !left.toUpperCase(Locale.ROOT).equals(right.toUpperCase(Locale.ROOT))
                    : !left.equals(right)) return false;
        }
        return true;
    }

    /** Die Liste aus der mitgelieferten Datei, ersatzweise aus der englischen Sprachdatei;
    eine leere Liste heißt: keine Vorgabe gefunden. */
    private static List<String> packagedDefault(Plugin plugin, ConfigFile file, String path) {
        // The real path is tried first, then the English language folder under the plain path.
        for (String resource : new String[] { file.realPath(), "lang/EN/" + file.path() }) {
            try (InputStream in = plugin.getResource(resource)) {
                if (in == null) continue;
                List<String> values = YamlConfiguration
                        .loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getStringList(path);
                // An empty list in a resource counts as not found, and the next resource is tried.
                if (!values.isEmpty()) return new ArrayList<>(values);
            } catch (IOException ignored) {
                // Nächster Versuch
            }
        }
        // An IOException while reading also ends up here as an empty list.
        return List.of();
    }
}
