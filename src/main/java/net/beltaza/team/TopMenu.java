package net.beltaza.team;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.team.lib.gui.ItemSpec;
import net.beltaza.team.lib.gui.Menu;
import net.beltaza.team.lib.gui.MenuConfig;
import net.beltaza.team.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The team ranking GUI as a read-only list. Slots, symbols and the per-place items come from the menu
 * config.
 */
public final class TopMenu extends Menu {

    private final TeamPlugin plugin;
    private final MenuConfig config;
    private final List<Integer> placeSlots;

    public TopMenu(Player player, TeamPlugin plugin) {
        super(player);
        this.plugin = plugin;
        this.config = plugin.topMenuConfig();
        // The filler symbol's slots hold the ranking places, in order.
        this.placeSlots = config.layout().slotsOf(config.fillerSymbol());
    }

    @Override
    protected String title() {
        return config.title();
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        TeamScore.Ranking ranking = plugin.score().ranking();
        Team own = plugin.teams().of(viewer.getUniqueId());
        // Placeholders describing the viewer's own team.
        Map<String, String> vars = new HashMap<>();
        vars.put("teams", String.valueOf(ranking.entries().size()));
        TeamScore.Entry ownEntry = ranking.of(own);
        vars.put("team", own == null ? "-" : own.name());
        vars.put("rank", ownEntry == null ? "-" : String.valueOf(ownEntry.rank()));
        vars.put("score", ownEntry == null ? "0" : String.valueOf(ownEntry.score()));
        vars.put("members", own == null ? "0" : String.valueOf(own.size()));
        config.render(getInventory(), vars, config.fillerSymbol());
        // Without a team the "own" slots show the "own_none" item instead.
        if (own == null) {
            // Runs after render so the "own" slots are overwritten with the no-team item.
            swap("own", "own_none", vars);
        }
        // Places: a ranked team gets its place item, a free place the empty item.
        for (int i = 0; i < placeSlots.size(); i++) {
            int slot = placeSlots.get(i);
            // Ranks start at 1. A missing entry means fewer teams than place slots.
            TeamScore.Entry entry = ranking.at(i + 1);
            getInventory().setItem(slot, entry == null ? empty(i + 1, vars) : place(entry, own));
        }
    }

    /** The place item of a team row - the first three ranks may have their own item, else the general "team". */
    private ItemStack place(TeamScore.Entry entry, Team own) {
        // Ranks 1 to 3 look up "team_1" to "team_3" first and fall back to "team" when that item
        // is not configured.
        ItemSpec spec = entry.rank() <= 3 ? config.item("team_" + entry.rank()) : null;
        if (spec == null) spec = config.item("team");
        if (spec == null) return null;
        Map<String, String> vars = new HashMap<>();
        vars.put("rank", String.valueOf(entry.rank()));
        vars.put("team", entry.name());
        vars.put("leader", entry.leader());
        vars.put("score", String.valueOf(entry.score()));
        vars.put("members", String.valueOf(entry.members()));
        vars.put("allies", String.valueOf(entry.team().allyCount()));
        vars.put("you", entry.team() == own ? plugin.labels().topYou : "");
        ItemStack item = spec.build(vars);
        // An air item clears the slot instead of placing air.
        return item.getType().isAir() ? null : item;
    }

    /** The placeholder item of a free place. */
    private ItemStack empty(int rank, Map<String, String> vars) {
        ItemSpec spec = config.item("empty");
        if (spec == null) return null;
        // The vars are copied so the shared map keeps its own "rank".
        Map<String, String> local = new HashMap<>(vars);
        local.put("rank", String.valueOf(rank));
        ItemStack item = spec.build(local);
        return item.getType().isAir() ? null : item;
    }

    /** Renders the item {@code itemId} into every slot bound to the action {@code key}. */
    private void swap(String key, String itemId, Map<String, String> vars) {
        ItemSpec spec = config.item(itemId);
        if (spec == null) return;
        for (int slot : config.slotsOfAction(key)) {
            // The item is built for each slot, so no two slots share one ItemStack.
            ItemStack item = spec.build(vars);
            getInventory().setItem(slot, item.getType().isAir() ? null : item);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;
        String action = config.actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "back" -> {
                plugin.playSound(viewer, "click");
                // Without a team there is no team menu to go back to, so the menu just closes.
                if (plugin.teams().of(viewer.getUniqueId()) == null) viewer.closeInventory();
                else Scheduler.atEntity(plugin, viewer, () -> plugin.openTeamMenu(viewer));
            }
            case "refresh" -> {
                plugin.playSound(viewer, "click");
                refresh();
            }
            default -> {}
        }
    }
}
