// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

import standin.server.entity.CraftEntity;
import standin.server.entity.CraftProjectile;

/**
 * An online player. Prints what they receive (chat, action bar, sounds, teleports, glow packets) through the
 * server's output and records all but the sounds; the driver methods (chat, command, click, hitBy, die, ...) act as them.
 */
public final class StandInPlayer extends CraftEntity implements Player {

    private static final Scoreboard NO_TEAMS = entry -> null;
    private static final AtomicInteger CHAT_THREADS = new AtomicInteger();

    private final StandInOfflinePlayer record;
    private final InetSocketAddress address;
    private final StandInInventory crafting;
    private final StandInInventory own;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> rawMessages = new CopyOnWriteArrayList<>();
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private final List<Location> teleports = new CopyOnWriteArrayList<>();
    private final List<String> glowPackets = new CopyOnWriteArrayList<>();
    /** The server-internal player; its connection's channel is a netty EmbeddedChannel. */
    private final ServerPlayer handle = new ServerPlayer();
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private volatile boolean connected = true;
    private volatile Player killer;
    private volatile StandInInventory.View openView;
    private Inventory printed;
    private int printedVersion;

    StandInPlayer(StandInServer server, StandInOfflinePlayer record, InetSocketAddress address) {
        super(server, record.getUniqueId(), startAt(server, record));
        this.record = record;
        this.address = address;
        this.crafting = new StandInInventory(null, 5, "Crafting");
        this.own = new StandInInventory(null, 36, record.name);
        // Like the server's, the connection's pipeline ends in a handler named packet_handler.
        channel.pipeline().addLast("packet_handler", new ChannelDuplexHandler());
        handle.connection = new ServerGamePacketListenerImpl(new Connection(channel));
    }

    @Override
    public ServerPlayer getHandle() { return handle; }

    private static Location startAt(StandInServer server, StandInOfflinePlayer record) {
        Location last = record.lastLocation;
        if (last != null && server.getWorld(last.getWorld().getName()) == last.getWorld()) return last;
        return server.getWorld("world").getSpawnLocation();
    }

    private void out(String line) {
        server.emit("[" + getName() + "] " + line);
    }

    // ---- what the player received ------------------------------------------------------------

    /** Chat lines received, colour codes stripped. */
    public List<String> messages() { return Collections.unmodifiableList(messages); }
    /** Chat lines received as sent, with section-sign codes. */
    public List<String> rawMessages() { return Collections.unmodifiableList(rawMessages); }
    /** Action bar texts received, colour codes stripped. */
    public List<String> actionBars() { return Collections.unmodifiableList(actionBars); }
    public List<Location> teleports() { return Collections.unmodifiableList(teleports); }
    /**
     * Glow packets received, as printed: {@code glow: entity Bob flags 0x40},
     * {@code team: add sk_glow_member color WHITE entries [Bob]}, {@code team: remove sk_glow_leader}.
     */
    public List<String> glowPackets() { return Collections.unmodifiableList(glowPackets); }

    /** Forgets everything recorded so far. */
    public void clearReceived() {
        messages.clear();
        rawMessages.clear();
        actionBars.clear();
        teleports.clear();
        glowPackets.clear();
    }

    /** Reads what came out of the connection (past every outbound handler), records and prints it. */
    void printPackets() {
        List<String> lines = new ArrayList<>();
        synchronized (channel) {
            for (Object packet; (packet = channel.readOutbound()) != null; ) describe(packet, "", lines);
        }
        for (String line : lines) {
            glowPackets.add(line);
            out(line);
        }
    }

    private void describe(Object packet, String suffix, List<String> lines) {
        if (packet instanceof ClientboundBundlePacket bundle) {
            for (Packet sub : bundle.subPackets()) describe(sub, " (bundle)", lines);
        } else if (packet instanceof ClientboundSetEntityDataPacket data) {
            String flags = "none";
            for (SynchedEntityData.DataValue<?> item : data.packedItems()) {
                if (item.id() == 0 && item.value() instanceof Byte b) flags = String.format("0x%02x", b & 0xff);
            }
            String who = "#" + data.id();
            for (StandInPlayer p : server.players()) if (p.getEntityId() == data.id()) who = p.getName();
            lines.add("glow: entity " + who + " flags " + flags + suffix);
        } else if (packet instanceof ClientboundSetPlayerTeamPacket team) {
            String line = "team: " + team.getMethod().name().toLowerCase(Locale.ROOT) + " " + team.getName();
            if (team.getMethod() != ClientboundSetPlayerTeamPacket.Method.REMOVE) line += " color " + team.getColor();
            if (team.getMethod() == ClientboundSetPlayerTeamPacket.Method.ADD) {
                line += " entries " + team.getPlayers().stream().sorted().toList();
            }
            lines.add(line + suffix);
        } else {
            lines.add("packet: " + packet + suffix);
        }
    }

    /** The open menu as printed ({@code menu: <title>}, then the filled slots); empty without one. */
    public List<String> menu() {
        StandInInventory.View view = openView;
        return view != null && view.top() instanceof StandInInventory inv ? inv.describe() : List.of();
    }

