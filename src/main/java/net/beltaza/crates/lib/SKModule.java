package net.beltaza.crates.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base of the plugin's main class.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the plugin manager, as after a failed start. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
