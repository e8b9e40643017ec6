/*
 * Reads every menu label and colour token once from a configuration section into final fields,
 * with a built-in default for each missing key, and offers small helpers that pick one of a pair
 * of labels from a boolean. Sort-mode names are read per mode from keys built from the mode's id.
 * Values keep their colour codes and %name% tokens exactly as configured.
 */
package net.beltaza.team;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Display labels and colour tokens read from the menu configuration, with defaults for missing keys.
 */
public final class MenuLabels {

    public final String roleLeader;
    public final String roleMember;
    public final String onlineColor;
    public final String offlineColor;
    public final String onlineText;
    public final String offlineText;
    public final String hintManage;
    public final String hintNone;
    public final String pvpOn;
    public final String pvpOff;
    public final String homeSet;
    public final String homeUnset;
    public final String sortActive;
    public final String sortInactive;
    public final String permAllowed;
    public final String permDenied;
    public final String noAllies;
    public final String topYou;

    public final String allyHintManage;
    public final String allyHintNone;
    public final String requestHintManage;
    public final String requestHintNone;

    /**
     * Keyed by SortMode and filled with one entry per mode in the constructor.
     */
    private final Map<SortMode, String> sortNames = new EnumMap<>(SortMode.class);

    /**
     * Every key sits under labels.; for instance a missing labels.online-color gives &a.
     * Empty-string defaults, such as for hint-none, yield an empty label.
     */
    public MenuLabels(ConfigurationSection c) {
        roleLeader = c.getString("labels.role-leader", "Leader");
        roleMember = c.getString("labels.role-member", "Member");
        onlineColor = c.getString("labels.online-color", "&a");
        offlineColor = c.getString("labels.offline-color", "&c");
        onlineText = c.getString("labels.online", "Online");
        offlineText = c.getString("labels.offline", "Offline");
        hintManage = c.getString("labels.hint-manage", "&fClick to edit");
        hintNone = c.getString("labels.hint-none", "");
        pvpOn = c.getString("labels.pvp-on", "&aON");
        pvpOff = c.getString("labels.pvp-off", "&cOFF");
        homeSet = c.getString("labels.home-set", "&aSet");
        homeUnset = c.getString("labels.home-unset", "&cNot set");
        permAllowed = c.getString("labels.permission-allowed", "&aAllowed");
        permDenied = c.getString("labels.permission-denied", "&cDenied");
        noAllies = c.getString("labels.no-allies", "&7none");
        topYou = c.getString("labels.top-you", "&#71F521(your team)");
        allyHintManage = c.getString("labels.ally-hint-manage", "&#FF2121Shift + right-click to end the alliance");
        allyHintNone = c.getString("labels.ally-hint-none", "");
        requestHintManage = c.getString("labels.request-hint-manage", "&#71F521Left-click: accept &7| &#FF2121Right-click: deny");
        requestHintNone = c.getString("labels.request-hint-none", "&7Only a team admin can answer");
        // Both sort labels keep the literal %name% token in their defaults for whoever formats
        // them.
        sortActive = c.getString("labels.sort-active", "&b> %name%");
        sortInactive = c.getString("labels.sort-inactive", "&7> &f%name%");

        // The key uses the lower-case id, so MONEY reads labels.sort-name-money and falls back to
        // the text money.
        for (SortMode mode : SortMode.values()) {
            sortNames.put(mode, c.getString("labels.sort-name-" + mode.id(), mode.id()));
        }
    }

    /**
     * Each helper returns the first label when the flag is true, so role(true) gives roleLeader.
     */
    public String role(boolean leader) { return leader ? roleLeader : roleMember; }
    public String statusText(boolean online) { return online ? onlineText : offlineText; }
    public String statusColor(boolean online) { return online ? onlineColor : offlineColor; }
    public String pvpState(boolean on) { return on ? pvpOn : pvpOff; }
    public String homeState(boolean set) { return set ? homeSet : homeUnset; }
    public String permissionState(boolean allowed) { return allowed ? permAllowed : permDenied; }

    /**
     * getOrDefault returns the mode's id when the map holds no entry for it.
     */
    public String sortName(SortMode mode) { return sortNames.getOrDefault(mode, mode.id()); }
}
