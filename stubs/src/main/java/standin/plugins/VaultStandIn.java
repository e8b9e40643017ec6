// Stand-in for the Vault plug-in: a small in-memory economy registered as Vault's Economy service.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Vault, which only connects plug-ins to a separate economy plug-in and keeps no balances
 * of its own, this stub is itself the economy: it registers itself as the Economy service and
 * keeps balances in memory, so they are lost when the server stops.
 */
public final class VaultStandIn extends JavaPlugin implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
    }

    /** Sets a balance, as the console's {@code money} line does. */
    public void setBalance(UUID player, double amount) {
        balances.put(player, amount);
    }

    public double balance(UUID player) {
        return balances.getOrDefault(player, 0.0);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balance(player.getUniqueId());
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double now = balance(player.getUniqueId());
        if (amount < 0) return new EconomyResponse(0, now, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (now < amount) return new EconomyResponse(0, now, ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), now - amount);
        return new EconomyResponse(amount, now - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double now = balance(player.getUniqueId());
        if (amount < 0) return new EconomyResponse(0, now, ResponseType.FAILURE, "Cannot deposit negative funds");
        balances.put(player.getUniqueId(), now + amount);
        return new EconomyResponse(amount, now + amount, ResponseType.SUCCESS, null);
    }
}
