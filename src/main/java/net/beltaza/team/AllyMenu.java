/*
 * Inventory menu listing the viewer's team's allies followed by its live incoming requests, paged
 * across the slots the layout marks with the filler symbol. draw rebuilds the whole page from
 * current team state and records which slot holds which ally, which offer and which swapped state
 * item; onClick consults those maps first and only then the layout's configured actions. Alliance
 * changes are delegated to plugin.alliances(), which runs its own permission checks, after which
 * the menu refreshes. The page index is clamped on each draw and page turn, so a shrinking list
 * never leaves the viewer past the last page.
 */
package net.beltaza.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.team.lib.gui.ItemSpec;
import net.beltaza.team.lib.gui.Menu;
import net.beltaza.team.lib.gui.MenuConfig;
import net.beltaza.team.lib.platform.Scheduler;
import net.beltaza.team.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Allianzen-Menü: eigene Verbündete mit Bewertung, eingehende Anfragen. Wer Teams
 * verwalten darf, kann Anfragen annehmen/ablehnen und Allianzen lösen; alle sehen die
 * Allianz-PvP-Einstellung. Die Liste blättert, wenn sie mehr Einträge als Slots hat.
 */
public final class AllyMenu extends Menu {

    private final TeamPlugin plugin;
    private final MenuConfig config;
    private final MenuLabels labels;

    /**
     * The layout slots carrying the filler symbol; their count is the number of entries per page.
     */
    private final List<Integer> entrySlots;

    /**
     * Zero-based; only the lower bound is fixed in the constructor, the upper bound is clamped in
     * draw once the entry count is known.
     */
    private int page;

    /** Slot → Verbündetes Team (Shift-Rechtsklick löst die Allianz). */
    private final Map<Integer, Team> drawnAllies = new HashMap<>();
    /** Slot → anfragendes Team (Rechtsklick lehnt ab, sonst wird angenommen). */
    private final Map<Integer, Team> drawnOffers = new HashMap<>();
    /** Slot → aktuelle Aktion der umgehängten Umschalter-Slots. */
    private final Map<Integer, String> stateActions = new HashMap<>();

