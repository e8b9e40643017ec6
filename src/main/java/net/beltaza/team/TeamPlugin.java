package net.beltaza.team;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.team.lib.SKLookup;
import net.beltaza.team.lib.config.ConfigFile;
import net.beltaza.team.lib.economy.EconomyHook;
import net.beltaza.team.lib.gui.Menu;
import net.beltaza.team.lib.gui.MenuConfig;
import net.beltaza.team.lib.gui.MenuListener;
import net.beltaza.team.lib.gui.Menus;
import net.beltaza.team.lib.platform.Scheduler;
import net.beltaza.team.lib.storage.Storage;
import net.beltaza.team.lib.storage.StorageFactory;
import net.beltaza.team.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/**
 * The plugin entry point and composition root.
 *
 * <p>{@link #start()} and {@link #stop()} wire and unwire every component;
 * the rest is stored state and the helpers the command, menu and listener
 * classes share.
 */
public final class TeamPlugin extends TeamBase {

    // ---- configuration --------------------------------------------------

    private TeamSettings settings;
    private MenuLabels labels;
    private MenuConfig teamMenu;
    private MenuConfig memberMenu;
    private MenuConfig bankMenu;
    private MenuConfig allyMenu;
    private MenuConfig topMenu;
    private Members info;
    private final Map<String, SoundCue> sounds = new HashMap<>();

    // ---- runtime --------------------------------------------------------

    private Storage storage;
    private TeamStore store;
    private TeamInvites invites;

    /** Home teleports and their cooldowns - see {@link HomeTeleports}. */
    private HomeTeleports homes;
    private ChatPrompt prompt;
    private TeamActions actions;
    private TeamListener listener;
    /** Points - see {@link TeamScore}, both the counting and the ranking. */
    private TeamScore score;
    /** Ally relations - see {@link Alliances}. */
    private Alliances alliances;
    /** Team glow - see {@link TeamGlow}. */
    private TeamGlow glow;

    private Scheduler.Task saveTask;
    private Scheduler.Task upkeepTask;
    private Scheduler.Task rankingTask;
    private Scheduler.Task playtimeTask;

    /** Messages starting with this keyword go to the action bar instead of the chat. */
    private static final String ACTION_BAR = "<actionbar>";

    // ========================================================================
    // lifecycle
    // ========================================================================

