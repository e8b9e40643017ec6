/*
 * Exercises the plugin across server stops and starts on one temporary folder, checking what it
 * writes to disk and what it reads back. The helpers resolve paths inside the plugin's data
 * folder, search the current server's log, and rewrite single YAML values. Each test makes a
 * change, stops the server, and often edits files on disk before calling start() or restart(). The
 * checks then run against the fresh plugin instance, because start() replaces both server and
 * plugin.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;
import standin.server.StandInServer;

class LifecycleTest extends ServerTest {

    /**
     * Resolves under the test's temporary folder, e.g. data("storage/teams.yml") gives
     * dir/plugins/SKTeam/storage/teams.yml.
     */
    private File data(String path) {
        return new File(dir, "plugins/SKTeam/" + path);
    }

    /**
     * Only the current server's log is searched, because start() builds a new server, so a restart
     * clears what earlier runs logged.
     */
    private boolean logged(String fragment) {
        return server.log().stream().anyMatch(line -> line.contains(fragment));
    }

    /**
     * Loads the whole file, changes one path and saves it back; tests call it while the server is
     * stopped so the next start reads the edit.
     */
    private static void edit(File file, String path, Object value) throws IOException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
    }

    @Test
    void enableCopiesTheFilesAndTeamsAreSavedOnStopAndLoadedOnStart() throws IOException {
        // All six language files must exist under lang/EN after the first enable; the file name is
        // the failure message.
        for (String name : List.of("settings.yml", "menu-team.yml", "menu-member.yml", "menu-bank.yml",
                "menu-allies.yml", "menu-top.yml")) {
            assertTrue(data("lang/EN/" + name).isFile(), name);
        }
        // A fresh folder holds no teams, so the count is 0; passing the whole log as the message
        // shows what was logged on failure.
        assertTrue(logged("SKTeam ready - 0 teams"), server.log().toString());
        StandInPlayer alice = server.join("Alice");
        team("Foxes", alice);

        // Stopping must already have written the team, checked here as raw file text before any
        // new start reads it.
        server.stop();
        assertTrue(Files.readString(data("storage/teams.yml").toPath()).contains("Foxes"));
        start();
        assertTrue(logged("SKTeam ready - 1 teams"), server.log().toString());
        assertEquals(alice.getUniqueId(), plugin.teams().byName("Foxes").leader());
    }

    @Test
    void aSaveStillQueuedAtStopDoesNotBringBackADisbandedTeam() {
        team("Foxes", server.join("Alice"));
        // Occupies the queue with a task that parks for 300 ms (300_000_000 ns), so the save
        // requested next is meant to still be waiting while the team is disbanded and the server
        // stops.
        plugin.teams().queue(() -> LockSupport.parkNanos(300_000_000L));
        plugin.teams().save(false, false);
        server.getConsoleSender().command("team admin disband Foxes confirm");

        restart();
        // Names are looked up here in lower case although the team was created as "Foxes", so the
        // lookup ignores case.
        assertNull(plugin.teams().byName("foxes"));
    }

    @Test
    void everyStoredPartOfATeamSurvivesARestart() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        StandInPlayer dave = server.join("Dave");
        Team foxes = team("Foxes", alice, bob);
        team("Wolves", carol);
        team("Bears", dave);
        // Each following step sets one stored part: a member right, team chat, home, bank, score,
        // an alliance, ally chat and a pending ally request from Bears.
        plugin.teams().togglePermission(foxes, bob.getUniqueId(), TeamPerm.HOME_SET);
        bob.command("team chat");
        alice.moveTo(100, 70, -20, null);
        alice.command("team sethome");
        vault.setBalance(alice.getUniqueId(), 500);
        // Alice's 500 becomes 250 in the bank, which is the 250.0 expected after the restart.
        alice.command("team deposit 250");
        server.getConsoleSender().command("team admin score Foxes set 42");
        alice.command("team ally Wolves");
        carol.command("team ally accept Foxes");
        carol.command("team ally chat");
        dave.command("team ally Foxes");
        // Kept from before the restart so that equality with the loaded home proves every
        // coordinate survived.
        Team.Home home = foxes.home();
        assertNotNull(home);

        restart();
        Team loaded = plugin.teams().byName("foxes");
        Team wolves = plugin.teams().byName("wolves");
        // Member order is kept, leader first, then Bob in the order he was added.
        assertEquals(List.of(alice.getUniqueId(), bob.getUniqueId()), loaded.members());
        assertEquals("Bob", loaded.member(bob.getUniqueId()).name());
        assertEquals(Set.of(TeamPerm.HOME_SET), loaded.member(bob.getUniqueId()).permissions());
        assertTrue(loaded.chatEnabled(bob.getUniqueId()));
        assertFalse(loaded.chatEnabled(alice.getUniqueId()));
        assertEquals(home, loaded.home());
        assertEquals(250.0, loaded.balance());
        assertEquals(42, loaded.points());
        assertTrue(loaded.isAlly(wolves) && wolves.isAlly(loaded));
        assertTrue(wolves.allyChatEnabled(carol.getUniqueId()));
        // The request from Bears is checked against the current time, right after the restart.
        assertTrue(loaded.hasRequestFrom(plugin.teams().byName("bears"), System.currentTimeMillis()));
    }

    @Test
    void unreadableEntriesAreSkippedWhileTheRestLoads() throws IOException {
        // The id comes from the name alone, so Bob never joins and is never online.
        UUID bob = StandInServer.uuidOf("Bob");
        team("Foxes", server.join("Alice"));
        server.stop();
        File file = data("storage/teams.yml");
        // Appends four raw entries after the saved ones: a leader that is not a UUID, a team with
        // no members, a plain string instead of a section, and a team whose leader is a random id
        // and which has one member key without a UUID. %1$s is Bob's id and %2$s the random one.
        Files.writeString(file.toPath(), Files.readString(file.toPath()) + """
                broken:
                  name: Broken
                  leader: not-a-uuid
                  m.%1$s: 1;;false;0;0;0;Bob
                empty:
                  name: Empty
                  leader: %1$s
                scalar: just text
                orphans:
                  name: Orphans
                  leader: %2$s
                  m.no-uuid: 1;;false;0;0;0;Ghost
                  m.%1$s: 5;pvp;false;0;0;0;Bob
                """.formatted(bob, UUID.randomUUID()));

        start();
        assertNotNull(plugin.teams().byName("foxes"));
        assertNull(plugin.teams().byName("broken"));
        assertNull(plugin.teams().byName("empty"));
        assertNull(plugin.teams().byName("scalar"));
        Team orphans = plugin.teams().byName("orphans");
        assertEquals(List.of(bob), orphans.members());
        // The random leader is not among the members, so Bob, the only readable member, becomes
        // leader.
        assertEquals(bob, orphans.leader(), "a leader who is no member gives way to the first member");
        // Broken, Empty and Scalar count as the 3 skipped; Foxes and Orphans are the 2 loaded, so
        // the bad member key drops only that member.
        assertTrue(logged("Loaded 2 teams (3 unreadable and skipped)"), server.log().toString());
    }

    @Test
    void theLegacyTeamsFileIsMovedOnce() throws IOException {
        UUID alice = StandInServer.uuidOf("Alice");
        UUID bob = StandInServer.uuidOf("Bob");
        server.stop();
        // Set before the start so that migrated non-leaders receive just HOME_USE, while the
        // leader still receives every right.
        edit(settingsFile(), "teams.default-member-permissions", List.of("HOME_USE"));
        // Written in the legacy layout under data/, with members as a map from UUID to a number
        // and chat as a list of UUIDs.
        File legacy = data("data/teams.yml");
        legacy.getParentFile().mkdirs();
        Files.writeString(legacy.toPath(), """
                teams:
                  Foxes:
                    name: Foxes
                    leader: %1$s
                    created: 1000
                    pvp: true
                    home: {world: world, x: 10.5, y: 64.0, z: -3.0, yaw: 90.0, pitch: 0.0}
                    chat: [%2$s]
                    members:
                      %1$s: 1000
                      %2$s: 2000
                """.formatted(alice, bob));

        start();
        Team foxes = plugin.teams().byName("foxes");
        assertEquals("Foxes", foxes.name());
        assertEquals(alice, foxes.leader());
        assertEquals(List.of(alice, bob), foxes.members());
        assertTrue(foxes.pvp());
        assertEquals(new Team.Home("world", 10.5, 64.0, -3.0, 90f, 0f), foxes.home());
        assertTrue(foxes.chatEnabled(bob));
        assertEquals(EnumSet.allOf(TeamPerm.class), foxes.member(alice).permissions());
        assertEquals(Set.of(TeamPerm.HOME_USE), foxes.member(bob).permissions());
        // The legacy file is renamed to teams.yml.migrated rather than left in place, which is
        // what keeps the next start from moving it again.
        assertFalse(legacy.exists());
        assertTrue(data("data/teams.yml.migrated").isFile());
        assertTrue(logged("Moved 1 teams"));

        // If the legacy file were read again after this rename, a team named Foxes would reappear,
        // so the checks after the restart prove the move ran once.
        server.getConsoleSender().command("team admin rename Foxes Wolves");
        restart();
        assertNull(plugin.teams().byName("foxes"), "moved a second time");
        assertEquals(List.of(alice, bob), plugin.teams().byName("wolves").members());
        assertFalse(logged("Moved"));
    }

    @Test
    void untouchedOldDefaultsAreUpgradedAndEditedOnesKept() throws IOException {
        File menu = data("lang/EN/menu-team.yml");
        // Read as the plugin wrote it on first enable, before the test overwrites it.
        List<String> packagedLayout = YamlConfiguration.loadConfiguration(menu).getStringList("menu.layout");
        server.stop();
        // Mixed case on purpose: the log check below shows this list is still taken for the old
        // default, and it is rewritten as seven upper-case entries ending in SCORE and KILLS.
        edit(settingsFile(), "menu.sort.enabled", List.of("join", "Money", "ALPHA", "online", "perms"));
        edit(menu, "menu.layout", List.of("---------", "---------", "---------", "---------", "---------", "sobpinmhv"));

        start();
        assertEquals(List.of("JOIN", "MONEY", "ALPHA", "ONLINE", "PERMS", "SCORE", "KILLS"),
                YamlConfiguration.loadConfiguration(settingsFile()).getStringList("menu.sort.enabled"));
        assertEquals(7, plugin.settings().enabledSorts.size());
        // The edited layout is treated as the old default, so the packaged layout read earlier
        // replaces it.
        assertEquals(packagedLayout, YamlConfiguration.loadConfiguration(menu).getStringList("menu.layout"));
        assertTrue(logged("menu.sort.enabled was still the 1.0 default"), server.log().toString());
        assertTrue(logged("menu.layout was still the 1.0 default"), server.log().toString());

        server.stop();
        // Four entries, not the old five, count as an admin's own choice and are kept as they are,
        // with no upgrade line in the new log.
        edit(settingsFile(), "menu.sort.enabled", List.of("JOIN", "MONEY", "ALPHA", "ONLINE"));
        start();
        assertEquals(4, plugin.settings().enabledSorts.size());
        assertFalse(logged("1.0 default"));
    }
}
