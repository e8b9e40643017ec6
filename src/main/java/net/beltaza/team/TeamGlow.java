package net.beltaza.team;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.team.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class TeamGlow implements Listener {
    private static final String NAME = "skteam_glow";
    /**
     * The filter goes in front of this handler, nearer the pipeline head. Outbound writes travel
     * toward the head, so every packet the connection writes passes through the filter. Placed
     * after it, the filter would see nothing.
     */
    private static final String BEFORE = "packet_handler";
    /**
     * The bit in the shared-flags byte (entity data index 0) that this feature sets. For example,
     * flags 0x03 become 0x43, and 0x43 is left as it is.
     */
    private static final byte GLOWING = 0x40;
    private static final String TEAM_LEADER = "sk_glow_leader";
    private static final String TEAM_MEMBER = "sk_glow_member";

    private final TeamPlugin plugin;
    /**
     * Read by the Netty event loop and the scheduler threads, as well as written on reload.
     */
    private volatile boolean enabled, everyone, prepared, broken;
    private volatile ChatColor leaderColor, memberColor;
    private volatile Nms nms;
    private boolean tabNoted;
    private Scheduler.Task task;

    /** One per viewer whose channel has the filter installed. */
    private final Map<UUID, Viewer> viewers = new ConcurrentHashMap<>();

    TeamGlow(TeamPlugin plugin) {
        this.plugin = plugin;
    }

    void configure(YamlConfiguration cfg) {
        boolean on = cfg.getBoolean("glow.enabled", false);
        everyone = "everyone".equalsIgnoreCase(cfg.getString("glow.visible-to", "team").trim());
        ChatColor leaderColour = colour(cfg, "glow.leader-color", "YELLOW");
        ChatColor memberColour = colour(cfg, "glow.member-color", "WHITE");
        // The glow colour is baked into a team's packets, so changing it rebuilds them.
        boolean recolour = leaderColour != leaderColor || memberColour != memberColor;
        leaderColor = leaderColour;
        memberColor = memberColour;
        if (!on) {
            // Switching it off takes effect at once instead of waiting for the next refresh.
            if (enabled) {
                enabled = false;
                stop();
            }
            return;
        }
        // Set before the attempt, so a failed lookup is not repeated on later reloads; nms then
        // stays null and the feature stays off.
        if (!prepared) {
            prepared = true;
            try {
                nms = new Nms();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // The server internals are not what this feature needs; say so and leave it off.
                plugin.getLogger().warning(unavailable(e));
            }
        }
        if (nms == null) return;
        // Drop the teams so the new colours are declared again on the next refresh.
        if (recolour && enabled) {
            // Clearing the recorded teams makes the next refresh see a difference and add them
            // again with the new colours. A viewer who is offline just has the record cleared.
            Scheduler.global(plugin, () -> {
                for (Map.Entry<UUID, Viewer> e : viewers.entrySet())
                    removeTeams(Bukkit.getPlayer(e.getKey()), e.getValue());
            });
        }
        if (!enabled) {
            enabled = true;
            Bukkit.getPluginManager().registerEvents(this, plugin);
            // Every 20 ticks, starting after 20 ticks.
            task = Scheduler.timer(plugin, this::refresh, 20L, 20L);
            plugin.getLogger().info("Team glow is on: team members see each other glowing"
                    + (everyone ? " - and so does everybody else (glow.visible-to: everyone)." : "."));
        }
    }

    private ChatColor colour(YamlConfiguration cfg, String key, String fallback) {
        String raw = cfg.getString(key, fallback);
        // A blank value turns colouring off for that role, which is not the same as an unknown
        // name falling back.
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            ChatColor c = ChatColor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            // ChatColor also holds formats such as BOLD or RESET; those are not colours and fall
            // through to the warning.
            if (c.isColor()) return c;
        } catch (IllegalArgumentException ignored) { }
        plugin.getLogger().warning(key + ": '" + raw + "' is not one of the 16 Minecraft colours "
                + "(WHITE, YELLOW, RED, GOLD, AQUA, ...) - using " + fallback + ".");
        // Only fallbacks that are valid colour names are passed, so this lookup does not throw.
        return ChatColor.valueOf(fallback);
    }

    private static String unavailable(Throwable e) {
        // Only a Mojang-mapped server has the ServerPlayer class under this name.
        if (!mojangNames()) return "glow.enabled is true, but team glow needs Paper or Folia (1.20.5 or newer) "
                + "- Spigot and CraftBukkit cannot show it to the team only, so nothing glows.";
        return "glow.enabled is true, but team glow does not work on this server version (" + e
                + ") - nothing glows.";
    }

    private static boolean mojangNames() {
        try {
            Class.forName("net.minecraft.server.level.ServerPlayer");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    void stop() {
        enabled = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
        HandlerList.unregisterAll(this);
        Map<Integer, Player> all = new HashMap<>();
        // Maps the entity ids held by each viewer back to players, so flags can be restored.
        for (Player p : List.copyOf(Bukkit.getOnlinePlayers())) all.put(p.getEntityId(), p);
        for (Map.Entry<UUID, Viewer> e : viewers.entrySet()) {
            Viewer v = e.getValue();
            // Stop filtering first, so the packets below are not filtered into the very state
            // they are undoing.
            Set<Integer> was = v.glowing.keySet();
            // The filter passes everything through while this map is empty, which is what lets the
            // flag packets below go out unchanged.
            v.glowing = Map.of();
            Player viewer = Bukkit.getPlayer(e.getKey());
            if (viewer != null) for (int id : was) {
                Player subject = all.get(id);
                // Only a subject who is still online can carry a flag to undo.
                if (subject != null) resend(viewer, subject);
            }
            removeTeams(viewer, v);
            remove(v.channel);
        }
        viewers.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Viewer v = viewers.remove(e.getPlayer().getUniqueId());
        if (v != null) remove(v.channel);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        // If the connection is not ready yet, refresh() tries again later.
        install(e.getPlayer());
    }

    private void refresh() {
        Nms n = nms;
        // broken is never reset, so after one failure nothing refreshes until restart.
        if (!enabled || broken || n == null) return;
        List<Player> online = List.copyOf(Bukkit.getOnlinePlayers());
        Map<Team, List<Player>> byTeam = new HashMap<>();
        Map<Integer, Player> byId = new HashMap<>();
        for (Player p : online) {
            byId.put(p.getEntityId(), p);
            Team t = plugin.teams().of(p.getUniqueId());
            // Players without a team are in no group and never glow.
            if (t != null) byTeam.computeIfAbsent(t, k -> new ArrayList<>()).add(p);
        }
        // With TAB installed, TAB's tag prefix decides the glow colour, so no teams are sent.
        boolean tabOwns = Bukkit.getPluginManager().isPluginEnabled("TAB");
        // Logged at most once while the plugin is loaded.
        if (tabOwns && !tabNoted && (leaderColor != null || memberColor != null)) {
            tabNoted = true;
            plugin.getLogger().info("Team glow: TAB is installed, so TAB decides the glow colour "
                    + "(the last colour of its tagprefix). Add %skteam_glow_color% to the end of "
                    + "the tagprefix for glow.leader-color and glow.member-color.");
        }
        // With colour off, no names are collected, so updateTeam removes any teams sent earlier
        // and sends no new ones.
        boolean colour = !tabOwns && (leaderColor != null || memberColor != null);
        for (Player viewer : online) {
            Viewer v = viewers.get(viewer.getUniqueId());
            if (v == null) {
                // A player who joined while the feature was off, or before the connection was
                // ready, has no filter yet; install() returns null if it still cannot be added.
                v = install(viewer);
                if (v == null) continue;
            }
            Team team = plugin.teams().of(viewer.getUniqueId());
            Map<Integer, Player> glowing = new HashMap<>();
            Set<String> leaders = new HashSet<>();
            Set<String> members = new HashSet<>();
            for (Map.Entry<Team, List<Player>> group : byTeam.entrySet()) {
                // Teams are compared by identity. A viewer with no team matches no group, so they
                // see nobody glow unless glow.visible-to is everyone.
                if (!everyone && group.getKey() != team) continue;
                UUID leaderId = group.getKey().leader();
                for (Player ally : group.getValue()) {
                    // The viewer never glows to themself, and a player hidden from the viewer is
                    // not made to glow.
                    if (ally.equals(viewer) || !viewer.canSee(ally)) continue;
                    glowing.put(ally.getEntityId(), ally);
                    // A player already in a scoreboard team of the viewer's is left uncoloured:
                    // an entry may be in one team only.
                    if (!colour || inOtherTeam(viewer, ally)) continue;
                    boolean isLeader = ally.getUniqueId().equals(leaderId);
                    if (isLeader && leaderColor != null) leaders.add(ally.getName());
                    else if (!isLeader && memberColor != null) members.add(ally.getName());
                }
            }
            Map<Integer, Player> before = v.glowing;
            // The old map is only ever replaced, never edited, so the filter on the event loop
            // always reads one whole map.
            v.glowing = Map.copyOf(glowing);
            // Resend the flags of players who stopped glowing, then of those who started.
            for (int id : before.keySet()) {
                // A player who went offline has no entity left to update, so only online ones are
                // resent.
                if (!glowing.containsKey(id) && byId.containsKey(id)) resend(viewer, byId.get(id));
            }
            // Every id here came from an online player this tick, so the lookup always finds one.
            for (int id : glowing.keySet()) if (!before.containsKey(id)) resend(viewer, byId.get(id));
            // Leaders and members need separate teams, because a team carries exactly one colour.
            updateTeam(viewer, v, TEAM_LEADER, leaderColor, leaders, true);
            updateTeam(viewer, v, TEAM_MEMBER, memberColor, members, false);
        }
    }

    /** True when the viewer's scoreboard already has the ally in a team. Always false on Folia. */
    private static boolean inOtherTeam(Player viewer, Player ally) {
        if (Scheduler.folia()) return false;
        try {
            return viewer.getScoreboard().getEntryTeam(ally.getName()) != null;
        } catch (RuntimeException e) {
            return true; // Refusing to paint is the safe answer.
        }
    }

    /** Returns the viewer's state, creating it and its filter on the first look. Null while the
     *  feature is off or the connection has no packet handler yet. */
    private Viewer install(Player p) {
        Nms n = nms;
        if (!enabled || broken || n == null || !p.isOnline()) return null;
        Viewer existing = viewers.get(p.getUniqueId());
        if (existing != null) return existing;
        try {
            Channel channel = n.channel(p);
            // No connection, or no packet_handler yet, means the channel is not ready. Returning
            // null leaves the player for a later refresh.
            if (channel == null || channel.pipeline().get(BEFORE) == null) return null;
            Viewer v = new Viewer(channel);
            ChannelPipeline pipe = channel.pipeline();
            if (pipe.get(NAME) != null) pipe.remove(NAME); // Left over from an earlier install.
            // The name must not already be in the pipeline, or addBefore throws; the line above
            // clears a leftover. If packet_handler has gone, addBefore throws
            // NoSuchElementException.
            pipe.addBefore(BEFORE, NAME, new Filter(v, n));
            viewers.put(p.getUniqueId(), v);
            return v;
        } catch (NoSuchElementException | IllegalArgumentException lost) {
            // The pipeline changed under us, e.g. the player left in the same instant.
            return viewers.get(p.getUniqueId());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
            return null;
        }
    }

    private static void remove(Channel channel) {
        try {
            if (channel.pipeline().get(NAME) != null) channel.pipeline().remove(NAME);
        } catch (NoSuchElementException gone) {
            // Already removed.
        }
    }

    private void resend(Player viewer, Player subject) {
        Nms n = nms;
        if (n == null || subject == null) return;
        try {
            n.send(viewer, n.flagsPacket(subject));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
        }
    }

    /** Keeps one of the viewer's teams in step with the given names: a changed team is removed
     *  and added again, and a team with no names is not sent. */
    private void updateTeam(Player viewer, Viewer v, String name, ChatColor colour,
            Set<String> names, boolean leader) {
        Set<String> had = leader ? v.leaders : v.members;
        // Compared as sets, so order does not matter and an unchanged team sends nothing.
        if (names.equals(had)) return;
        Nms n = nms;
        try {
            // The add packet creates the team, so any team this viewer already has under the name
            // is removed first.
            if (!had.isEmpty()) n.send(viewer, n.teamRemove(name));
            if (!names.isEmpty() && colour != null) n.send(viewer, n.teamAdd(name, colour, names));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
            // The recorded names stay as they were. Once broken, refresh() no longer runs, so
            // nothing is retried.
            return;
        }
        // With no colour, nothing was added, so the record must be empty to match what the client
        // has.
        Set<String> now = colour == null ? Set.of() : Set.copyOf(names);
        if (leader) v.leaders = now; else v.members = now;
    }

    private void removeTeams(Player viewer, Viewer v) {
        Nms n = nms;
        // With no player or no internals, nothing can be sent; the record is simply forgotten.
        if (n == null || viewer == null) {
            v.leaders = Set.of();
            v.members = Set.of();
            return;
        }
        try {
            if (!v.leaders.isEmpty()) n.send(viewer, n.teamRemove(TEAM_LEADER));
            if (!v.members.isEmpty()) n.send(viewer, n.teamRemove(TEAM_MEMBER));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
        }
        v.leaders = Set.of();
        v.members = Set.of();
    }

    /** The colour code of a player's glow. Empty when glow is off, the player has no team, or
     *  no colour is set for their role. */
    String colourCode(UUID player) {
        // Returns the chat colour code, for example the code for YELLOW when a leader is yellow,
        // or an empty string.
        if (!enabled) return "";
        Team team = plugin.teams().of(player);
        if (team == null) return "";
        ChatColor c = player.equals(team.leader()) ? leaderColor : memberColor;
        return c == null ? "" : c.toString();
    }

    private void fail(Throwable e) {
        // Only the first failure is logged; the flag then stops the filter, refresh() and
        // install().
        if (broken) return;
        broken = true;
        plugin.getLogger().warning("Team glow stopped working (" + e + ") - nobody glows until "
                + "the next restart. Please report this together with your server version.");
    }

    /** Sits just in front of packet_handler and sets the glowing bit in outgoing entity data. */
    private final class Filter extends ChannelOutboundHandlerAdapter {
        private final Viewer viewer;
        private final Nms n;

        Filter(Viewer viewer, Nms n) {
            this.viewer = viewer;
            this.n = n;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // Nothing to do while nobody glows for this viewer.
            if (!viewer.glowing.isEmpty() && !broken && msg != null) {
                Class<?> type = msg.getClass();
                // An exact class match, so only these two packet types are rewritten.
                if (type == n.dataPacket) msg = rewrite(msg);
                else if (type == n.bundlePacket) msg = rewriteBundle(msg);
            }
            // The packet is always forwarded, rewritten or not, with the caller's promise.
            ctx.write(msg, promise);
        }

        private Object rewrite(Object packet) {
            try {
                return n.withGlow(packet, viewer.glowing);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
                return packet;
            }
        }

        private Object rewriteBundle(Object bundle) {
            try {
                List<Object> subs = null;
                int i = 0;
                List<Object> original = new ArrayList<>();
                // Copied into a list, so an entry can be replaced by index and the bundle built
                // again.
                for (Object sub : (Iterable<?>) n.subPackets.invoke(bundle)) original.add(sub);
                for (Object sub : original) {
                    if (sub != null && sub.getClass() == n.dataPacket) {
                        Object rebuilt = n.withGlow(sub, viewer.glowing);
                        // The same object back means nothing to change, and no copy of the list.
                        if (rebuilt != sub) {
                            if (subs == null) subs = new ArrayList<>(original);
                            subs.set(i, rebuilt);
                        }
                    }
                    i++;
                }
                // The bundle is rebuilt only when at least one entity data packet in it changed.
                return subs == null ? bundle : n.newBundle.newInstance(subs);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
                return bundle;
            }
        }
    }

    /** One viewer's channel, who glows for them, and the teams last sent to them. */
    private static final class Viewer {
        final Channel channel;
        /** What is currently sent to the viewer, by entity id: the filter reads it on the event
         *  loop, so it is replaced whole rather than edited. */
        volatile Map<Integer, Player> glowing = Map.of();
        /** Who is in each of the viewer's teams, so an unchanged team is left alone. */
        Set<String> leaders = Set.of(), members = Set.of();

        Viewer(Channel channel) {
            this.channel = channel;
        }
    }

    /** Every Mojang-named class, field and method the feature uses, looked up once. */
    static final class Nms {
        final Method getHandle;
        final Field gameListener, connection, channel;
        final Method send;
        final Class<?> dataPacket;
        final Constructor<?> newDataPacket;
        final Method dataId, packedItems;
        final Constructor<?> newDataValue;
        final Method valueId, valueSerializer, valueValue, createValue;
        final Object flagsAccessor;
        final Method entityData, dataGet;
        final Class<?> bundlePacket;
        final Method subPackets;
        final Constructor<?> newBundle;
        final Constructor<?> newScoreboard;
        final Method addTeam, addToTeam, setColor, setSeeInvisibles;
        final Method teamAddPacket, teamRemovePacket;
        final Class<?> colourType;
        final boolean colourOptional;

        Nms() throws ReflectiveOperationException {
            // Player -> ServerPlayer.connection -> Connection.channel, which must be a Netty Channel.
            getHandle = Class.forName(Bukkit.getServer().getClass().getPackageName()
                    + ".entity.CraftEntity").getMethod("getHandle");
            gameListener = Class.forName("net.minecraft.server.level.ServerPlayer").getField("connection");
            connection = gameListener.getType().getField("connection");
            channel = connection.getType().getField("channel");
            // The field is cast to Channel and its pipeline is used, so any other type cannot
            // work.
            if (!Channel.class.isAssignableFrom(channel.getType())) {
                throw new NoSuchFieldException("Connection.channel is " + channel.getType().getName());
            }

            Class<?> packet = Class.forName("net.minecraft.network.protocol.Packet");
            send = gameListener.getType().getMethod("send", packet);

            dataPacket = Class.forName("net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket");
            newDataPacket = dataPacket.getConstructor(int.class, List.class);
            dataId = dataPacket.getMethod("id");
            packedItems = dataPacket.getMethod("packedItems");

            Class<?> value = Class.forName("net.minecraft.network.syncher.SynchedEntityData$DataValue");
            Class<?> serializer = Class.forName("net.minecraft.network.syncher.EntityDataSerializer");
            Class<?> accessor = Class.forName("net.minecraft.network.syncher.EntityDataAccessor");
            newDataValue = value.getConstructor(int.class, serializer, Object.class);
            valueId = value.getMethod("id");
            valueSerializer = value.getMethod("serializer");
            valueValue = value.getMethod("value");
            createValue = value.getMethod("create", accessor, Object.class);

            Class<?> entity = Class.forName("net.minecraft.world.entity.Entity");
            // A private static field, so it needs setAccessible and is read with a null target.
            Field flags = entity.getDeclaredField("DATA_SHARED_FLAGS_ID");
            flags.setAccessible(true);
            flagsAccessor = flags.get(null);
            entityData = entity.getMethod("getEntityData");
            dataGet = entityData.getReturnType().getMethod("get", accessor);

            bundlePacket = Class.forName(
                    "net.minecraft.network.protocol.game.ClientboundBundlePacket");
            subPackets = bundlePacket.getMethod("subPackets");
            newBundle = bundlePacket.getConstructor(Iterable.class);

            Class<?> scoreboard = Class.forName("net.minecraft.world.scores.Scoreboard");
            Class<?> team = Class.forName("net.minecraft.world.scores.PlayerTeam");
            newScoreboard = scoreboard.getConstructor();
            addTeam = scoreboard.getMethod("addPlayerTeam", String.class);
            addToTeam = scoreboard.getMethod("addPlayerToTeam", String.class, team);
            setSeeInvisibles = team.getMethod("setSeeFriendlyInvisibles", boolean.class);
            // The parameter is either an Optional of TeamColor or the colour enum itself.
            Method sc = null;
            for (Method m : team.getMethods()) {
                if (m.getName().equals("setColor") && m.getParameterCount() == 1) sc = m;
            }
            if (sc == null) throw new NoSuchMethodException("PlayerTeam.setColor");
            setColor = sc;
            // The colour parameter is an Optional on some versions, with TeamColor inside it; on
            // others it is the enum itself.
            colourOptional = sc.getParameterTypes()[0] == Optional.class;
            colourType = colourOptional
                    ? Class.forName("net.minecraft.world.scores.TeamColor")
                    : sc.getParameterTypes()[0];

            Class<?> teamPacket = Class.forName(
                    "net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket");
            teamAddPacket = teamPacket.getMethod("createAddOrModifyPacket", team, boolean.class);
            teamRemovePacket = teamPacket.getMethod("createRemovePacket", team);

            // Build one team packet now, so a mismatch fails here rather than at runtime.
            teamAdd("sk_glow_probe", ChatColor.WHITE, Set.of("probe"));
        }

        Channel channel(Player player) throws ReflectiveOperationException {
            Object handle = getHandle.invoke(player);
            Object listener = gameListener.get(handle);
            // The listener is null until the player is fully connected.
            Object conn = listener == null ? null : connection.get(listener);
            return conn == null ? null : (Channel) channel.get(conn);
        }

        void send(Player player, Object packet) throws ReflectiveOperationException {
            Object handle = getHandle.invoke(player);
            Object listener = gameListener.get(handle);
            if (listener != null) send.invoke(listener, packet);
        }

        /** A packet carrying the subject's current shared flags, as the server holds them. */
        Object flagsPacket(Player subject) throws ReflectiveOperationException {
            Object handle = getHandle.invoke(subject);
            Object current = dataGet.invoke(entityData.invoke(handle), flagsAccessor);
            // Creating the value from the accessor gives it the serializer the client expects for
            // index 0.
            Object flags = createValue.invoke(null, flagsAccessor, current);
            return newDataPacket.newInstance(subject.getEntityId(), List.of(flags));
        }

        /** The same packet with the glowing bit set, when it is ours to set. */
        Object withGlow(Object packet, Map<Integer, Player> glowing) throws ReflectiveOperationException {
            // The entity id the packet is about.
            int subject = (Integer) dataId.invoke(packet);
            if (!glowing.containsKey(subject)) return packet;
            List<?> items = (List<?>) packedItems.invoke(packet);
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                // Only index 0 carries the shared flags.
                if ((Integer) valueId.invoke(item) != 0) continue;
                Object v = valueValue.invoke(item);
                // A value of another type is not understood, so the packet is left as it is.
                if (!(v instanceof Byte flags)) return packet;
                // Already glowing: nothing to add.
                if ((flags & GLOWING) != 0) return packet;
                List<Object> out = new ArrayList<>(items);
                // Keeps the item's own serializer, so only the byte changes.
                out.set(i, newDataValue.newInstance(0, valueSerializer.invoke(item),
                        (byte) (flags | GLOWING)));
                return newDataPacket.newInstance(subject, out);
            }
            // The packet carries no flags entry, so add one from the player's current flags.
            Player them = glowing.get(subject);
            if (them == null) return packet;
            Object current = dataGet.invoke(entityData.invoke(getHandle.invoke(them)), flagsAccessor);
            if (!(current instanceof Byte flags)) return packet;
            List<Object> out = new ArrayList<>(items);
            out.add(createValue.invoke(null, flagsAccessor, (byte) (flags | GLOWING)));
            return newDataPacket.newInstance(subject, out);
        }

        Object teamAdd(String name, ChatColor colour, Set<String> members) throws ReflectiveOperationException {
            // The team lives on a fresh scoreboard that is only used to build the packet.
            Object board = newScoreboard.newInstance();
            Object team = addTeam.invoke(board, name);
            Object chosen = null;
            for (Object constant : colourType.getEnumConstants()) {
                // Colours are matched by constant name; the probe in the constructor fails early
                // if one is missing.
                if (((Enum<?>) constant).name().equals(colour.name())) chosen = constant;
            }
            if (chosen == null) throw new NoSuchFieldException(colourType.getName() + "." + colour.name());
            setColor.invoke(team, colourOptional ? Optional.of(chosen) : chosen);
            // Being in this team must not let the viewer see invisible allies.
            setSeeInvisibles.invoke(team, false);
            for (String member : members) addToTeam.invoke(board, member, team);
            // true makes the packet list the team's players along with the team itself.
            return teamAddPacket.invoke(null, team, true);
        }

        Object teamRemove(String name) throws ReflectiveOperationException {
            // A remove packet carries only the name, so an empty team built on the spot is enough.
            Object team = addTeam.invoke(newScoreboard.newInstance(), name);
            return teamRemovePacket.invoke(null, team);
        }
    }
}