    @Override
    protected void start() {
        // Settings must exist before everything below, since the store and the tasks read them
        // right away.
        readConfiguration();

        info = new Members(this);

        storage = StorageFactory.build(this, config().yaml().getConfigurationSection("storage"));
        // The store takes info, so Members is created first.
        store = new TeamStore(this, storage, info);
        store.defaultPermissions(settings.defaultPermissions);
        store.allyPvpDefault(settings.allyPvpDefault);
        store.load();
        // reload() repeats these three calls with new settings but never calls load() again.
        store.applySettings(settings.leaderFirst, settings.sortCacheSeconds);

        invites = new TeamInvites(storage);
        // loaded synchronously, before the first /team can run
        invites.load();

        homes = new HomeTeleports(this);
        prompt = new ChatPrompt(this);
        actions = new TeamActions(this);
        score = new TeamScore(this);
        alliances = new Alliances(this);
        // computed once up front so the snapshot is not empty until the
        // first ranking tick
        score.ranking();

        listener = new TeamListener(this);
        // Listeners are registered only after every component they call exists, so no event sees a
        // null field.
        getServer().getPluginManager().registerEvents(listener, this);
        glow = new TeamGlow(this);
        glow.configure(config().yaml());
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        PluginCommand command = getCommand("team");
        if (command == null) {
            // a damaged plugin.yml - nothing below can work without the command
            getLogger().severe("Command /team is not declared in plugin.yml - nobody can use this plugin.");
        } else {
            TeamCommand teamCommand = new TeamCommand(this);
            command.setExecutor(teamCommand);
            command.setTabCompleter(teamCommand);
        }

        // soft dependency, never a requirement: without PlaceholderAPI the
        // expansion simply is not registered
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (TeamPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skteam_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // Started last, so no timer fires before the store, invites and score are in place.
        startTasks();

        getLogger().info("SKTeam ready - " + store.all().size() + " teams, up to "
                + settings.maxMembers + " members each" + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        // Menus are closed before the components they read from are shut down.
        closeOurMenus();
        if (glow != null) {
            glow.stop();
        }
        // before the final save
        if (homes != null) {
            homes.shutdown();
        }
        // open chat questions are simply dropped
        if (prompt != null) {
            prompt.clear();
        }
        // Timers stop before the final save, so a timed save cannot run alongside it.
        stopTasks();

        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }

        if (store != null) {
            // first the invite file, then the data file; on disable the
            // invite file is queued behind earlier saves, and shutdown waits for it
            if (invites != null) {
                Runnable work = invites.saveWork(true);
                // saveWork can return null, and then there is nothing to write.
                if (work != null) store.queue(work);
            }
            store.shutdown();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /** Reloads the configuration. The storage backend itself is not switched live. */
    public void reload() {
        closeOurMenus();
        // Running home teleports and open chat questions are dropped, just as on disable.
        homes.shutdown();
        prompt.clear();
        // The file is reread before readConfiguration, so the new values are parsed.
        config().load(true);
        readConfiguration();
        store.defaultPermissions(settings.defaultPermissions);
        store.allyPvpDefault(settings.allyPvpDefault);
        store.applySettings(settings.leaderFirst, settings.sortCacheSeconds);
        score.ranking();

        // the intervals may have changed
        startTasks();
        glow.configure(config().yaml());
    }

    /**
     * (Re)reads config.yml, the menu files and the sounds - the part a
     * reload runs a second time with the same code.
     */
    private void readConfiguration() {
        // The default upgrades run before any value is read, so the upgraded values are the ones
        // parsed.
        DefaultUpgrade.replaceIfUntouched(this, config(), "menu.sort.enabled",
                DefaultUpgrade.SORTS_1_0, true, "the sort button now also offers SCORE and KILLS");
        settings = new TeamSettings(config().yaml(), getLogger());
        ConfigFile teamFile = new ConfigFile(this, "menu-team.yml").load(true);
        DefaultUpgrade.replaceIfUntouched(this, teamFile, "menu.layout",
                DefaultUpgrade.TEAM_LAYOUT_1_0, false, "the member list now has an ALLIES and a TOP button");
        teamMenu = MenuConfig.load(teamFile.yaml(), "menu.layout", getLogger());
        // The button labels come from the team menu file as well.
        labels = new MenuLabels(teamFile.yaml());

        memberMenu = MenuConfig.load(new ConfigFile(this, "menu-member.yml").load(true).yaml(), "menu.layout", getLogger());
        bankMenu = MenuConfig.load(new ConfigFile(this, "menu-bank.yml").load(true).yaml(), "menu.layout", getLogger());
        allyMenu = MenuConfig.load(new ConfigFile(this, "menu-allies.yml").load(true).yaml(), "menu.layout", getLogger());
        topMenu = MenuConfig.load(new ConfigFile(this, "menu-top.yml").load(true).yaml(), "menu.layout", getLogger());

        // Cleared first so a reload leaves no stale cue. Only the keys listed below are ever
        // filled; any other key plays silently.
        sounds.clear();
        for (String key : new String[] {"menu-open", "click", "error", "success", "invite-received",
                "teleport-tick", "teleport-done", "teleport-cancelled"}) {
            sounds.put(key, SoundCue.from(config().yaml().getConfigurationSection("sounds"), key, getLogger()));
        }
    }

    private void startTasks() {
        stopTasks();
        // Bukkit timers count ticks at 20 per second: a save interval of 300 seconds gives 6000
        // ticks.
        long save = settings.saveIntervalSeconds * 20L;
        saveTask = Scheduler.timer(this, this::saveAll, save, save);

        long purge = settings.invitePurgeSeconds * 20L;
        upkeepTask = Scheduler.timer(this, this::upkeep, purge, purge);

        long ranking = settings.rankingRefreshSeconds * 20L;
        rankingTask = Scheduler.timer(this, score::ranking, ranking, ranking);

        // playtime points: one-minute tick, only when playtime points are enabled
        if (settings.scoreEnabled && settings.scorePlaytimePoints != 0L) {
            playtimeTask = Scheduler.timer(this, score::tickPlaytime, 20L * 60L, 20L * 60L);
        }
    }

    private void stopTasks() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (upkeepTask != null) {
            upkeepTask.cancel();
            upkeepTask = null;
        }
        if (rankingTask != null) {
            rankingTask.cancel();
            rankingTask = null;
        }
        if (playtimeTask != null) {
            playtimeTask.cancel();
            playtimeTask = null;
        }
    }

    /** Puts all changes to disk - run by the save timer. */
    private void saveAll() {
        Runnable work = invites.saveWork(false);
        if (work != null) {
            // queued so the invite file cannot interleave with the data file
            store.queue(work);
        }
        store.save(false, false);
    }

    /** Periodic cleanup: expired invites, chat questions, ally requests and score cooldowns. */
    private void upkeep() {
        for (TeamInvites.Expired expired : invites.purge()) {
            // The expired invites are purged in every case; this flag only suppresses the notice.
            if (!settings.notifyOnInviteExpiry) {
                continue;
            }
            Player player = Bukkit.getPlayer(expired.target());
            if (player == null) {
                continue;
            }
            Team team = store.byName(expired.teamId());
            // Falls back to the stored id when the team no longer exists.
            msg(player, "invite-expired", Map.of("team", team == null ? expired.teamId() : team.name()));
        }
        // chat questions nobody answered in time
        prompt.purgeExpired();
        store.purgeAllyRequests();
        // kill pairs whose cooldown has expired
        score.purge();
    }

    /**
     * Closes every inventory this plugin is showing, including all sub menus:
     * they share the {@link Menu} holder type, so one check covers them all.
     */
    private void closeOurMenus() {
        // The owner check keeps other plugins' menus of the same type open.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
    }

    // ========================================================================
    // the public surface shared with every class of the plugin
    // ========================================================================

    /** {@code null} when the player does not belong to a team. */
    public String teamNameOf(UUID uuid) {
        Team team = store.of(uuid);
        return team == null ? null : team.name();
    }

    /** {@code null} when the player does not belong to a team. */
    public String teamIdOf(UUID uuid) {
        Team team = store.of(uuid);
        return team == null ? null : team.id();
    }

    public boolean sameTeam(UUID left, UUID right) {
        Team team = store.of(left);
        // Compared by identity: both players must map to the same Team object.
        return team != null && team == store.of(right);
    }

    /**
     * {@code true} when both players belong to <em>different</em> teams that
     * are allies and allies are enabled. Teamless players and teammates are
     * never "allied".
     */
    public boolean allied(UUID left, UUID right) {
        Team a = store.of(left);
        Team b = store.of(right);
        // a != b excludes teammates even when a team were listed as its own ally.
        return settings.alliesEnabled && a != null && b != null && a != b && a.isAlly(b);
    }

    /** {@code 0} when the player does not belong to a team. */
    public long teamScoreOf(UUID uuid) {
        Team team = store.of(uuid);
        return team == null ? 0L : score.total(team);
    }

    /** Never {@code null} - an empty list when the player has no team. */
    public List<UUID> teamMembersOf(UUID uuid) {
        Team team = store.of(uuid);
        return team == null ? List.of() : team.members();
    }

    /**
     * <b>Static</b> shortcut for other plugins: the player's team name, or
     * {@code null} when SKTeam is missing, disabled or the player has no team.
     */
    public static String teamName(UUID uuid) {
        Plugin plugin = SKLookup.find("SKTeam");
        // The instanceof check also returns null when a different plugin is registered under that
        // name.
        if (plugin instanceof TeamPlugin team && plugin.isEnabled()) {
            return team.teamNameOf(uuid);
        }
        return null;
    }

    // ---- messages -------------------------------------------------------

    public void msg(CommandSender target, String key) {
        msg(target, key, Map.of());
    }

    /** Sends message {@code key} prefixed and with its placeholders applied. */
    public void msg(CommandSender target, String key, Map<String, String> placeholders) {
        String raw = config().yaml().getString("messages." + key, "");
        // An empty message text turns that message off.
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // action bar messages carry no prefix; non-players get them in chat
        if (raw.regionMatches(true, 0, ACTION_BAR, 0, ACTION_BAR.length())) {
            String text = Text.apply(raw.substring(ACTION_BAR.length()).trim(), placeholders);
            if (target instanceof Player player) {
                Text.actionBar(player, text);
            } else {
                target.sendMessage(Text.chat(text));
            }
            return;
        }
        // The prefix is joined before the placeholders are applied, so the prefix may use them
        // too.
        target.sendMessage(Text.chat(Text.apply(config().yaml().getString("prefix", "") + raw, placeholders)));
    }

    /** Sends {@code raw} through the chat formatter, without prefix or placeholders. */
    public void raw(CommandSender target, String raw) {
        target.sendMessage(Text.chat(raw));
    }

    /** {@link #msg(CommandSender, String, Map)} plus the {@code error} sound for players. */
    public void fail(CommandSender target, String key, Map<String, String> placeholders) {
        msg(target, key, placeholders);
        if (target instanceof Player player) {
            playSound(player, "error");
        }
    }

    public void fail(CommandSender target, String key) {
        fail(target, key, Map.of());
    }

    public void playSound(Player player, String key) {
        // An unknown key plays the silent cue instead of failing.
        sounds.getOrDefault(key, SoundCue.silent()).play(player);
    }

    // ---- formatting -----------------------------------------------------

    public String formatMoney(double amount) {
        return EconomyHook.format(amount);
    }

    public String formatDate(long epochMillis) {
        return settings.dateFormat.format(Instant.ofEpochMilli(epochMillis));
    }

    /** Formats minutes according to the configured template; days only when it uses {@code %days%}. */
    public String formatPlaytime(long minutes) {
        // Example: 1500 minutes with %days% give 1 day, 1 hour and 0 minutes; without it they give
        // 25 hours and 0 minutes.
        boolean usesDays = settings.playtimeFormat.contains("%days%");
        long days = usesDays ? minutes / (24 * 60) : 0;
        long hours = usesDays ? (minutes % (24 * 60)) / 60 : minutes / 60;
        Map<String, String> vars = new HashMap<>();
        vars.put("days", String.valueOf(days));
        vars.put("hours", String.valueOf(hours));
        vars.put("minutes", String.valueOf(minutes % 60));
        return Text.apply(settings.playtimeFormat, vars);
    }

    // ---- home -------------------------------------------------------------

    /**
     * Checks team, permissions and cooldown, then starts the home teleport.
     * Every refusal is reported to the player here.
     */
    public void requestHome(Player player) {
        Team team = store.of(player.getUniqueId());
        if (team == null) {
            fail(player, "no-team");
            return;
        }
        // Order of the checks: team, server permission, team permission, cooldown. The first
        // refusal wins.
        if (!TeamSettings.allowed(player, settings.permHome)) {
            fail(player, "no-permission");
            return;
        }
        if (!team.may(player.getUniqueId(), TeamPerm.HOME_USE)) {
            fail(player, "no-team-permission");
            return;
        }
        // The bypass skips the cooldown check and is handed to start() as well.
        boolean bypass = TeamSettings.allowed(player, settings.permHomeBypass);
        if (!bypass) {
            long cooldown = homes.cooldownLeft(player.getUniqueId());
            if (cooldown > 0) {
                fail(player, "home-cooldown", Map.of("seconds", String.valueOf(cooldown)));
                return;
            }
        }
        homes.start(player, team, bypass);
    }

    // ---- menu -----------------------------------------------------------

    public void openTeamMenu(Player player) {
        if (store.of(player.getUniqueId()) == null) {
            fail(player, "no-team");
            return;
        }
        new TeamMenu(player, this, settings.startSort(), 0, null).open();
        playSound(player, "menu-open");
    }

    public void openAllyMenu(Player player) {
        if (!settings.alliesEnabled) {
            fail(player, "allies-disabled");
            return;
        }
        if (store.of(player.getUniqueId()) == null) {
            fail(player, "no-team");
            return;
        }
        new AllyMenu(player, this, 0).open();
        playSound(player, "menu-open");
    }

    public void openTopMenu(Player player) {
        // No team is needed to view the ranking.
        if (!settings.scoreEnabled) {
            fail(player, "score-disabled");
            return;
        }
        new TopMenu(player, this).open();
        playSound(player, "menu-open");
    }

    public void openBankMenu(Player player) {
        // The team check comes first, so a teamless player hears "no-team" even when the bank is
        // off.
        if (store.of(player.getUniqueId()) == null) {
            fail(player, "no-team");
            return;
        }
        if (!settings.bankEnabled) {
            fail(player, "bank-disabled");
            return;
        }
        if (!TeamSettings.allowed(player, settings.permBank)) {
            fail(player, "no-permission");
            return;
        }
        new BankMenu(player, this).open();
        playSound(player, "menu-open");
    }

    // ---- accessors ------------------------------------------------------

    public YamlConfiguration yaml() {
        return config().yaml();
    }

    public TeamSettings settings() {
        return settings;
    }

    public MenuLabels labels() {
        return labels;
    }

    public MenuConfig teamMenuConfig() {
        return teamMenu;
    }

    public MenuConfig memberMenuConfig() {
        return memberMenu;
    }

    public MenuConfig bankMenuConfig() {
        return bankMenu;
    }

    public MenuConfig allyMenuConfig() {
        return allyMenu;
    }

    public MenuConfig topMenuConfig() {
        return topMenu;
    }

    public TeamScore score() {
        return score;
    }

    Alliances alliances() {
        return alliances;
    }

    TeamGlow glow() {
        return glow;
    }

    public TeamStore teams() {
        return store;
    }

    public TeamInvites invites() {
        return invites;
    }

    public HomeTeleports homes() {
        return homes;
    }

    public ChatPrompt prompt() {
        return prompt;
    }

    public TeamActions actions() {
        return actions;
    }

    /** The provider for player names - see {@link Members}. */
    public MemberInfo info() {
        return info;
    }

    /** Refreshes how the server shows this player - delegates to {@link Members}. */
    void refresh(Player player) {
        info.refresh(player);
    }

    /**
     * Refresh triggered from a menu: on Folia only the viewer's own change is
     * refreshed here, since another player's state may not be touched from
     * this thread.
     */
    void refreshFromMenu(Player member, Player viewer) {
        if (member.equals(viewer) || !Scheduler.folia()) {
            info.refresh(member);
        }
    }
}
