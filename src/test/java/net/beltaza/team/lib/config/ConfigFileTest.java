/*
 * Checks that ConfigFile copies a packaged file to the plug-in's lang/EN folder the first time it
 * loads, then reads that copy on later loads and writes edits back with save. With load(false)
 * nothing is written to disk. A name that is not packaged gives an empty configuration and a log
 * line.
 */
package net.beltaza.team.lib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.beltaza.team.lib.ProbePluginTest;

class ConfigFileTest extends ProbePluginTest {

    @Test
    void thePackagedFileIsCopiedOutOnlyWhenMissing() throws IOException {
        File file = new File(dir, "plugins/Probe/lang/EN/settings.yml");
        assertEquals(30, new ConfigFile(plugin, "settings.yml").load(true).yaml().getInt("teams.max-members", 0));
        assertTrue(file.isFile());

        // Overwriting the copy with 5 shows that later loads read the file on disk, not the
        // packaged value of 30.
        Files.writeString(file.toPath(), "teams:\n  max-members: 5\n");
        assertEquals(5, new ConfigFile(plugin, "settings.yml").load(true).yaml().getInt("teams.max-members", 0));

        ConfigFile edited = new ConfigFile(plugin, "settings.yml").load(true);
        edited.yaml().set("teams.max-members", 7);
        edited.save();
        assertEquals(7, new ConfigFile(plugin, "settings.yml").load(true).yaml().getInt("teams.max-members", 0));

        assertTrue(new ConfigFile(plugin, "menu-top.yml").load(false).yaml().getKeys(false).isEmpty());
        assertFalse(new File(dir, "plugins/Probe/lang/EN/menu-top.yml").exists());
        assertTrue(new ConfigFile(plugin, "missing.yml").load(true).yaml().getKeys(false).isEmpty());
        assertTrue(server.log().stream().anyMatch(line -> line.contains("lang/EN/missing.yml is not packaged")));
    }
}
