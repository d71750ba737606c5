package net.beltaza.crates.lib.economy;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Pays money through Vault's economy when one is installed.
 */
public final class EconomyHook {

    /** The outcome of a payment; {@code reason} says why it was refused. */
    public record Booking(boolean refused, String reason) { }

    private final Plugin plugin;
    private volatile Vault vault;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks for Vault's economy provider and logs what was found. */
    public void hook() {
        vault = null;
        // Vault's classes are only touched once a plugin named Vault is known to be there.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().info("Vault is not installed - money rewards are not paid.");
            return;
        }
        vault = Vault.find(plugin);
        if (vault == null) {
            plugin.getLogger().warning("Vault is installed, but no economy plugin is registered with it - money rewards are not paid.");
        } else {
            plugin.getLogger().info("Economy hooked through Vault: " + vault.name());
        }
    }

    public boolean available() {
        return vault != null;
    }

    /** Pays the player; refused when there is no economy, it answers without success or it throws. */
    public Booking credit(Player player, double amount) {
        Vault economy = vault;
        if (economy == null) {
            return new Booking(true, "no economy is installed");
        }
        try {
            return economy.deposit(player, amount);
        } catch (RuntimeException e) {
            return new Booking(true, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** Two decimals, whatever the server's locale. */
    public static String format(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** Holds the Vault classes, so they are loaded only after the check for Vault. */
    private static final class Vault {

        private final Economy economy;

        private Vault(Economy economy) {
            this.economy = economy;
        }

        static Vault find(Plugin plugin) {
            RegisteredServiceProvider<Economy> provider =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            return provider == null || provider.getProvider() == null ? null : new Vault(provider.getProvider());
        }

        String name() {
            return economy.getName();
        }

        Booking deposit(Player player, double amount) {
            EconomyResponse response = economy.depositPlayer(player, amount);
            if (response != null && response.transactionSuccess()) {
                return new Booking(false, "");
            }
            String reason = response == null ? null : response.errorMessage;
            return new Booking(true, reason == null || reason.isEmpty() ? "no reason given" : reason);
        }
    }
}
