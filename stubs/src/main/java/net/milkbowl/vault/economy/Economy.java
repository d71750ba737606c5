/* Stand-in for Vault's economy API, written for SKCrates. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider, found through the ServicesManager. */
public interface Economy {

    String getName();

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
