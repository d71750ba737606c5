/* Stand-in for the Bukkit API, written for SKCrates: plugins and events. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Knows the plugins, disables them, and registers their listeners. */
public interface PluginManager {

    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);
}
