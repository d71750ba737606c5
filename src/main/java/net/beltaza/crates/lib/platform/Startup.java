package net.beltaza.crates.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The line a plugin logs once it has started.
 */
public final class Startup {

    private Startup() {
    }

    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled.");
    }
}
