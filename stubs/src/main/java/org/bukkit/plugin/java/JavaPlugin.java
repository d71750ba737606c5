/* Stand-in for the Bukkit API, written for SKCrates: the base class of every plugin's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin loaded by the server. As in Bukkit, the server hands the description, data folder
 * and logger to the constructor; {@link #prepare} sets what the next constructed plugin gets.
 */
public abstract class JavaPlugin implements Plugin {

    /** What the server gives a plugin before constructing it. */
    public record Setup(Server server, PluginDescriptionFile description, File dataFolder,
                        ClassLoader classLoader, Logger logger) {
    }

    private static final ThreadLocal<Setup> NEXT = new ThreadLocal<>();

    private final Setup setup;
    private boolean enabled;

    protected JavaPlugin() {
        setup = NEXT.get();
        if (setup == null) throw new IllegalStateException("JavaPlugin requires the server to load it");
        NEXT.remove();
    }

    /** Used by the server right before it constructs a plugin's main class. */
    public static void prepare(Setup next) {
        NEXT.set(next);
    }

    @Override public final String getName() { return setup.description().getName(); }
    @Override public final PluginDescriptionFile getDescription() { return setup.description(); }
    @Override public final File getDataFolder() { return setup.dataFolder(); }
    @Override public Logger getLogger() { return setup.logger(); }
    @Override public final Server getServer() { return setup.server(); }
    @Override public final boolean isEnabled() { return enabled; }

    /** Enables or disables the plugin; the state changes before onEnable/onDisable runs. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    /** A command this plugin declares in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public InputStream getResource(String path) {
        if (path == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = setup.classLoader().getResource(path);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String toString() {
        return getDescription().getFullName();
    }
}
