/*
 * Shows one teammate's details to a viewer who may manage members, and turns clicks into a kick, a
 * promotion, a single permission flip or a return to the team list. Each draw and each click first
 * re-runs validTeam, so the menu closes or refuses once the viewer loses MANAGE_MEMBERS or the
 * target leaves or becomes leader. placeholders builds the one map that both the configured layout
 * and the head item read, and it also refreshes an online target's live statistics. The parent
 * sort, page and query are kept only so backToList can reopen the list where the viewer left it.
 */
package net.beltaza.team;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.beltaza.team.lib.gui.ItemSpec;
import net.beltaza.team.lib.gui.Menu;
import net.beltaza.team.lib.gui.MenuConfig;
import net.beltaza.team.lib.platform.Scheduler;
import net.beltaza.team.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Member detail and per-member permission toggles. Each permission button is its own configured item
 * (perm_&lt;id&gt;).
 */
public final class MemberMenu extends Menu {

    private final TeamPlugin plugin;
    private final MenuConfig config;
    private final MenuLabels labels;
    /**
     * The member being shown; every lookup, message and permission toggle here acts on this id,
     * not on the viewer.
     */
    private final UUID target;
    /**
     * Parent list state, passed back unchanged to the TeamMenu that backToList opens.
     */
    private final SortMode parentSort;
    private final int parentPage;
    private final String parentQuery;

