// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

/** The server console as a command sender: holds every permission, records what it receives. */
public final class StandInConsole implements CommandSender {

    private final StandInServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    /** Received lines without colour codes. */
    public List<String> messages() { return Collections.unmodifiableList(messages); }

    /** Runs a command as the console. */
    public boolean command(String line) { return server.dispatchCommand(this, line); }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        String plain = StandInServer.plain(message);
        messages.add(plain);
        for (String line : plain.split("\n", -1)) server.emit("[console] " + line);
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
}
