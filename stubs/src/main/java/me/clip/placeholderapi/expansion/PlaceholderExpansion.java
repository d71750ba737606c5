/* Stand-in for PlaceholderAPI's expansion base class, written for SKCrates. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** A set of placeholders {@code %identifier_params%} that PlaceholderAPI fills. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** True keeps the expansion registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value for the params after the identifier, or null when there is none. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers with PlaceholderAPI; false when it is missing or has an expansion of this identifier. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
                && papi.isEnabled() && papi.register(this);
    }
}
