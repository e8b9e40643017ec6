/*
 * Shows the viewer's team as a paged grid of member heads plus configured buttons, and turns
 * clicks into paging, sorting, search, invites, PvP toggling and hand-offs to other menus. Each
 * draw looks the team up again, filters and sorts the members, clamps the page, renders the layout
 * with one shared placeholder map, then lays the sort button, state items and member heads over
 * it. Drawing fills the drawn and stateActions maps, which onClick reads to decide what a slot
 * does, so a click is judged against the latest draw. Sort, page and query live in the menu and
 * are passed to every TeamMenu or MemberMenu opened from here, so the view survives prompts and
 * submenus.
 */
package net.beltaza.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The team menu: lists the viewer's team members page by page, with search, sorting
 * and the team's buttons.
 */
public final class TeamMenu extends Menu {

    private final TeamPlugin plugin;
    private final MenuConfig config;
    private final MenuLabels labels;

    /** The layout slots marked with the filler symbol, in the order members fill them. */
    private final List<Integer> memberSlots;

    /** Maps the slot every member is drawn at to the member it shows. */
    private final Map<Integer, UUID> drawn = new HashMap<>();

    /**
     * Set once from the configured title; true when it holds a token whose value can change while
     * the menu stays open, which makes reopenOrRefresh build a new menu instead of calling
     * refresh.
     */
    private final boolean titleIsDynamic;

    private SortMode sort;
    /**
     * Zero-based page index; draw clamps it into range, so a too large value from the constructor
     * is corrected on the first draw.
     */
    private int page;

    /** The lower-cased search query, or {@code null} when nothing is searched. */
    private String query;
    /**
     * Slots whose button was replaced by a state item, mapped to that item's action; onClick
     * checks it before the layout's own action, so a swapped search button acts as search_clear.
     * Rebuilt on each draw.
     */
    private final Map<Integer, String> stateActions = new HashMap<>();

    public TeamMenu(Player viewer, TeamPlugin plugin, SortMode sort, int page, String query) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.teamMenuConfig();
        this.labels = plugin.labels();
        this.memberSlots = config.layout().slotsOf(config.fillerSymbol());

        this.sort = sort;
        // Negative pages become 0 here; the upper bound waits for draw, when the member count is
        // known.
        this.page = Math.max(0, page);
        this.query = query;