    public AllyMenu(Player viewer, TeamPlugin plugin, int page) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.allyMenuConfig();
        this.labels = plugin.labels();
        this.entrySlots = config.layout().slotsOf(config.fillerSymbol());
        this.page = Math.max(0, page);
    }

    @Override
    protected String title() {
        Team team = team();
        // Without a team the raw configured title is used, with no placeholder replacement.
        return team == null ? config.title() : Text.apply(config.title(), Map.of("team", team.name()));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    private Team team() {
        // Looked up fresh on each call, so leaving the team while the menu is open is noticed on
        // the next draw or click.
        return plugin.teams().of(viewer.getUniqueId());
    }

    /** Eintrag der Liste: das andere Team plus Offen-Flag (Anfrage vs. bereits verbündet). */
    private List<Object[]> entries(Team team) {
        // Each entry is {team, isOffer}: allies sorted by name first, then requests ordered by
        // expiry, with any request whose expiry is not after now left out.
        List<Object[]> entries = new ArrayList<>();
        for (Team ally : Alliances.sortedByName(team.allies().keySet())) {
            entries.add(new Object[]{ally, false});
        }
        long now = System.currentTimeMillis();
        List<Map.Entry<Team, Long>> offers = new ArrayList<>(team.allyRequests().entrySet());
        // die dringendste (am nächsten ablaufende) Anfrage zuerst
        offers.sort(Map.Entry.comparingByValue());
        for (Map.Entry<Team, Long> offer : offers) {
            if (offer.getValue() > now) {
                entries.add(new Object[]{offer.getKey(), true});
            }
        }
        return entries;
    }

    private int perPage() {
        // At least 1, so the page arithmetic never divides by zero when the layout has no filler
        // slots.
        return Math.max(1, entrySlots.size());
    }

    @Override
    protected void draw() {
        // Cleared first so slots from the previous page or state cannot still trigger actions.
        drawnAllies.clear();
        drawnOffers.clear();
        stateActions.clear();

        Team team = team();
        if (team == null || !plugin.settings().alliesEnabled) {
            // Team verlassen oder Allianzen abgeschaltet, während das Menü offen war.
            Scheduler.atEntity(plugin, viewer, () -> viewer.closeInventory());
            return;
        }

        List<Object[]> entries = entries(team);
        // At least one page even when empty; e.g. 7 entries over 5 slots give ceil(1.4) = 2 pages,
        // so a stored page 5 is clamped to index 1.
        int maxPage = Math.max(1, (int) Math.ceil(entries.size() / (double) perPage()));
        page = Math.min(Math.max(0, page), maxPage - 1);

        Map<String, String> vars = new HashMap<>();
        vars.put("team", team.name());
        vars.put("allies", String.valueOf(team.allyCount()));
        vars.put("max_allies", String.valueOf(plugin.settings().maxAllies));
        vars.put("requests", String.valueOf(Alliances.openRequests(team)));
        vars.put("ally_pvp_state", labels.pvpState(team.allyPvp()));
        vars.put("page", String.valueOf(page + 1));
        vars.put("max_page", String.valueOf(maxPage));

        // The base layout is rendered first; the swaps below then overwrite single action slots
        // with their alternate-state items.
        config.render(getInventory(), vars, config.fillerSymbol());

        // Swapped slots record their item's action in stateActions, so clicks there use that
        // action instead of the layout's.
        if (page == 0) swap("page_previous", "page_previous_none", vars);
        if (page + 1 >= maxPage) swap("page_next", "page_next_none", vars);
        if (!team.allyPvp()) swap("ally_pvp", "ally_pvp_off", vars);

        // Only selects the hint text; the actual permission is checked again in Alliances when a
        // click acts.
        boolean manager = team.may(viewer.getUniqueId(), TeamPerm.TEAM_ADMIN);
        TeamScore.Ranking ranking = plugin.score().ranking();
        ItemSpec filler = config.item("filler");

        // First entry index of this page, e.g. page index 1 with 5 slots starts at entry 5.
        int start = page * perPage();
        long now = System.currentTimeMillis();
        for (int i = 0; i < entrySlots.size(); i++) {
            int slot = entrySlots.get(i);
            int index = start + i;
            if (index >= entries.size()) {
                // Slots beyond the list get the filler item; a missing filler or an air item
                // leaves the slot empty.
                ItemStack fill = filler == null ? null : filler.build(vars);
                getInventory().setItem(slot, fill == null || fill.getType().isAir() ? null : fill);
                continue;
            }
            Team other = (Team) entries.get(index)[0];
            boolean offer = (boolean) entries.get(index)[1];
            ItemSpec spec = config.item(offer ? "request" : "ally");
            // Without a configured item the slot stays empty and, being unrecorded, has no click
            // effect.
            if (spec == null) {
                getInventory().setItem(slot, null);
                continue;
            }
            TeamScore.Entry rank = ranking.of(other);
            Map<String, String> entryVars = new HashMap<>(vars);
            entryVars.put("ally", other.name());
            entryVars.put("leader", plugin.info().name(other.leader()));
            entryVars.put("members", String.valueOf(other.size()));
            entryVars.put("score", String.valueOf(rank == null ? 0L : rank.score()));
            entryVars.put("rank", rank == null ? "-" : String.valueOf(rank.rank()));
            if (offer) {
                Long expiry = team.allyRequests().get(other);
                // Rounded up to whole seconds and never negative; a request that vanished since
                // entries() was built shows 0.
                long seconds = expiry == null ? 0L : Math.max(0L, (expiry - now + 999) / 1000);
                entryVars.put("seconds", String.valueOf(seconds));
                entryVars.put("hint", manager ? labels.requestHintManage : labels.requestHintNone);
                drawnOffers.put(slot, other);
            } else {
                Long since = team.allies().get(other);
                entryVars.put("since", since == null ? "-" : plugin.formatDate(since));
                entryVars.put("ally_pvp_state", labels.pvpState(other.allyPvp()));
                entryVars.put("hint", manager ? labels.allyHintManage : labels.allyHintNone);
                drawnAllies.put(slot, other);
            }
            ItemStack stack = spec.build(entryVars);
            getInventory().setItem(slot, stack.getType().isAir() ? null : stack);
        }
    }

    /** Ersetzt die Slots einer Aktion durch das Item eines anderen Zustands. */
    private void swap(String binding, String state, Map<String, String> vars) {
        // If the alternate-state item is not configured, the layout's item and action stay in
        // place.
        ItemSpec spec = config.item(state);
        if (spec == null) return;
        for (int slot : config.slotsOfAction(binding)) {
            ItemStack stack = spec.build(vars);
            getInventory().setItem(slot, stack.getType().isAir() ? null : stack);
            stateActions.put(slot, spec.action());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;
        Team team = team();
        if (team == null) {
            viewer.closeInventory();
            plugin.fail(viewer, "no-team");
            return;
        }
        int slot = event.getSlot();

        // Offers are checked first: a right click denies, any other click accepts, and the menu
        // refreshes whatever the outcome.
        Team offer = drawnOffers.get(slot);
        if (offer != null) {
            if (event.getClick().isRightClick()) {
                plugin.alliances().deny(viewer, team, offer);
            } else {
                plugin.alliances().accept(viewer, team, offer);
            }
            refresh();
            return;
        }
        Team ally = drawnAllies.get(slot);
        if (ally != null) {
            // Only a shift-right click ends the alliance; other clicks on an ally slot do nothing.
            if (event.getClick() == ClickType.SHIFT_RIGHT) {
                plugin.alliances().remove(viewer, team, ally);
                refresh();
            }
            return;
        }

        // A swapped state action takes precedence over the layout's action at that slot.
        String action = stateActions.get(slot);
        if (action == null) action = config.actionAt(slot);
        if (action == null) return;

        switch (action) {
            case "back" -> {
                plugin.playSound(viewer, "click");
                Scheduler.atEntity(plugin, viewer, () -> plugin.openTeamMenu(viewer));
            }
            case "page_previous" -> turnTo(team, page - 1);
            case "page_next" -> turnTo(team, page + 1);
            case "refresh" -> {
                plugin.playSound(viewer, "click");
                refresh();
            }
            case "top" -> {
                plugin.playSound(viewer, "click");
                Scheduler.atEntity(plugin, viewer, () -> plugin.openTopMenu(viewer));
            }
            // Both PvP state items toggle, since the swapped item carries the "ally_pvp_off"
            // action.
            case "ally_pvp", "ally_pvp_off" -> {
                plugin.alliances().togglePvp(viewer, team);
                refresh();
            }
            default -> {
            }
        }
    }

    /**
     * The page count is recomputed from current entries; when the clamped target equals the
     * current page, e.g. "next" on the last page, neither sound nor refresh happens.
     */
    private void turnTo(Team team, int target) {
        int pages = Math.max(1, (int) Math.ceil(entries(team).size() / (double) perPage()));
        int clamped = Math.max(0, Math.min(target, pages - 1));
        if (clamped == page) return;
        page = clamped;
        plugin.playSound(viewer, "click");
        refresh();
    }
}
