package net.beltaza.team;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.plugins.LiteBansStandIn;
import standin.plugins.PlaceholderApiStandIn;
import standin.plugins.VaultStandIn;
import standin.server.StandInInventory;
import standin.server.StandInPlayer;
import standin.server.StandInServer;

/**
 * Runs SKTeam the way a server does: the stand-in server loads it from the class path after the
 * Vault, PlaceholderAPI and LiteBans stand-ins, in a fresh folder per test.
 */
abstract class ServerTest {

    @TempDir
    File dir;
    StandInServer server;
    VaultStandIn vault;
    TeamPlugin plugin;

    @BeforeEach
    void startServer() {
        start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    void start() {
        server = StandInServer.start(dir);
        vault = new VaultStandIn();
        server.addPlugin(vault, "Vault", "1.7");
        server.addPlugin(new PlaceholderApiStandIn(), "PlaceholderAPI", "2.11");
        server.addPlugin(new LiteBansStandIn(), "LiteBans", "2.0");
        plugin = (TeamPlugin) server.loadPluginFromClassPath();
        server.enablePlugins();
    }

    /** Stops the server and starts a new one on the same folder. */
    void restart() {
        server.stop();
        start();
    }

    File settingsFile() {
        return new File(dir, "plugins/SKTeam/lang/EN/settings.yml");
    }

    /** Edits one settings.yml value and runs /team reload, as an admin does. */
    void setting(String path, Object value) {
        File file = settingsFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        try {
            yaml.save(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.getConsoleSender().command("team reload");
    }

    /** A team made through /team create, with the other players added as plain members. */
    Team team(String name, StandInPlayer leader, StandInPlayer... members) {
        leader.command("team create " + name);
        Team team = teamOf(leader);
        for (StandInPlayer member : members) {
            plugin.teams().addMember(team, member.getUniqueId(), member.getName(), Set.of());
        }
        return team;
    }

    Team teamOf(StandInPlayer player) {
        return plugin.teams().of(player.getUniqueId());
    }

    /** The last chat line the player received, or "" when none. */
    static String last(StandInPlayer player) {
        List<String> messages = player.messages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** The title line of the player's open menu ("menu: ..."), or "" when none is open. */
    static String title(StandInPlayer player) {
        List<String> menu = player.menu();
        return menu.isEmpty() ? "" : menu.get(0);
    }

    /** The item in that slot of the open menu as printed (type, owner, name, lore), or "" when empty. */
    static String item(StandInPlayer player, int slot) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (player.menu().isEmpty() || slot >= top.getSize()) return "";
        ItemStack item = top.getItem(slot);
        return item == null ? "" : StandInInventory.describe(item);
    }
}