        String configured = config.title();
        // Only these eight tokens count; a title using only others, such as %team%, is treated as
        // fixed.
        this.titleIsDynamic = configured.contains("%page%")
                || configured.contains("%max_page%")
                || configured.contains("%sort%")
                || configured.contains("%query%")
                || configured.contains("%members%")
                || configured.contains("%shown%")
                || configured.contains("%pvp_state%")
                || configured.contains("%balance%");
    }

    @Override
    protected String title() {
        Team team = team();
        // Without a team the configured title is shown with its tokens unreplaced.
        if (team == null) return config.title();
        // Uses the same placeholder map as draw, built from the filtered list, so %max_page% and
        // %shown% match the grid.
        return Text.apply(config.title(), placeholders(team, visible(team)));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    /** The viewer's own team, or {@code null} if they left it in the meantime. */
    private Team team() {
        return plugin.teams().of(viewer.getUniqueId());
    }

    /** The members currently shown: the whole sorted team, cut down by a search query. */
    private List<UUID> visible(Team team) {
        // The order comes from the team registry for the current sort mode; filtering keeps that
        // order.
        List<UUID> ordered = plugin.teams().view(team, sort);
        if (query == null) return ordered;

        List<UUID> matching = new ArrayList<>();
        for (UUID member : ordered) {
            // Substring match on the lower-cased name; the query was lower-cased when set, so "al"
            // matches "Alex" and "Val".
            if (plugin.info().name(member).toLowerCase(Locale.ROOT).contains(query)) {
                matching.add(member);
            }
        }
        return matching;
    }

    /** How many members one page holds. */
    private int perPage() {
        // At least 1, so a layout without filler slots cannot divide by zero in pageCount.
        return Math.max(1, memberSlots.size());
    }

    /** How many pages the given amount of members needs. */
    private int pageCount(int members) {
        // Rounds up and never goes below 1: with 7 slots, 15 members need ceil(15/7) = 3 pages and
        // 0 members still give 1, which keeps the clamp in draw from producing -1.
        return Math.max(1, (int) Math.ceil(members / (double) perPage()));
    }

    @Override
    protected void draw() {
        // Both maps start empty each draw, so a slot that lost its head or state item stops
        // reacting to clicks.
        drawn.clear();
        stateActions.clear();

        Team team = team();
        // The viewer may have left the team since the menu opened; the close is scheduled through
        // closeLater rather than done inside draw.
        if (team == null) {
            closeLater();
            return;
        }

        List<UUID> members = visible(team);
        int pageCount = pageCount(members.size());
        // Clamps the page into 0..pageCount-1: page 5 with 3 pages becomes 2, for example after
        // members left or a search narrowed the list.
        page = Math.min(Math.max(0, page), pageCount - 1);

        Map<String, String> base = placeholders(team, members);
        // The later steps call setItem on the same inventory, so the sort button, state items and
        // heads replace whatever the layout put in their slots.
        config.render(getInventory(), base, config.fillerSymbol());
        config.paging(getInventory(), page, pageCount);

        drawSortButton(base);
        drawStateItems(team, base, pageCount);
        drawMembers(team, base, members);
    }

    /** The placeholders shared by all menu items and the title. */
    private Map<String, String> placeholders(Team team, List<UUID> members) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("team", team.name());
        placeholders.put("leader", plugin.info().name(team.leader()));
        // %members% is the whole team's size, while %shown% counts only the members left after the
        // search filter.
        placeholders.put("members", String.valueOf(team.size()));
        placeholders.put("max_members", String.valueOf(plugin.settings().maxMembers));
        placeholders.put("page", String.valueOf(page + 1));
        placeholders.put("max_page", String.valueOf(pageCount(members.size())));
        placeholders.put("pvp_state", labels.pvpState(team.pvp()));
        placeholders.put("created", plugin.formatDate(team.created()));
        placeholders.put("sort", labels.sortName(sort));
        placeholders.put("query", query == null ? "" : query);
        placeholders.put("shown", String.valueOf(members.size()));
        placeholders.put("balance", plugin.formatMoney(team.balance()));
        TeamScore.Entry rank = plugin.score().snapshot().of(team);
        placeholders.put("score", String.valueOf(plugin.score().total(team)));
        // A team missing from the score snapshot shows "-" as its rank.
        placeholders.put("score_rank", rank == null ? "-" : String.valueOf(rank.rank()));
        placeholders.put("allies", String.valueOf(team.allyCount()));
        placeholders.put("max_allies", String.valueOf(plugin.settings().maxAllies));
        placeholders.put("ally_list", plugin.alliances().names(team));
        placeholders.put("ally_requests", String.valueOf(Alliances.openRequests(team)));
        placeholders.put("ally_pvp_state", labels.pvpState(team.allyPvp()));
        // Without a home all four location tokens show "-"; coordinates are rounded, so x = 12.6
        // shows 13.
        Team.Home home = team.home();
        placeholders.put("world", home == null ? "-" : home.world());
        placeholders.put("x", home == null ? "-" : String.valueOf(Math.round(home.x())));
        placeholders.put("y", home == null ? "-" : String.valueOf(Math.round(home.y())));
        placeholders.put("z", home == null ? "-" : String.valueOf(Math.round(home.z())));
        return placeholders;
    }

    /** The sort button lists every order it can cycle through, with the current one marked. */
    private void drawSortButton(Map<String, String> base) {
        ItemSpec spec = config.item("sort");
        if (spec == null) return;
        for (int slot : config.slotsOfAction("sort")) {
            // Built once per slot so each slot gets its own item whose lore can be extended.
            ItemStack item = spec.build(base);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Copies the existing lore, or starts empty, then appends one line per enabled
                // sort mode in settings order, using the active label only for the current mode.
                List<String> lore = meta.getLore() == null ? new ArrayList<>() : new ArrayList<>(meta.getLore());
                for (SortMode mode : plugin.settings().enabledSorts) {
                    String entry = mode == sort ? labels.sortActive : labels.sortInactive;
                    lore.add(Text.item(Text.apply(entry, Map.of("name", labels.sortName(mode)))));
                }
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            getInventory().setItem(slot, item);
        }
    }

    /** Swaps the base buttons for their state-dependent items. */
    private void drawStateItems(Team team, Map<String, String> base, int pageCount) {
        if (query != null) swap("search", "search_clear", base);
        if (pageCount > 1) {
            // With a single page no swap happens and both paging buttons keep their base form;
            // turnTo then ignores their clicks because the clamped page does not change.
            if (page == 0) swap("page_previous", "page_previous_none", base);
            if (page + 1 >= pageCount) swap("page_next", "page_next_none", base);
        }
        if (team.home() == null) swap("home", "home_unset", base);
        if (!team.pvp()) swap("pvp", "pvp_off", base);
    }

    /** Replaces every slot carrying {@code action} with the given config item. */
    private void swap(String action, String key, Map<String, String> base) {
        ItemSpec spec = config.item(key);
        if (spec == null) return;
        for (int slot : config.slotsOfAction(action)) {
            ItemStack item = spec.build(base);
            // An air item empties the slot, letting the config hide a button in that state.
            getInventory().setItem(slot, item.getType().isAir() ? null : item);
            // The replacement's action is recorded even when the slot was emptied.
            stateActions.put(slot, spec.action());
        }
    }

    /** Draws one head per member into the member slots of the layout. */
    private void drawMembers(Team team, Map<String, String> base, List<UUID> members) {
        ItemSpec member = config.item("member");
        boolean mayManage = team.may(viewer.getUniqueId(), TeamPerm.MANAGE_MEMBERS);

        // First entry of the page: page 2 with 7 slots starts at entry 14, so with 15 members only
        // the first slot gets a head and the other six are cleared.
        int first = page * perPage();
        for (int index = 0; index < memberSlots.size(); index++) {
            int slot = memberSlots.get(index);
            int entry = first + index;
            // Without a member item in the config, every member slot is emptied.
            if (member == null || entry >= members.size()) {
                getInventory().setItem(slot, null);
                continue;
            }

            UUID id = members.get(entry);
            // The number is the 1-based position in the filtered list, so numbering continues
            // across pages.
            getInventory().setItem(slot, head(member, team, id, entry + 1, mayManage, base));
            // Only slots given a head are recorded; clicks on empty member slots fall through to
            // the action lookup.
            drawn.put(slot, id);
        }
    }

    private ItemStack head(ItemSpec spec, Team team, UUID member, int number, boolean mayManage, Map<String, String> base) {
        boolean online = plugin.info().online(member);
        boolean leader = team.isLeader(member);

        Player liveMember = Bukkit.getPlayer(member);
        if (liveMember != null) {
            plugin.refreshFromMenu(liveMember, viewer);
        }

        // A member without stats shows zero for every counter and for playtime.
        Team.Member stats = team.member(member);
        Map<String, String> placeholders = new HashMap<>(base);
        placeholders.put("player", plugin.info().name(member));
        placeholders.put("number", String.valueOf(number));
        placeholders.put("role", labels.role(leader));
        placeholders.put("status", labels.statusText(online));
        placeholders.put("status_color", labels.statusColor(online));
        placeholders.put("money", plugin.formatMoney(plugin.info().money(member)));
        placeholders.put("kills", String.valueOf(stats == null ? 0 : stats.kills()));
        placeholders.put("deaths", String.valueOf(stats == null ? 0 : stats.deaths()));
        placeholders.put("score", String.valueOf(stats == null ? 0L : stats.score()));
        placeholders.put("team_kills", String.valueOf(stats == null ? 0 : stats.teamKills()));
        placeholders.put("team_deaths", String.valueOf(stats == null ? 0 : stats.teamDeaths()));
        placeholders.put("playtime", plugin.formatPlaytime(stats == null ? 0L : stats.playtimeMinutes()));
        placeholders.put("joined", plugin.formatDate(team.joinedAt(member)));
        placeholders.put("rights", String.valueOf(team.permissionCount(member)));
        placeholders.put("max_rights", String.valueOf(TeamPerm.values().length));
        // The manage hint appears only when the viewer holds MANAGE_MEMBERS and the head is not
        // their own, matching two of the checks in openMemberMenu.
        placeholders.put("hint", mayManage && !member.equals(viewer.getUniqueId())
                ? labels.hintManage : labels.hintNone);

        ItemStack item = spec.build(placeholders);
        // The skin is set only when enabled in settings and the built item carries skull meta;
        // other item types stay as built.
        if (plugin.settings().memberHeads && item.getItemMeta() instanceof SkullMeta skull) {
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(member));
            item.setItemMeta(skull);
        }
        return item;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;

        Team team = team();
        if (team == null) {
            viewer.closeInventory();
            plugin.fail(viewer, "no-team");
            return;
        }

        int slot = event.getSlot();

        // Member heads win over any action configured at the same slot.
        UUID member = drawn.get(slot);
        if (member != null) {
            openMemberMenu(team, member);
            return;
        }

        String action = stateActions.get(slot);
        // A state item's action overrides the layout action; with neither, the click does nothing.
        if (action == null) action = config.actionAt(slot);
        if (action == null) return;

        switch (action) {
            case "search" -> startSearch();
            case "search_clear" -> {
                // Clearing the search or changing the sort returns to the first page, because the
                // old index may not exist in the new list.
                query = null;
                page = 0;
                plugin.msg(viewer, "search-cleared");
                plugin.playSound(viewer, "click");
                reopenOrRefresh();
            }
            case "sort" -> {
                sort = plugin.settings().nextSort(sort);
                page = 0;
                plugin.playSound(viewer, "click");
                reopenOrRefresh();
            }
            // turnTo clamps the target and ignores moves past either end.
            case "page_previous" -> turnTo(page - 1);
            case "page_next" -> turnTo(page + 1);
            case "refresh" -> {
                plugin.playSound(viewer, "click");
                reopenOrRefresh();
            }
            case "invite" -> startInvite(team);
            case "bank" -> {
                plugin.playSound(viewer, "click");
                viewer.closeInventory();
                Scheduler.atEntity(plugin, viewer, () -> plugin.openBankMenu(viewer));
            }
            case "home" -> {
                viewer.closeInventory();
                plugin.requestHome(viewer);
            }
            case "home_unset" -> plugin.fail(viewer, "home-not-set");
            // Both button forms toggle, so one handler serves whichever state is shown.
            case "pvp", "pvp_off" -> togglePvp(team);
            case "allies" -> {
                plugin.playSound(viewer, "click");
                Scheduler.atEntity(plugin, viewer, () -> plugin.openAllyMenu(viewer));
            }
            case "top" -> {
                plugin.playSound(viewer, "click");
                Scheduler.atEntity(plugin, viewer, () -> plugin.openTopMenu(viewer));
            }
            default -> { }
        }
    }

    private void openMemberMenu(Team team, UUID member) {
        // Without the right, or on their own head, the click is silently ignored; only the leader
        // case gives a message.
        if (!team.may(viewer.getUniqueId(), TeamPerm.MANAGE_MEMBERS)) return;
        if (member.equals(viewer.getUniqueId())) return;
        if (team.isLeader(member)) {
            plugin.fail(viewer, "cannot-edit-leader");
            return;
        }
        plugin.playSound(viewer, "click");
        // MemberMenu receives sort, page and query so it can rebuild this view.
        Scheduler.atEntity(plugin, viewer, () ->
                new MemberMenu(viewer, plugin, member, sort, page, query).open());
    }

    private void togglePvp(Team team) {
        // Either the team's PVP right or the admin permission from settings lets the toggle
        // through.
        if (!team.may(viewer.getUniqueId(), TeamPerm.PVP)
                && !TeamSettings.allowed(viewer, plugin.settings().permAdmin)) {
            plugin.fail(viewer, "no-team-permission");
            return;
        }
        // The new state is the inverse of the stored flag; the redraw then swaps in the matching
        // pvp button.
        boolean enabled = !team.pvp();
        plugin.teams().setPvp(team, enabled);
        plugin.msg(viewer, enabled ? "pvp-enabled" : "pvp-disabled");
        plugin.playSound(viewer, "click");
        reopenOrRefresh();
    }

    /** Closes the menu and asks for a search term in chat; no answer keeps the current query. */
    private void startSearch() {
        if (!plugin.settings().searchEnabled) return;
        plugin.playSound(viewer, "click");
        // Captured before closing so the callback still has the old query when the answer is
        // empty.
        String current = query;
        viewer.closeInventory();
        plugin.prompt().ask(viewer, "search-prompt", input -> {
            String next = current;
            if (input != null) {
                // The stored query is lower-cased for the match in visible, while the message
                // shows the input as typed.
                next = input.toLowerCase(Locale.ROOT);
                plugin.msg(viewer, "search-applied", Map.of("query", input));
            }
            // The new menu always starts at page 0 with the current sort.
            new TeamMenu(viewer, plugin, sort, 0, next).open();
        });
    }

    /** Closes the menu and asks in chat for the player to invite. */
    private void startInvite(Team team) {
        if (!team.may(viewer.getUniqueId(), TeamPerm.MANAGE_MEMBERS)) {
            plugin.fail(viewer, "no-team-permission");
            return;
        }
        plugin.playSound(viewer, "click");

        // Copied into locals so the reopened menu restores the same sort, page and query.
        SortMode keptSort = sort;
        int keptPage = page;
        String keptQuery = query;

        viewer.closeInventory();
        plugin.prompt().ask(viewer, "invite-prompt", input -> {
            if (input != null) {
                // Team and right are checked again when the answer arrives, since either may have
                // changed while the prompt was open.
                Team current = plugin.teams().of(viewer.getUniqueId());
                if (current != null && current.may(viewer.getUniqueId(), TeamPerm.MANAGE_MEMBERS)) {
                    plugin.actions().invite(viewer, current, input);
                }
            }
            // Reopens whether or not an invite was sent; draw re-clamps the kept page.
            new TeamMenu(viewer, plugin, keptSort, keptPage, keptQuery).open();
        });
    }

    private void turnTo(int target) {
        Team team = team();
        if (team == null) return;

        // Clamps the target using the current filtered count: asking for page 3 when pages run
        // 0..2 gives 2.
        int clamped = Math.max(0, Math.min(target, pageCount(visible(team).size()) - 1));
        // On an unchanged page there is no sound or redraw, so clicking past the first or last
        // page does nothing.
        if (clamped == page) return;
        page = clamped;
        plugin.playSound(viewer, "click");
        reopenOrRefresh();
    }

    /**
     * Opens a fresh menu when the title holds placeholders that may change,
     * otherwise redraws the current inventory.
     */
    private void reopenOrRefresh() {
        // A new menu computes its title from the current state; refresh is used only when the
        // title cannot change.
        if (titleIsDynamic) {
            new TeamMenu(viewer, plugin, sort, page, query).open();
        } else {
            refresh();
        }
    }

    /** Closes the menu through the viewer's scheduler. */
    private void closeLater() {
        Scheduler.atEntity(plugin, viewer, () -> viewer.closeInventory());
    }
}