    /** Prints the open menu when it was opened or changed since the last print, or that it closed. */
    void printMenuIfChanged() {
        StandInInventory.View view = openView;
        if (view == null) {
            if (printed != null) out("menu closed");
            printed = null;
            return;
        }
        if (!(view.top() instanceof StandInInventory inv)) return;
        if (inv == printed && inv.version() == printedVersion) return;
        printed = inv;
        printedVersion = inv.version();
        List<String> lines = inv.describe();
        out(lines.get(0));
        for (String line : lines.subList(1, lines.size())) server.emit(line);
    }

    // ---- acting as the player ----------------------------------------------------------------

    /** Runs a command line as this player (leading '/' optional). */
    public boolean command(String line) { return server.dispatchCommand(this, line); }

    /**
     * Says something in chat: AsyncPlayerChatEvent on another thread (this one waits); not cancelled,
     * every online player gets {@code <Name> message}. A line starting with '/' is a command.
     * Work the handlers schedule runs on the next {@link StandInServer#tick(int)}. Returns whether it was broadcast.
     */
    public boolean chat(String message) {
        if (message.startsWith("/")) return command(message);
        Set<Player> recipients = new LinkedHashSet<>(server.players());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, this, message, recipients);
        Thread thread = new Thread(() -> server.callEvent(event), "Async Chat Thread - #" + CHAT_THREADS.incrementAndGet());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (!event.isCancelled()) {
            String line = String.format(event.getFormat(), getDisplayName(), event.getMessage());
            server.logLine(StandInServer.plain(line));
            for (Player recipient : event.getRecipients()) recipient.sendMessage(line);
        }
        server.settle();
        return !event.isCancelled();
    }

    /** Clicks a raw slot of the open view (top inventory first). An item the click is not cancelled for is taken. */
    public InventoryClickEvent click(int rawSlot, ClickType type) {
        StandInInventory.View view = openView;
        if (view == null) {
            out("click: no menu open");
            return null;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.callEvent(event);
        if (!event.isCancelled() && event.getClickedInventory() == view.top()) {
            ItemStack item = view.top().getItem(event.getSlot());
            if (item != null) {
                view.top().setItem(event.getSlot(), null);
                int free = own.firstEmpty();
                if (free >= 0) own.setItem(free, item);
                out("took: " + StandInInventory.describe(item) + " from slot " + event.getSlot());
            }
        }
        server.settle();
        return event;
    }

    /** Drags items over the open view. */
    public InventoryDragEvent drag() {
        StandInInventory.View view = openView;
        if (view == null) {
            out("drag: no menu open");
            return null;
        }
        InventoryDragEvent event = new InventoryDragEvent(view);
        server.callEvent(event);
        server.settle();
        return event;
    }

    /**
     * Changes this player's shared-flags byte (entity data index 0) and sends it, as an entity-data
     * packet or inside a bundle, to every other online player, as the server does when it changes.
     */
    public void setSharedFlags(int flags, boolean bundled) {
        Packet packet = new ClientboundSetEntityDataPacket(getEntityId(), List.of(handle.changeSharedFlags((byte) flags)));
        if (bundled) packet = new ClientboundBundlePacket(List.of(packet));
        for (StandInPlayer other : server.players()) if (other != this) other.handle.connection.send(packet);
        server.settle();
    }

    /** Moves the player (no event); {@code world} null keeps the current world. */
    public void moveTo(double x, double y, double z, String world) {
        World target = world == null ? getWorld() : server.getWorld(world);
        if (target == null) throw new IllegalArgumentException("No world " + world);
        location = new Location(target, x, y, z, location.getYaw(), location.getPitch());
        server.settle();
    }

    /**
     * This player is hit. {@code kind}: melee, arrow, potion (splash), explosion (caused by the
     * attacker), block-explosion (a bed or anchor; attacker unused). Returns whether the hit landed.
     */
    public boolean hitBy(StandInPlayer attacker, String kind) {
        String by = attacker == null ? "" : " by " + attacker.getName();
        boolean landed;
        String detail;
        switch (kind.toLowerCase(Locale.ROOT)) {
            case "melee" -> {
                landed = fire(new EntityDamageByEntityEvent(attacker, this, DamageCause.ENTITY_ATTACK, () -> attacker));
                detail = "";
            }
            case "arrow" -> {
                CraftProjectile arrow = new CraftProjectile(server, attacker.getLocation(), attacker);
                landed = fire(new EntityDamageByEntityEvent(arrow, this, DamageCause.PROJECTILE, () -> attacker));
                detail = "";
            }
            case "potion" -> {
                CraftProjectile.CraftThrownPotion potion = new CraftProjectile.CraftThrownPotion(server, location, attacker);
                Map<LivingEntity, Double> affected = new LinkedHashMap<>();
                affected.put(this, 1.0);
                PotionSplashEvent event = new PotionSplashEvent(potion, affected);
                server.callEvent(event);
                double intensity = event.getIntensity(this);
                landed = intensity > 0;
                detail = ", intensity " + intensity;
            }
            case "explosion" -> {
                landed = fire(new EntityDamageEvent(this, DamageCause.ENTITY_EXPLOSION, () -> attacker));
                detail = "";
            }
            case "block-explosion" -> {
                by = "";
                landed = fire(new EntityDamageEvent(this, DamageCause.BLOCK_EXPLOSION, () -> null));
                detail = "";
            }
            default -> throw new IllegalArgumentException("Unknown hit kind " + kind + " (melee, arrow, potion, explosion, block-explosion)");
        }
        out("hit: " + kind.toLowerCase(Locale.ROOT) + by + " - " + (landed ? "landed" : "blocked") + detail);
        server.settle();
        return landed;
    }

    private boolean fire(EntityDamageEvent event) {
        server.callEvent(event);
        return !event.isCancelled();
    }

    /** Right-clicks a block of that type where the player stands (PlayerInteractEvent RIGHT_CLICK_BLOCK). */
    public PlayerInteractEvent rightClickBlock(Material type) {
        Location at = new Location(getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        PlayerInteractEvent event = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, new StandInWorld.StandInBlock(type, at));
        server.callEvent(event);
        server.settle();
        return event;
    }

    /** Dies, killed by {@code killer} or not: counts DEATHS (and the killer's PLAYER_KILLS), fires PlayerDeathEvent. */
    public void die(StandInPlayer killer) {
        this.killer = killer;
        record.increment(Statistic.DEATHS, 1);
        if (killer != null) killer.record.increment(Statistic.PLAYER_KILLS, 1);
        server.logLine(getName() + (killer == null ? " died" : " was slain by " + killer.getName()));
        server.callEvent(new PlayerDeathEvent(this));
        server.settle();
    }

    /** Leaves the server (PlayerQuitEvent while still online, then gone). */
    public void quit() {
        if (!connected) return;
        closeInventory();
        server.callEvent(new PlayerQuitEvent(this));
        server.removeOnline(this);
        disconnect();
        server.logLine(getName() + " left the game");
        server.settle();
    }

    void disconnect() {
        connected = false;
        openView = null;
        synchronized (channel) {
            channel.close();
        }
        record.lastLocation = location.clone();
    }

    void countTick() { record.increment(Statistic.PLAY_ONE_MINUTE, 1); }

    public void setStatistic(Statistic statistic, int value) { record.setStatistic(statistic, value); }

    /** Grants ({@code true}) or denies ({@code false}) a permission explicitly; it outranks op and defaults. */
    public void grant(String permission, boolean value) { record.grants.put(permission.toLowerCase(Locale.ROOT), value); }

    // ---- Player ----------------------------------------------------------------------------

    @Override public String getName() { return record.name; }
    public String getDisplayName() { return record.name; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public boolean isValid() { return connected; }
    @Override public boolean isOnline() { return connected; }
    public boolean isOp() { return record.op; }
    /** Op status, kept across sessions. */
    public void setOp(boolean op) { record.op = op; }
    @Override public Player getKiller() { return killer; }
    @Override public int getStatistic(Statistic statistic) { return record.statistic(statistic); }
    @Override public boolean canSee(Player other) { return true; }
    @Override public Scoreboard getScoreboard() { return NO_TEAMS; }

    /** Explicit grants first, then the plugin.yml default (true, false, op, not op); undeclared nodes only for ops. */
    @Override
    public boolean hasPermission(String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        Boolean granted = record.grants.get(node);
        if (granted != null) return granted;
        String def = server.permissionDefault(node);
        if (def == null) return isOp();
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "non-op" -> !isOp();
            default -> isOp();
        };
    }

    @Override
    public void sendMessage(String message) {
        if (message == null || !connected) return;
        String plain = StandInServer.plain(message);
        rawMessages.add(message);
        messages.add(plain);
        for (String line : plain.split("\n", -1)) out("chat: " + line);
    }

    private void actionBar(String text) {
        if (!connected) return;
        String plain = StandInServer.plain(text);
        actionBars.add(plain);
        out("actionbar: " + plain);
    }

    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        if (!connected || sound == null) return;
        out("sound: " + sound + " " + volume + " " + pitch);
    }

    @Override
    public boolean teleport(Location target) {
        if (!connected || !super.teleport(target)) return false;
        teleports.add(target.clone());
        out("teleport: " + target.getWorld().getName() + " " + target.getX() + " " + target.getY() + " " + target.getZ());
        return true;
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                if (position == ChatMessageType.ACTION_BAR) actionBar(text);
                else StandInPlayer.this.sendMessage(text);
            }
        };
    }

    // ---- inventories -----------------------------------------------------------------------

    @Override
    public InventoryView getOpenInventory() {
        StandInInventory.View view = openView;
        return view != null ? view : new StandInInventory.View(crafting, own);
    }

    /** Shows the inventory, closing the one open before (no open event). */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) closeInventory();
        StandInInventory.View view = new StandInInventory.View(inventory, own);
        openView = view;
        return view;
    }

    /** Closes the open menu (no event). */
    @Override
    public void closeInventory() {
        openView = null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPlayer other && other.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() { return getUniqueId().hashCode(); }
}
