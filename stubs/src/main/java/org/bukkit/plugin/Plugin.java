/* Stand-in for the Bukkit API, written for SKCrates: a plugin as the server sees it. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plugin. */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    /** A resource packaged with the plugin, or null. */
    InputStream getResource(String path);
}
