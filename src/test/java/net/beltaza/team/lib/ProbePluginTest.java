package net.beltaza.team.lib;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** A bare plug-in "Probe" on the stand-in server, for lib parts that need only a plug-in. */
public abstract class ProbePluginTest {

    @TempDir
    protected File dir;
    protected StandInServer server;
    protected JavaPlugin plugin;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir);
        // packaged files come from the class path, which holds lang/EN/
        plugin = new JavaPlugin() { };
        server.addPlugin(plugin, "Probe", "1.0");
    }

    @AfterEach
    void stop() {
        server.stop();
    }
}