    public MemberMenu(Player viewer, TeamPlugin plugin, UUID target,
                      SortMode parentSort, int parentPage, String parentQuery) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.memberMenuConfig();
        this.labels = plugin.labels();
        this.target = target;
        this.parentSort = parentSort;
        this.parentPage = parentPage;
        this.parentQuery = parentQuery;
    }

    @Override
    protected String title() {
        Team team = plugin.teams().of(viewer.getUniqueId());
        return Text.apply(config.title(), placeholders(team));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    /**
     * Returns the viewer's team only while all four checks hold: the viewer has a team, may manage
     * members, the target is still in it and is not its leader; otherwise null, which callers
     * treat as a reason to close.
     */
    private Team validTeam() {
        Team team = plugin.teams().of(viewer.getUniqueId());
        if (team == null || !team.may(viewer.getUniqueId(), TeamPerm.MANAGE_MEMBERS)
                || !team.contains(target) || team.isLeader(target)) return null;
        return team;
    }

    /** The shared variable map used both to render the menu and to build the header head. */
    private Map<String, String> placeholders(Team team) {
        // Online status is read once and used for both the status text and its colour, so the two
        // cannot disagree.
        boolean online = plugin.info().online(target);
        Player targetPlayer = Bukkit.getPlayer(target);
        // Copies an online target's live counters into the team record before kills, deaths and
        // playtime are read below; offline targets show the last stored values.
        if (targetPlayer != null) plugin.refreshFromMenu(targetPlayer, viewer);

        // With no team, member is null, so numeric entries fall back to zero and text entries to a
        // dash.
        Team.Member member = team == null ? null : team.member(target);
        Map<String, String> ph = new HashMap<>();
        ph.put("player", plugin.info().name(target));
        ph.put("team", team == null ? "-" : team.name());
        ph.put("role", labels.role(team != null && team.isLeader(target)));
        ph.put("status", labels.statusText(online));
        ph.put("status_color", labels.statusColor(online));
        ph.put("money", plugin.formatMoney(plugin.info().money(target)));
        ph.put("kills", String.valueOf(member == null ? 0 : member.kills()));
        ph.put("deaths", String.valueOf(member == null ? 0 : member.deaths()));
        ph.put("playtime", plugin.formatPlaytime(member == null ? 0L : member.playtimeMinutes()));
        ph.put("joined", team == null ? "-" : plugin.formatDate(team.joinedAt(target)));
        ph.put("rights", String.valueOf(team == null ? 0 : team.permissionCount(target)));
        // max_rights is the number of TeamPerm constants, so rights over max_rights shows how many
        // of all permissions the target holds.
        ph.put("max_rights", String.valueOf(TeamPerm.values().length));
        // One entry per permission, keyed by its id, holds the allowed or denied label that the
        // perm_<id> items can show.
        for (TeamPerm perm : TeamPerm.values()) {
            ph.put(perm.id(), labels.permissionState(team != null && team.may(target, perm)));
        }
        return ph;
    }

    @Override
    protected void draw() {
        Team team = validTeam();
        // An invalid state schedules a close on the viewer's entity and leaves the inventory
        // unrendered.
        if (team == null) { closeLater(); return; }

        Map<String, String> ph = placeholders(team);
        config.render(getInventory(), ph);
        // Drawn after render, so the head items overwrite whatever the layout put in those slots.
        drawHead(ph);
    }

    /**
     * Builds a fresh stack per slot from the item configured under the none action; when the stack
     * is a skull its owner is set to the target, and any other item is placed as built.
     */
    private void drawHead(Map<String, String> placeholders) {
        ItemSpec head = config.item("none");
        if (head == null) return;
        for (int slot : config.slotsOfAction("none")) {
            ItemStack item = head.build(placeholders);
            if (item.getItemMeta() instanceof SkullMeta skull) {
                skull.setOwningPlayer(Bukkit.getOfflinePlayer(target));
                item.setItemMeta(skull);
            }
            getInventory().setItem(slot, item);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks outside the menu's own inventory are ignored before any team check.
        if (!clickedTopInventory(event)) return;

        // Validity is checked again on every click because team state can change while the menu
        // stays open.
        Team team = validTeam();
        if (team == null) {
            viewer.closeInventory();
            plugin.fail(viewer, "not-in-your-team");
            return;
        }

        String action = config.actionAt(event.getSlot());
        if (action == null) return;

        switch (action) {
            case "kick" -> { plugin.actions().kick(viewer, team, target); backToList(); }
            case "promote" -> {
                // Kicking needs only MANAGE_MEMBERS, which validTeam already checked, but
                // promoting also needs the viewer to be leader.
                if (!team.isLeader(viewer.getUniqueId())) { plugin.fail(viewer, "not-leader"); return; }
                plugin.actions().promote(viewer, team, target); backToList();
            }
            case "back" -> { plugin.playSound(viewer, "click"); backToList(); }
            default -> {
                // Any other action is tried as a permission; names that do not resolve are
                // ignored.
                TeamPerm perm = permissionOf(action);
                if (perm != null) toggle(team, perm);
            }
        }
    }

    /**
     * Strips the five-character prefix, so perm_abc passes abc to TeamPerm.parse; actions without
     * the prefix yield null.
     */
    private static TeamPerm permissionOf(String action) {
        return action.startsWith("perm_") ? TeamPerm.parse(action.substring("perm_".length())) : null;
    }

    /**
     * The store's return value says whether the permission is now granted; the viewer gets a
     * message and sound, the target a message only if online, and refresh redraws so the state
     * label updates.
     */
    private void toggle(Team team, TeamPerm perm) {
        boolean granted = plugin.teams().togglePermission(team, target, perm);
        plugin.msg(viewer, granted ? "permission-granted" : "permission-revoked",
                Map.of("player", plugin.info().name(target), "permission", labelFor(perm)));
        plugin.playSound(viewer, granted ? "success" : "click");
        Player targetPlayer = Bukkit.getPlayer(target);
        if (targetPlayer != null) {
            plugin.msg(targetPlayer, granted ? "permission-granted-target" : "permission-revoked-target",
                    Map.of("permission", labelFor(perm), "team", team.name()));
        }
        refresh();
    }

    /** Plain name of a permission, read from its own item so the message uses the configured label. */
    private String labelFor(TeamPerm perm) {
        ItemSpec spec = config.item("perm_" + perm.id());
        if (spec == null) return perm.id();
        ItemStack sample = spec.build(Map.of());
        return sample.getItemMeta() == null || sample.getItemMeta().getDisplayName().isEmpty()
                ? perm.id()
                : Text.strip(sample.getItemMeta().getDisplayName());
    }

    /**
     * Reopens the list with the saved sort, page and query through the scheduler on the viewer's
     * entity.
     */
    private void backToList() {
        Scheduler.atEntity(plugin, viewer,
                () -> new TeamMenu(viewer, plugin, parentSort, parentPage, parentQuery).open());
    }

    private void closeLater() {
        Scheduler.atEntity(plugin, viewer, () -> viewer.closeInventory());
    }
}
