package net.beltaza.team.lib.economy;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The server's economy through Vault, when there is one. Vault is optional: without it (or
 * without an economy plug-in behind it) {@link #available()} is false and nothing is booked.
 */
public final class EconomyHook {

    /**
     * The outcome of a credit: {@code done} when the money arrived, {@code refused} when the
     * economy said no, with its {@code reason}; neither when there is no economy at all.
     */
    public record Booking(boolean done, boolean refused, String reason) { }

    /** A plain number with an optional k (thousand) or m (million) suffix, as tab completion offers. */
    private static final Pattern AMOUNT = Pattern.compile("(\\d+(?:\\.\\d*)?|\\.\\d+)([km]?)");

    private final Plugin plugin;
    /** {@code null} while no economy is hooked. */
    private Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks the economy up once; plug-ins register it while enabling, before this one starts. */
    public void hook() {
        economy = null;
        // Checked first: without Vault the Economy class cannot even be loaded.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().info("Vault is not installed - money features are off.");
            return;
        }
        RegisteredServiceProvider<Economy> registration =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        economy = registration == null ? null : registration.getProvider();
        if (economy == null) {
            plugin.getLogger().info("Vault found no economy plug-in - money features are off.");
        } else {
            plugin.getLogger().info("Economy hooked through Vault.");
        }
    }

    public boolean available() {
        return economy != null;
    }

    /** The player's balance; 0 without an economy. */
    public double balance(OfflinePlayer player) {
        return economy == null ? 0.0 : economy.getBalance(player);
    }

    /** Takes the amount from the player; {@code false} when they cannot pay or there is no economy. */
    public boolean withdraw(Player player, double amount) {
        return economy != null && economy.has(player, amount)
                && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /** Pays the amount to the player. */
    public Booking credit(OfflinePlayer player, double amount) {
        if (economy == null) return new Booking(false, false, null);
        EconomyResponse response = economy.depositPlayer(player, amount);
        if (response.transactionSuccess()) return new Booking(true, false, null);
        // Callers put the reason into a message, so a refusal without one gives an empty text.
        return new Booking(false, true, response.errorMessage == null ? "" : response.errorMessage);
    }

    /** Two decimals with thousands separators, the same on every server locale: 1,234.50. */
    public static String format(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }

    /**
     * Parses a typed amount such as {@code 250}, {@code 12.5} or {@code 10k}. Anything that is
     * not a positive finite amount gives -1.
     */
    public static double parseAmount(String text) {
        Matcher matcher = AMOUNT.matcher(text.trim().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) return -1;
        double amount = Double.parseDouble(matcher.group(1));
        switch (matcher.group(2)) {
            case "k" -> amount *= 1_000;
            case "m" -> amount *= 1_000_000;
            default -> { }
        }
        return amount > 0 && Double.isFinite(amount) ? amount : -1;
    }
}
