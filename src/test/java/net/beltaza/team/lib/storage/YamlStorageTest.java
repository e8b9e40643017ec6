/*
 * Checks the YAML storage built by StorageFactory. Rows are written and deleted by table and key,
 * and a fresh instance built after close reads them back, including a write made after the last
 * flush. Values come back as the same strings. The second test blocks the configured folder with a
 * plain file so that flush fails, then shows that the next flush still saves the pending row.
 */
package net.beltaza.team.lib.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import net.beltaza.team.lib.ProbePluginTest;

class YamlStorageTest extends ProbePluginTest {

    @Test
    void writesAndDeletesReachTheNextInstanceAfterAFlush() {
        Map<String, String> foxes = new LinkedHashMap<>();
        foxes.put("name", "Foxes");
        // A dotted key, a value with semicolons and a colon, and strings that look like a boolean,
        // a decimal or a zero-padded number must all come back unchanged.
        foxes.put("m.0f8e-11", "1;pvp,home_use;true;0;0;0;Al: ice");
        foxes.put("pvp", "true");
        foxes.put("balance", "12.50");
        foxes.put("created", "007");
        Storage first = StorageFactory.build(plugin, null);
        first.write("teams", "foxes", foxes);
        first.write("teams", "old.wolves", Map.of("name", "Wolves"));
        first.write("teams", "bears", Map.of("name", "Bears"));
        first.write("invites", "0f8e-11", Map.of("007", "123"));
        first.delete("teams", "bears");
        // Deleting a key that was never written is allowed and changes nothing.
        first.delete("teams", "nobody");
        first.flush();

        Map<String, Map<String, String>> read = first.readAll("teams");
        first.write("teams", "old.wolves", Map.of("name", "Pack"));
        assertEquals(Map.of("name", "Wolves"), read.get("old.wolves"), "readAll hands out a copy");
        first.close();

        Storage second = StorageFactory.build(plugin, null);
        // The Pack write came after the flush yet reaches the second instance, so closing also
        // saves pending writes.
        assertEquals(Map.of("foxes", foxes, "old.wolves", Map.of("name", "Pack")), second.readAll("teams"));
        assertEquals(Map.of("0f8e-11", Map.of("007", "123")), second.readAll("invites"));
        // With no settings section, each table goes to its own file under the storage folder, and
        // nothing is created under data.
        assertTrue(new File(dir, "plugins/Probe/storage/teams.yml").isFile());
        assertFalse(new File(dir, "plugins/Probe/data/teams.yml").exists());
    }

    @Test
    void theFolderComesFromTheSectionAndAFailedFlushIsRetried() throws IOException {
        YamlConfiguration settings = new YamlConfiguration();
        settings.set("storage.folder", "saves");
        File folder = new File(dir, "plugins/Probe/saves");
        folder.getParentFile().mkdirs();
        // A plain file named saves stops the folder from being created, so the flush fails with a
        // runtime exception.
        Files.writeString(folder.toPath(), "in the way");
        Storage storage = StorageFactory.build(plugin, settings.getConfigurationSection("storage"));
        storage.write("teams", "foxes", Map.of("name", "Foxes"));
        assertThrows(RuntimeException.class, storage::flush);

        Files.delete(folder.toPath());
        // Once the blocking file is gone, the next flush writes the row that failed before, so a
        // failed flush does not lose it.
        storage.flush();
        assertEquals(Map.of("foxes", Map.of("name", "Foxes")),
                StorageFactory.build(plugin, settings.getConfigurationSection("storage")).readAll("teams"));
    }
}
