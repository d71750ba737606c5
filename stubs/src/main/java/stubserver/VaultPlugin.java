/* Stand-in for the Vault plugin, written for SKCrates: an in-memory economy. */
package stubserver;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin named Vault: registers an economy with a balance per player and a cap on balances. */
public final class VaultPlugin extends JavaPlugin {

    private final Bank bank = new Bank();

    Bank bank() {
        return bank;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, bank, this);
    }

    /** Balances by UUID; a deposit that would take a balance over the cap is refused. */
    public final class Bank implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
        private volatile double cap = Double.MAX_VALUE;

        public double cap() { return cap; }
        public void setCap(double value) { cap = value; }
        @Override public String getName() { return "StubEconomy"; }

        public String format(double amount) {
            return String.format(Locale.ROOT, "%.2f", amount);
        }

        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            }
            if (balance + amount > cap) {
                return new EconomyResponse(EconomyResponse.ResponseType.FAILURE, "The balance may not exceed " + format(cap));
            }
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS, null);
        }
    }
}
