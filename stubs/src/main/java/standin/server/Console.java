// Stand-in server console (a stand-in for a Minecraft server, which is not available here): runs a plug-in jar, one action per input line.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import litebans.api.Database;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;

import standin.plugins.LiteBansStandIn;
import standin.plugins.PlaceholderApiStandIn;
import standin.plugins.VaultStandIn;

/**
 * {@code java -jar standin-server.jar <plugin jar> [run dir]}: starts the server in the run dir
 * (default {@code run}) with the Vault, PlaceholderAPI and LiteBans stand-ins and the plug-in, then
 * ticks 20 times a second. Standard input is read on its own thread; the main thread takes one line
 * per tick from the queue and runs it, so ticks and actions share one thread. {@code stop} or the end
 * of input stops the server.
 */
public final class Console {

    private static final String VERBS = "join, quit, cmd, console, chat, click, tab, hit, kill, move, rightclick, wait,"
            + " op, deop, perm, money, balance, mute, unmute, papi, stop";
    private static final String END = new String("end of input");
    private static final long TICK_NANOS = 50_000_000L;

    private final StandInServer server;
    private final VaultStandIn vault = new VaultStandIn();
    private long waitUntil;

    private Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java -jar standin-server.jar <plugin jar> [run dir, default run]");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File(args.length > 1 ? args[1] : "run"));
        server.setOutput(System.out::println);
        Console console = new Console(server);
        server.addPlugin(console.vault, "Vault", "1.7");
        server.addPlugin(new PlaceholderApiStandIn(), "PlaceholderAPI", "2.11");
        server.addPlugin(new LiteBansStandIn(), "LiteBans", "2.15");
        try {
            server.loadPlugin(new File(args[0]));
        } catch (RuntimeException e) {
            System.out.println("[error] " + e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause()));
            server.stop();
            System.exit(1);
        }
        server.enablePlugins();
        console.run(readInput());
        server.stop();
        System.exit(0);
    }

    /** Standard input, line by line, on a thread of its own; {@link #END} after the last line. */
    private static BlockingQueue<String> readInput() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.out.println("[error] reading input: " + e.getMessage());
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** Ticks in real time, running one queued line per tick unless a {@code wait} is pending; returns on stop. */
    private void run(BlockingQueue<String> lines) throws InterruptedException {
        long next = System.nanoTime();
        while (true) {
            if (server.currentTick() >= waitUntil) {
                String line = lines.poll();
                if (line == END) return;
                if (line != null && !line.isBlank()) {
                    server.emit("> " + line);
                    if (!handle(line)) return;
                    server.settle();
                }
            }
            server.tick(1);
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
            else if (sleep < -1_000_000_000L) next = System.nanoTime();
        }
    }

    /** Runs one line; {@code false} for stop. A bad line prints a short error. */
    private boolean handle(String line) {
        String[] w = line.strip().split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
                case "stop" -> { return false; }
                case "join" -> { need(w, 2, 3); server.join(w[1], w.length > 2 ? w[2] : null); }
                case "quit" -> { need(w, 2, 2); online(w[1]).quit(); }
                case "cmd" -> { need(w, 3, -1); online(w[1]).command(rest(line, 2).strip()); }
                case "console" -> { need(w, 2, -1); server.getConsoleSender().command(rest(line, 1).strip()); }
                case "chat" -> { need(w, 3, -1); online(w[1]).chat(rest(line, 2).strip()); }
                case "click" -> { need(w, 3, 4); online(w[1]).click(number(w[2]), w.length > 3 ? click(w[3]) : ClickType.LEFT); }
                case "tab" -> {
                    need(w, 3, -1);
                    StandInPlayer player = online(w[1]);
                    server.emit("[" + player.getName() + "] tab: " + String.join(", ", server.tabComplete(player, rest(line, 2))));
                }
                case "hit" -> { need(w, 4, 4); online(w[2]).hitBy(online(w[1]), w[3]); }
                case "kill" -> { need(w, 2, 3); online(w[1]).die(w.length > 2 ? online(w[2]) : null); }
                case "move" -> {
                    need(w, 5, 6);
                    online(w[1]).moveTo(decimal(w[2]), decimal(w[3]), decimal(w[4]), w.length > 5 ? w[5] : null);
                }
                case "rightclick" -> { need(w, 3, 3); online(w[1]).rightClickBlock(block(w[2])); }
                case "wait" -> { need(w, 2, 2); waitUntil = server.currentTick() + Math.round(decimal(w[1]) * 20); }
                case "op" -> { need(w, 2, 2); online(w[1]).setOp(true); }
                case "deop" -> { need(w, 2, 2); online(w[1]).setOp(false); }
                case "perm" -> { need(w, 4, 4); online(w[1]).grant(w[2], bool(w[3])); }
                case "money" -> { need(w, 3, 3); vault.setBalance(StandInServer.uuidOf(w[1]), decimal(w[2])); }
                case "balance" -> { need(w, 2, 2); server.emit("[balance] " + w[1] + " " + vault.balance(StandInServer.uuidOf(w[1]))); }
                case "mute" -> { need(w, 2, 2); Database.get().setMuted(StandInServer.uuidOf(w[1]), true); }
                case "unmute" -> { need(w, 2, 2); Database.get().setMuted(StandInServer.uuidOf(w[1]), false); }
                case "papi" -> {
                    need(w, 3, -1);
                    String text = PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(StandInServer.uuidOf(w[1])), rest(line, 2).strip());
                    server.emit("[papi] " + w[1] + ": " + StandInServer.plain(text));
                }
                default -> throw new IllegalArgumentException("unknown verb " + w[0] + " (" + VERBS + ")");
            }
        } catch (RuntimeException e) {
            server.emit("[error] " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        return true;
    }

    private void need(String[] words, int min, int max) {
        if (words.length < min || (max >= 0 && words.length > max)) throw new IllegalArgumentException("wrong number of words for " + words[0]);
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** The line after its first {@code words} words and the space that follows them (trailing spaces kept, for tab). */
    private static String rest(String line, int words) {
        String text = line.stripLeading();
        for (int i = 0; i < words; i++) {
            int space = text.indexOf(' ');
            text = space < 0 ? "" : text.substring(space + 1).stripLeading();
        }
        return text;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a whole number: " + text);
        }
    }

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }

    private static boolean bool(String text) {
        if (text.equalsIgnoreCase("true")) return true;
        if (text.equalsIgnoreCase("false")) return false;
        throw new IllegalArgumentException("not true or false: " + text);
    }

    private static ClickType click(String text) {
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> throw new IllegalArgumentException("click is left, right, shift-left or shift-right, not " + text);
        };
    }

    private static Material block(String text) {
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "bed" -> Material.RED_BED;
            case "anchor" -> Material.RESPAWN_ANCHOR;
            default -> throw new IllegalArgumentException("rightclick takes bed or anchor, not " + text);
        };
    }
}
