// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The stand-in server: worlds, players, plug-ins, commands, events and a tick scheduler. The thread
 * that calls {@link #tick(int)} is the main thread; every driver method (join, command, chat, click,
 * tick, ...) reports what players receive through {@link #setOutput(Consumer)}.
 */
public final class StandInServer implements Server {

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");

    private final File runDir;
    private final Logger logger = new StandInLogger("", this::logLine);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInServices services = new StandInServices();
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInWorld> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInOfflinePlayer> known = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** Permission node (lower case) to its plugin.yml default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Object outputLock = new Object();
    private volatile Consumer<String> output = line -> { };

    private StandInServer(File runDir) {
        this.runDir = runDir;
        addWorld("world", true, true);
        addWorld("world_nether", false, false);
    }

    /** A fresh server in {@code runDir} (plug-in data under {@code runDir/plugins/<name>/}); it becomes {@link Bukkit#getServer()}. */
    public static StandInServer start(File runDir) {
        StandInServer server = new StandInServer(runDir);
        Bukkit.setServer(server);
        return server;
    }

    // ---- output and log --------------------------------------------------------------------

    /** Receives every line players and the console get and every log line, as it happens. */
    public void setOutput(Consumer<String> out) { this.output = out == null ? line -> { } : out; }

    /** Every server log line so far, e.g. {@code [Vault] Enabling Vault v1.7}. */
    public List<String> log() { return Collections.unmodifiableList(log); }

    /** The text without section-sign colour codes. */
    public static String plain(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }

    void emit(String line) {
        synchronized (outputLock) {
            output.accept(line);
        }
    }

    void logLine(String line) {
        log.add(line);
        emit("[log] " + line);
    }

    Logger pluginLogger(String name) {
        return new StandInLogger("[" + name + "] ", this::logLine);
    }

    /** Prints the glow packets received and the menus opened, changed or closed since the last call; driver methods call it at their end. */
    public void settle() {
        for (StandInPlayer player : online) {
            player.printPackets();
            player.printMenuIfChanged();
        }
    }

    // ---- plug-ins ---------------------------------------------------------------------------

    /** Loads a plug-in jar: its plugin.yml, its own class loader (parent: the server's) and its packaged files. */
    public Plugin loadPlugin(File jar) {
        try {
            String yml = new String(jarEntry(jar, "plugin.yml"), StandardCharsets.UTF_8);
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            loaders.add(loader);
            return load(yml, loader, name -> {
                byte[] bytes = jarEntry(jar, name);
                return bytes == null ? null : new ByteArrayInputStream(bytes);
            });
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load plug-in " + jar, e);
        }
    }

    private static byte[] jarEntry(File jar, String name) {
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry(name);
            if (entry == null) return null;
            try (InputStream in = file.getInputStream(entry)) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** For tests: the plug-in whose plugin.yml and classes are on the class path. */
    public Plugin loadPluginFromClassPath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = StandInServer.class.getClassLoader();
        ClassLoader cl = loader;
        try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            return load(new String(in.readAllBytes(), StandardCharsets.UTF_8), cl, cl::getResourceAsStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Plugin load(String yml, ClassLoader loader, Function<String, InputStream> resources) {
        PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(yml));
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create main class " + description.getMain(), e);
        }
        register(plugin, description, (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(yml), resources);
        return plugin;
    }

    /** Adds a stand-in plug-in that lives in the stand-in itself (Vault, PlaceholderAPI, ...); load these before the real one. */
    public void addPlugin(JavaPlugin plugin, String name, String version) {
        ClassLoader loader = plugin.getClass().getClassLoader();
        register(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName()), Map.of(),
                loader::getResourceAsStream);
    }

    private void register(JavaPlugin plugin, PluginDescriptionFile description, Map<?, ?> yml,
            Function<String, InputStream> resources) {
        String name = description.getName();
        if (pluginManager.getPlugin(name) != null) throw new IllegalStateException("Plug-in " + name + " is already loaded");
        Logger pluginLogger = pluginLogger(name);
        plugin.init(this, description, new File(runDir, "plugins/" + name), pluginLogger, resources);
        description.getCommands().forEach((command, values) -> registerCommand(plugin, command, values));
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, values) -> {
                Object def = values instanceof Map<?, ?> m ? m.get("default") : null;
                permissionDefaults.put(String.valueOf(node).toLowerCase(Locale.ROOT),
                        def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT));
            });
        }
        pluginManager.add(plugin);
        pluginLogger.info("Loading " + description.getFullName());
    }

    private void registerCommand(JavaPlugin plugin, String name, Map<String, Object> values) {
        PluginCommand command = new PluginCommand(name, plugin);
        if (values.get("usage") != null) command.setUsage(String.valueOf(values.get("usage")));
        if (values.get("permission") != null) command.setPermission(String.valueOf(values.get("permission")));
        Object aliases = values.get("aliases");
        List<String> alias = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                : aliases == null ? List.of() : List.of(String.valueOf(aliases));
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        for (String label : concat(name, alias)) {
            commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
            commands.putIfAbsent(prefix + label.toLowerCase(Locale.ROOT), command);
        }
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    /** Enables the loaded plug-ins in load order; one whose onEnable throws is disabled again. */
    public void enablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (!plugin.isEnabled()) pluginManager.enablePlugin(plugin);
        }
        settle();
    }

    /** Disables the plug-ins in reverse load order (listeners, tasks and services go with them), then drops the players. */
    public void stop() {
        Plugin[] all = pluginManager.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) pluginManager.disablePlugin(all[i]);
        scheduler.cancelAll();
        settle();
        for (StandInPlayer player : online) player.disconnect();
        online.clear();
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing left to do with it
            }
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    /** Permission default from plugin.yml for the node: {@code true}, {@code false}, {@code op}, {@code not op}; {@code null} when undeclared. */
    String permissionDefault(String node) {
        return permissionDefaults.get(node.toLowerCase(Locale.ROOT));
    }

    // ---- time ------------------------------------------------------------------------------

    /** Runs {@code ticks} ticks on the calling thread (the main thread): due tasks, playtime, menu output. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            long now = scheduler.advance();
            for (StandInPlayer player : online) player.countTick();
            scheduler.runDue(now);
            settle();
        }
    }

    /** Ticks run since the start. */
    public long currentTick() { return scheduler.now(); }

    public StandInScheduler scheduler() { return scheduler; }

    // ---- players ---------------------------------------------------------------------------

    /** UUID of an offline-mode player of that name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public StandInPlayer join(String name) { return join(name, null); }

    /**
     * A player joins (PlayerJoinEvent). Without an address each player gets a loopback address of
     * their own (127.0.0.1, 127.0.0.2, ... in order of first join), so two players differ unless given the same.
     */
    public StandInPlayer join(String name, String address) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        StandInOfflinePlayer record = known.computeIfAbsent(uuidOf(name), id -> new StandInOfflinePlayer(this, id, name, known.size() + 1));
        record.name = name;
        InetSocketAddress socket;
        try {
            String host = address == null ? "127.0.0." + Math.min(254, record.number) : address;
            socket = new InetSocketAddress(InetAddress.getByName(host), 50000 + record.number);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
        StandInPlayer player = new StandInPlayer(this, record, socket);
        online.add(player);
        logLine(name + "[/" + socket.getAddress().getHostAddress() + "] logged in");
        callEvent(new PlayerJoinEvent(player));
        settle();
        return player;
    }

    void removeOnline(StandInPlayer player) { online.remove(player); }

    /** The online player of that exact name (ignoring case), or {@code null}. */
    public StandInPlayer player(String name) { return (StandInPlayer) getPlayerExact(name); }

    public List<StandInPlayer> players() { return List.copyOf(online); }

    // ---- worlds ----------------------------------------------------------------------------

    /** Adds a world with its spawn at 0, 64, 0. */
    public StandInWorld addWorld(String name, boolean bedWorks, boolean respawnAnchorWorks) {
        StandInWorld world = new StandInWorld(name, bedWorks, respawnAnchorWorks);
        worlds.put(name, world);
        return world;
    }

    /** Unloads a world (homes in it then point nowhere). */
    public boolean removeWorld(String name) { return worlds.remove(name) != null; }

    // ---- commands --------------------------------------------------------------------------

    /** Runs a command line (leading '/' optional) as the sender; {@code false} when the command is unknown. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = label.isEmpty() ? null : commands.get(label);
        if (sender instanceof Player) logLine(sender.getName() + " issued server command: /" + text);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            settle();
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + text + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        settle();
        return true;
    }

    /** What pressing tab after {@code line} offers: command names, then the command's completer (player names without one). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        if (space < 0) {
            String start = text.toLowerCase(Locale.ROOT);
            return commands.keySet().stream().filter(n -> !n.contains(":") && n.startsWith(start)).sorted().toList();
        }
        String label = text.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) return List.of();
        String[] args = text.substring(space + 1).split(" ", -1);
        TabCompleter completer = command.getTabCompleter();
        CommandExecutor executor = command.getExecutor();
        if (completer == null && executor instanceof TabCompleter fallback) completer = fallback;
        List<String> result = null;
        try {
            if (completer != null) result = completer.onTabComplete(sender, command, label, args);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + text, t);
            return List.of();
        }
        if (result != null) return result;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (StandInPlayer p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)
                    && (!(sender instanceof Player viewer) || viewer.canSee(p))) names.add(p.getName());
        }
        return names;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // ---- events ----------------------------------------------------------------------------

    public void callEvent(Event event) { pluginManager.callEvent(event); }

    public StandInPluginManager events() { return pluginManager; }

    // ---- Server ----------------------------------------------------------------------------

    /** The server's own log (lines without a plug-in prefix). */
    public Logger getLogger() { return logger; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The online player, else the remembered player (name kept after they quit), else an unknown one with no name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) return player;
        StandInOfflinePlayer record = known.get(id);
        return record != null ? record : new StandInOfflinePlayer(this, id, null, 0);
    }

    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInServices getServicesManager() { return services; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    /** The console: runs commands with every permission and records what it receives. */
    public StandInConsole getConsoleSender() { return console; }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(holder, size, title == null ? "Chest" : title);
    }

    /** A logger that writes each record as one log line (level and exception appended). */
    private static final class StandInLogger extends Logger {
        private final String prefix;
        private final Consumer<String> sink;
        private final SimpleFormatter formatter = new SimpleFormatter();

        StandInLogger(String prefix, Consumer<String> sink) {
            super(prefix.isEmpty() ? "Server" : prefix.substring(1, prefix.length() - 2), null);
            this.prefix = prefix;
            this.sink = sink;
            setLevel(Level.INFO);
            setUseParentHandlers(false);
        }

        @Override
        public void log(LogRecord record) {
            if (!isLoggable(record.getLevel())) return;
            String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
            StringBuilder text = new StringBuilder(prefix).append(level).append(formatter.formatMessage(record));
            for (Throwable t = record.getThrown(); t != null; t = t.getCause()) {
                text.append(t == record.getThrown() ? "\n  " : "\n  caused by ").append(t);
                StackTraceElement[] trace = t.getStackTrace();
                for (int i = 0; i < Math.min(trace.length, 8); i++) text.append("\n    at ").append(trace[i]);
            }
            sink.accept(text.toString());
        }
    }
}
