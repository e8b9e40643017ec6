/*
 * Reads the plugin's YAML configuration once, in the constructor, into final fields grouped by
 * config section: teams, invites, home, bank, chat, pvp, allies, score, menu, formats,
 * permissions, admin and data. Each key falls back to a built-in default, and most numbers are
 * clamped into a range. Private helpers turn lists, a regex and a date pattern into typed values,
 * logging a warning and skipping or replacing bad entries rather than failing. After construction,
 * nextSort and startSort cycle through the enabled menu sort orders, and the static allowed method
 * checks a permission node for a command sender.
 */
package net.beltaza.team;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public final class TeamSettings {

    /**
     * Chooses the money source for the menu. The constructor resolves it from menu.money-source,
     * falling back to AUTO.
     */
    public enum MoneySource {
        AUTO,
        VAULT,
        OFF;

        /**
         * Matches by enum name, ignoring case and surrounding whitespace, so " vault " gives
         * VAULT. A null or unrecognised value returns the fallback instead of throwing.
         */
        static MoneySource parse(final String raw, final MoneySource fallback) {
            if (raw == null) {
                return fallback;
            }
            for (final MoneySource candidate : values()) {
                if (candidate.name().equalsIgnoreCase(raw.trim())) {
                    return candidate;
                }
            }
            return fallback;
        }
    }

    public final int maxMembers;
    /**
     * Holds lower-cased world names, copied into an unmodifiable set, so lookups must lower-case
     * with Locale.ROOT the same way.
     */
    public final Set<String> blockedHomeWorlds;
    public final int blockedHomeSpawnRadius;
    public final int nameMinLength;
    public final int nameMaxLength;
    public final Pattern namePattern;
    /**
     * Stored lower-cased like blockedHomeWorlds, but kept as the HashSet built by lowercased,
     * without a copy.
     */
    public final Set<String> blockedNames;
    public final double createCost;
    public final double renameCost;
    public final boolean confirmDisband;
    public final boolean pvpDefault;
    public final boolean leaderMustTransfer;
    public final boolean autoPromote;
    public final Set<TeamPerm> defaultPermissions;

    public final long inviteTtlMillis;
    public final int maxPendingInvites;
    public final long inviteCooldownMillis;
    public final boolean notifyOnInviteExpiry;
    public final int invitePurgeSeconds;

    public final int homeWarmupSeconds;
    public final boolean homeCancelOnMove;
    /**
     * Stored squared so a movement check can compare against a squared distance without taking a
     * square root.
     */
    public final double homeMoveDistanceSquared;
    public final boolean homeCancelOnDamage;
    public final long homeCooldownMillis;

    public final boolean bankEnabled;
    public final double bankMaxBalance;
    public final double bankMinAmount;

    public final String chatFormat;
    public final boolean chatAllowColors;
    public final boolean chatLogToConsole;
    public final String chatSpyFormat;
    public final boolean chatDisableOnLeave;

    public final boolean blockFriendlyFire;
    public final boolean pvpIncludeProjectiles;
    public final boolean pvpIncludeExplosions;
    public final boolean pvpNotifyAttacker;
    public final long pvpNotifyCooldownMillis;

    public final boolean alliesEnabled;
    public final int maxAllies;
    public final long allyRequestTtlMillis;
    public final boolean allyPvpDefault;
    public final String allyChatFormat;

    public final boolean scoreEnabled;
    public final long scoreKill;
    public final long scoreKillTeamless;
    public final long scoreDeath;
    public final long scoreDeathOther;
    public final long scoreVictimCooldownMillis;
    public final boolean scoreBlockSameAddress;
    public final boolean scoreAllowNegative;
    public final long scoreBankPoints;
    public final double scoreBankPer;
    public final long scorePlaytimePoints;
    public final int scorePlaytimeMinutes;
    public final int topSize;
    public final int rankingRefreshSeconds;

    public final boolean leaderFirst;
    public final boolean memberHeads;
    public final MoneySource moneySource;
    public final int sortCacheSeconds;
    public final SortMode defaultSort;
    /**
     * Never empty, because readSorts adds JOIN when no valid entry is configured. nextSort relies
     * on this for its modulo.
     */
    public final List<SortMode> enabledSorts;
    public final boolean searchEnabled;
    public final long promptTimeoutMillis;
    public final String promptCancelWord;

    public final DateTimeFormatter dateFormat;
    public final String playtimeFormat;
    public final String unknownPlayer;

    public final String permUse;
    public final String permCreate;
    public final String permHome;
    public final String permSetHome;
    public final String permBank;
    public final String permChatColor;
    public final String permChatSpy;
    public final String permHomeBypass;
    public final String permAdmin;
    public final int adminListPerPage;
    public final String adminNoHome;
    public final List<String> adminUsage;

    public final List<String> usage;
    public final List<String> usageAlliesTop;
    public final List<String> adminUsageScore;

    public final int saveIntervalSeconds;

    public TeamSettings(final YamlConfiguration config, final Logger logger) {
        // Each read supplies its own default, and Math.max or Math.min keeps the value in range,
        // so a missing or out-of-range key never leaves a field at zero or negative where that is
        // excluded.
        this.maxMembers = Math.max(1, config.getInt("teams.max-members", 30));
        this.nameMinLength = Math.max(1, config.getInt("teams.name-min-length", 3));
        // The maximum is raised to at least the minimum. For example, min 5 and max 3 give a
        // maximum of 5, so the length range is never empty.
        this.nameMaxLength = Math.max(this.nameMinLength, config.getInt("teams.name-max-length", 16));
        this.namePattern = compile(config.getString("teams.name-pattern", "^[A-Za-z0-9_]+$"), logger);
        this.blockedNames = lowercased(config.getStringList("teams.blocked-names"));
        // Unlike blockedNames on the line above, this set is copied with Set.copyOf and cannot be
        // modified.
        this.blockedHomeWorlds = Set.copyOf(lowercased(config.getStringList("teams.blocked-home-worlds")));
        this.blockedHomeSpawnRadius = Math.max(0, config.getInt("teams.blocked-home-spawn-radius", 0));
        this.createCost = Math.max(0.0, config.getDouble("teams.create-cost", 0.0));
        this.renameCost = Math.max(0.0, config.getDouble("teams.rename-cost", 0.0));
        this.confirmDisband = config.getBoolean("teams.confirm-disband", true);
        this.pvpDefault = config.getBoolean("teams.pvp-default", false);
        this.leaderMustTransfer = config.getBoolean("teams.leader-must-transfer-before-leaving", true);
        this.autoPromote = config.getBoolean("teams.auto-promote-on-leader-leave", true);
        this.defaultPermissions = readPermissions(config, logger);

        // The seconds are an int, but multiplying by 1000L makes the product a long, so large
        // values do not overflow int. The default 300 gives 300000 ms.
        this.inviteTtlMillis = Math.max(1, config.getInt("invites.expire-seconds", 300)) * 1000L;
        this.maxPendingInvites = Math.max(1, config.getInt("invites.max-pending", 10));
        this.inviteCooldownMillis = Math.max(0, config.getInt("invites.cooldown-seconds", 10)) * 1000L;
        this.notifyOnInviteExpiry = config.getBoolean("invites.notify-on-expire", true);
        // At least 5 seconds, so a purge interval cannot be set to zero or below.
        this.invitePurgeSeconds = Math.max(5, config.getInt("invites.purge-interval-seconds", 20));

        this.homeWarmupSeconds = Math.max(0, config.getInt("home.warmup-seconds", 5));
        this.homeCancelOnMove = config.getBoolean("home.cancel-on-move", true);
        // The distance has a floor of 0.05 blocks. The default 0.7 squares to 0.49, and the floor
        // squares to 0.0025.
        final double moveDistance = Math.max(0.05, config.getDouble("home.max-move-distance", 0.7));
        this.homeMoveDistanceSquared = moveDistance * moveDistance;
        this.homeCancelOnDamage = config.getBoolean("home.cancel-on-damage", true);
        this.homeCooldownMillis = Math.max(0, config.getInt("home.cooldown-seconds", 0)) * 1000L;

        this.bankEnabled = config.getBoolean("bank.enabled", true);
        this.bankMaxBalance = Math.max(0.0, config.getDouble("bank.max-balance", 0.0));
        this.bankMinAmount = Math.max(0.0, config.getDouble("bank.min-amount", 1.0));

        this.chatFormat = config.getString("chat.format", "&#00B5FF%player% &#9B9B9B> &f%message%");
        this.chatAllowColors = config.getBoolean("chat.allow-color-codes", false);
        this.chatLogToConsole = config.getBoolean("chat.log-to-console", true);
        this.chatSpyFormat = config.getString("chat.spy-format", "");
        this.chatDisableOnLeave = config.getBoolean("chat.disable-on-leave", true);

        this.blockFriendlyFire = config.getBoolean("pvp.block-friendly-fire", true);
        this.pvpIncludeProjectiles = config.getBoolean("pvp.include-projectiles", true);
        this.pvpIncludeExplosions = config.getBoolean("pvp.include-explosions", true);
        this.pvpNotifyAttacker = config.getBoolean("pvp.notify-attacker", true);
        this.pvpNotifyCooldownMillis = Math.max(0, config.getInt("pvp.notify-cooldown-seconds", 3)) * 1000L;

        this.alliesEnabled = config.getBoolean("allies.enabled", true);
        this.maxAllies = Math.max(1, config.getInt("allies.max-allies", 3));
        // Ally requests live at least 10 seconds. The default 300 gives 300000 ms.
        this.allyRequestTtlMillis = Math.max(10, config.getInt("allies.request-expire-seconds", 300)) * 1000L;
        this.allyPvpDefault = config.getBoolean("allies.pvp-default", false);
        this.allyChatFormat = config.getString("allies.chat-format",
                "&#FFD900[ALLY] &#00B5FF%team% &f%player% &#9B9B9B>> &f%message%");

        this.scoreEnabled = config.getBoolean("score.enabled", true);
        // Score deltas are not clamped and may be negative, as the death default of -3 shows.
        this.scoreKill = config.getLong("score.kill", 10L);
        this.scoreKillTeamless = config.getLong("score.kill-teamless", 0L);
        this.scoreDeath = config.getLong("score.death", -3L);
        this.scoreDeathOther = config.getLong("score.death-other", 0L);
        // Read as a double, so fractional minutes work. 30 minutes gives 1800000 ms, and 0.5 gives
        // 30000 ms. The cast to long truncates any fraction of a millisecond.
        this.scoreVictimCooldownMillis = (long) (Math.max(0.0, config.getDouble("score.victim-cooldown-minutes", 30.0)) * 60000.0);
        this.scoreBlockSameAddress = config.getBoolean("score.block-same-address", true);
        this.scoreAllowNegative = config.getBoolean("score.allow-negative", false);
        this.scoreBankPoints = config.getLong("score.bank.points", 0L);
        this.scoreBankPer = Math.max(0.0, config.getDouble("score.bank.per", 10000.0));
        this.scorePlaytimePoints = config.getLong("score.playtime.points", 0L);
        this.scorePlaytimeMinutes = Math.max(1, config.getInt("score.playtime.minutes", 60));
        // Clamped to the range 1 to 100, so a configured 500 becomes 100 and 0 becomes 1.
        this.topSize = Math.max(1, Math.min(100, config.getInt("score.top-size", 10)));
        this.rankingRefreshSeconds = Math.max(1, config.getInt("score.placeholder-refresh-seconds", 10));

        this.leaderFirst = config.getBoolean("menu.leader-first", true);
        this.memberHeads = config.getBoolean("menu.member-heads", true);
        this.moneySource = MoneySource.parse(config.getString("menu.money-source"), MoneySource.AUTO);
        this.sortCacheSeconds = Math.max(0, config.getInt("menu.sort-cache-seconds", 30));
        // When the key is missing or unknown, the default sort is JOIN. It may still be absent
        // from enabledSorts, which startSort handles.
        this.defaultSort = SortMode.parse(config.getString("menu.sort.default"), SortMode.JOIN);
        this.enabledSorts = readSorts(config, logger);
        this.searchEnabled = config.getBoolean("menu.search.enabled", true);
        this.promptTimeoutMillis = Math.max(5, config.getInt("menu.chat-input.timeout-seconds", 30)) * 1000L;
        // Lower-cased with Locale.ROOT, so comparisons against typed input must lower-case the
        // same way.
        this.promptCancelWord = config.getString("menu.chat-input.cancel-word", "cancel").toLowerCase(Locale.ROOT);

        this.dateFormat = dateFormatter(config.getString("formats.date-pattern", "dd.MM.yyyy"), logger);
        this.playtimeFormat = config.getString("formats.playtime", "%hours%h %minutes%m");
        this.unknownPlayer = config.getString("formats.unknown-player", "Unknown");

        this.permUse = config.getString("permissions.use", "skteam.use");
        this.permCreate = config.getString("permissions.create", "skteam.create");
        this.permHome = config.getString("permissions.home", "skteam.home");
        this.permSetHome = config.getString("permissions.set-home", "skteam.sethome");
        this.permBank = config.getString("permissions.bank", "skteam.bank");
        this.permChatColor = config.getString("permissions.color-in-chat", "skteam.chat.color");
        this.permChatSpy = config.getString("permissions.chat-spy", "skteam.chatspy");
        this.permHomeBypass = config.getString("permissions.bypass-home-cooldown", "skteam.home.nocooldown");
        this.permAdmin = config.getString("permissions.admin", "skteam.admin");

        this.adminListPerPage = Math.max(1, config.getInt("admin.list-per-page", 8));
        this.adminNoHome = config.getString("admin.no-home", "none");
        // List.copyOf gives unmodifiable usage lists. A missing key yields an empty list.
        this.adminUsage = List.copyOf(config.getStringList("admin.usage"));
        this.usage = List.copyOf(config.getStringList("usage"));
        this.usageAlliesTop = List.copyOf(config.getStringList("usage-allies-top"));
        this.adminUsageScore = List.copyOf(config.getStringList("admin.usage-score"));

        // Saves run no more often than every 30 seconds, whatever is configured.
        this.saveIntervalSeconds = Math.max(30, config.getInt("data.save-interval-seconds", 300));
    }

    /**
     * A null or empty permission string means no node is required, so the check passes without
     * consulting the sender.
     */
    public static boolean allowed(final CommandSender sender, final String permission) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /**
     * When current is not enabled, indexOf returns -1, and (-1 + 1) % size selects the first
     * entry. With [JOIN, NAME, SCORE] and current SCORE, index 2 becomes 3 % 3 = 0, so the cycle
     * wraps to JOIN.
     */
    public SortMode nextSort(final SortMode current) {
        final int index = enabledSorts.indexOf(current);
        return enabledSorts.get((index + 1) % enabledSorts.size());
    }

    /**
     * Uses the configured default only if it is among the enabled sorts. Otherwise it uses the
     * first enabled one, which always exists.
     */
    public SortMode startSort() {
        return enabledSorts.contains(defaultSort) ? defaultSort : enabledSorts.get(0);
    }

    /**
     * Builds an EnumSet, so repeated entries collapse to one. An absent list yields an empty set,
     * meaning members get no default permissions.
     */
    private static Set<TeamPerm> readPermissions(final YamlConfiguration config, final Logger logger) {
        final Set<TeamPerm> permissions = EnumSet.noneOf(TeamPerm.class);
        for (final String raw : config.getStringList("teams.default-member-permissions")) {
            final TeamPerm perm = TeamPerm.parse(raw);
            // A null from TeamPerm.parse marks an unrecognised name. It is logged and skipped so
            // that one typo does not abort loading.
            if (perm == null) {
                logger.warning("Unknown team permission '" + raw + "' in teams.default-member-permissions - ignoring it.");
                continue;
            }
            permissions.add(perm);
        }
        return permissions;
    }

    /**
     * Keeps the configured order, dropping unknown names and later duplicates. For example, [name,
     * join, name, bogus] gives two modes, with a warning for bogus.
     */
    private static List<SortMode> readSorts(final YamlConfiguration config, final Logger logger) {
        final List<SortMode> sorts = new ArrayList<>();
        for (final String raw : config.getStringList("menu.sort.enabled")) {
            // Passing null as the fallback makes an unrecognised name detectable here, instead of
            // being silently replaced.
            final SortMode mode = SortMode.parse(raw, null);
            if (mode == null) {
                logger.warning("Unknown sort order '" + raw + "' in menu.sort.enabled - ignoring it.");
                continue;
            }
            if (!sorts.contains(mode)) {
                sorts.add(mode);
            }
        }
        // Guarantees at least one entry, so nextSort never divides by zero and startSort never
        // indexes an empty list.
        if (sorts.isEmpty()) {
            sorts.add(SortMode.JOIN);
        }
        return List.copyOf(sorts);
    }

    /**
     * An invalid expression is logged with the regex engine's description of the error, then
     * replaced by the same pattern used as the config default.
     */
    private static Pattern compile(final String raw, final Logger logger) {
        try {
            return Pattern.compile(raw);
        } catch (final PatternSyntaxException ex) {
            logger.warning("teams.name-pattern is not a valid regular expression (" + ex.getDescription()
                    + ") - falling back to letters, digits and underscores.");
            return Pattern.compile("^[A-Za-z0-9_]+$");
        }
    }

    private static DateTimeFormatter dateFormatter(final String pattern, final Logger logger) {
        try {
            // ofPattern throws IllegalArgumentException for an invalid pattern. The system zone is
            // attached so instants, which carry no zone, can be formatted.
            return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
        } catch (final IllegalArgumentException ex) {
            logger.warning("formats.date-pattern '" + pattern + "' is not a valid date pattern - falling back to dd.MM.yyyy.");
            // The fallback uses the same pattern as the config default and the same zone, so
            // formatting behaves the same apart from the pattern text.
            return DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault());
        }
    }

    /**
     * Lower-cases each entry with Locale.ROOT, so the result does not depend on the server's
     * locale. Since the result is a set, entries differing only by case, such as Spawn and spawn,
     * become one.
     */
    private static Set<String> lowercased(final List<String> values) {
        final Set<String> result = new HashSet<>();
        for (final String value : values) {
            result.add(value.toLowerCase(Locale.ROOT));
        }
        return result;
    }
}
