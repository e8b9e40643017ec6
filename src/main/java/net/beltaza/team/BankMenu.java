/*
 * Shows the team bank as an inventory menu whose slots map to action ids from the config, and
 * turns clicks into chat prompts for an amount. After each prompt the callback checks that the
 * viewer is still in the same team. It then hands the text to the static deposit or withdraw and
 * always reopens a fresh menu. Both money paths first run ready and amount, then move money
 * between the player's economy account and the team balance, and finally message the player and
 * broadcast to the team.
 */
package net.beltaza.team;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.team.lib.economy.EconomyHook;
import net.beltaza.team.lib.gui.Menu;
import net.beltaza.team.lib.gui.MenuConfig;
import net.beltaza.team.lib.platform.Scheduler;
import net.beltaza.team.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** The team bank as a menu with buttons for deposit, withdraw and back. Amounts come in through chat prompts afterwards. */
public final class BankMenu extends Menu {

    private final TeamPlugin plugin;
    /**
     * Read once per menu instance, so each newly built BankMenu uses the config current at
     * construction.
     */
    private final MenuConfig config;

    public BankMenu(Player viewer, TeamPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.bankMenuConfig();
    }

    @Override protected String title() {
        Team team = team();
        // Without a team there are no placeholder values, so the raw config title is shown.
        return team == null ? config.title() : Text.apply(config.title(), placeholders(team));
    }

    @Override protected int rows() {
        return config.rows();
    }

    private Team team() {
        return plugin.teams().of(viewer.getUniqueId());
    }

    private Map<String, String> placeholders(Team team) {
        Map<String, String> map = new HashMap<>();
        map.put("team", team.name());
        map.put("balance", plugin.formatMoney(team.balance()));
        // Rounds to the nearest whole number, for example 12.5 becomes 13 and 12.4 becomes 12.
        map.put("balance_raw", String.valueOf(Math.round(team.balance())));
        // Shows 0 instead of asking the economy for a balance when none is available.
        map.put("own_balance", plugin.formatMoney(plugin.economy().available() ? plugin.economy().balance(viewer) : 0));
        map.put("members", String.valueOf(team.size()));
        double cap = plugin.settings().bankMaxBalance;
        // A cap of zero or less means no limit and is shown as "-".
        map.put("max_balance", cap <= 0 ? "-" : plugin.formatMoney(cap));
        return map;
    }

    @Override protected void draw() {
        Team team = team();
        if (team == null) {
            // Kein Team mehr: Menü schließen.
            Scheduler.atEntity(plugin, viewer, () -> viewer.closeInventory());
            return;
        }
        config.render(getInventory(), placeholders(team));
    }

    @Override protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;

