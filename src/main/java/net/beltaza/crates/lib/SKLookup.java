package net.beltaza.crates.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Finds other plugins on the server.
 */
public final class SKLookup {

    private SKLookup() {
    }

    /** The enabled plugin of that name, or null. */
    public static Plugin find(String name) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        return plugin != null && plugin.isEnabled() ? plugin : null;
    }
}