        // Das Team von hier neu holen, nicht aus dem beim Öffnen gelesenen Stand.
        Team team = team();
        if (team == null) {
            viewer.closeInventory();
            plugin.fail(viewer, "no-team");
            return;
        }
        String id = config.actionAt(event.getSlot());
        // A slot with no configured action does nothing.
        if (id == null) return;
        switch (id) {
            case "deposit" -> askAmount(true);
            case "withdraw" -> {
                // Abheben nur für Team-Admins.
                if (!team.may(viewer.getUniqueId(), TeamPerm.TEAM_ADMIN)) {
                    plugin.fail(viewer, "no-team-permission");
                    return;
                }
                askAmount(false);
            }
            case "back" -> {
                plugin.playSound(viewer, "click");
                viewer.closeInventory();
                // Das Teammenü erst nach dem Schließen öffnen.
                Scheduler.atEntity(plugin, viewer,
                        () -> plugin.openTeamMenu(viewer));
            }
            // Unbekannte Aktion: nichts.
            default -> { }
        }
    }

    private void askAmount(boolean deposit) {
        // Die Prompts laufen über die Team-ID: Das Team darf sich beim Tippen verändert haben.
        Team team = team();
        // The id is captured before typing starts, and null stands for no team so the callback
        // reports no-team.
        String id = team == null ? null : team.id();
        plugin.playSound(viewer, "click");
        // The inventory is closed so the player can type the amount into chat.
        viewer.closeInventory();

        plugin.prompt().ask(viewer,
                deposit ? "bank-deposit-prompt" : "bank-withdraw-prompt",
                input -> {
                    // A null input means cancel or timeout, so no money moves but the menu still
                    // reopens.
                    if (input != null) {
                        Team current = plugin.teams().of(viewer.getUniqueId());
                        // If the player left or switched teams while typing, the stored id no
                        // longer matches and the booking is refused.
                        if (current == null || id == null || !id.equals(current.id())) {
                            plugin.fail(viewer, "no-team");
                        } else if (deposit) {
                            deposit(viewer, plugin, current, input);
                        } else {
                            withdraw(viewer, plugin, current, input);
                        }
                    }
                    // Auf jeden Fall zurück ins Bankmenü, auch nach Abbruch.
                    new BankMenu(viewer, plugin).open();
                });
    }

    static void deposit(Player player, TeamPlugin plugin, Team team, String input) {
        if (!ready(player, plugin, team)) return;
        double amount = amount(player, plugin, input, plugin.economy().balance(player));
        if (amount <= 0) return;

        double max = plugin.settings().bankMaxBalance;
        // Example: max 1000, balance 900 and amount 200 gives 1100 > 1000, so the deposit is
        // refused before any money moves.
        if (max > 0 && team.balance() + amount > max) {
            plugin.fail(player, "bank-full", Map.of("max", plugin.formatMoney(max)));
            return;
        }
        // The player is charged before the bank is credited, so a failed charge leaves the bank
        // untouched.
        if (!plugin.economy().withdraw(player, amount)) {
            plugin.fail(player, "cannot-afford", Map.of("price", plugin.formatMoney(amount)));
            return;
        }
        plugin.teams().setBalance(team, team.balance() + amount);

        Map<String, String> values = Map.of("player", player.getName(),
                "amount", plugin.formatMoney(amount),
                "balance", plugin.formatMoney(team.balance()));
        plugin.msg(player, "bank-deposited", values);
        plugin.playSound(player, "success");
        plugin.actions().broadcast(team, "bank-deposited-broadcast", values, player.getUniqueId());
    }

    static void withdraw(Player player, TeamPlugin plugin, Team team, String input) {
        // Checked again here because the prompt answer arrives later and the player's rights may
        // have changed meanwhile.
        if (!team.may(player.getUniqueId(), TeamPerm.TEAM_ADMIN)) {
            plugin.fail(player, "no-team-permission");
            return;
        }
        if (!ready(player, plugin, team)) return;

        // Bei Withdraw begrenzt die Bank "alles", nicht das Portemonnaie.
        double amount = amount(player, plugin, input, team.balance());
        if (amount <= 0) return;
        // Example: balance 50 and input 80 fails with the current balance shown.
        if (amount > team.balance()) {
            plugin.fail(player, "bank-not-enough", Map.of("balance", plugin.formatMoney(team.balance())));
            return;
        }
        // Erst dem Spieler gutschreiben, dann die Bank belasten.
        EconomyHook.Booking booked = plugin.economy().credit(player, amount);
        if (!booked.done()) {
            // A booking that was not done is either refused with a reason from the economy or
            // treated as no economy at all.
            if (booked.refused()) {
                plugin.fail(player, "economy-refused", Map.of("reason", booked.reason()));
            } else {
                plugin.fail(player, "no-economy");
            }
            return;
        }
        // The bank is debited only after the player's credit succeeded.
        plugin.teams().setBalance(team, team.balance() - amount);

        Map<String, String> values = Map.of("player", player.getName(),
                "amount", plugin.formatMoney(amount),
                "balance", plugin.formatMoney(team.balance()));
        plugin.msg(player, "bank-withdrawn", values);
        plugin.playSound(player, "success");
        plugin.actions().broadcast(team, "bank-withdrawn-broadcast", values, player.getUniqueId());
    }

    /** Prüft Bankschalter und Wirtschaft und meldet Fehler; {@code false} auch ohne Team. */
    private static boolean ready(Player player, TeamPlugin plugin, Team team) {
        if (!plugin.settings().bankEnabled) {
            plugin.fail(player, "bank-disabled");
            return false;
        }
        if (!plugin.economy().available()) {
            plugin.fail(player, "no-economy");
            return false;
        }
        // A missing team returns false without its own message, after the bank switch and economy
        // checks.
        return team != null;
    }

    /** "all" nutzt den vorhandenen Betrag, alles andere wird geparst. */
    private static double amount(Player player, TeamPlugin plugin, String input, double available) {
        // "all" is matched after trimming and ignoring case, while parseAmount gets the raw input;
        // with 0 available, "all" gives 0 and fails as a bad amount.
        double amount = input.trim().equalsIgnoreCase("all") ? available : EconomyHook.parseAmount(input);
        if (amount <= 0) {
            plugin.fail(player, "bank-bad-amount", Map.of("input", input));
            return 0;
        }
        double min = plugin.settings().bankMinAmount;
        // Example: min 10 and amount 5 fails; returning 0 makes both callers stop because they
        // check for amount <= 0.
        if (amount < min) {
            plugin.fail(player, "bank-too-small", Map.of("min", plugin.formatMoney(min)));
            return 0;
        }
        return amount;
    }
}
