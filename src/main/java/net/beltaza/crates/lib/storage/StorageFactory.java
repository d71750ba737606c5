package net.beltaza.crates.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Builds the storage that the {@code storage} section of the settings describes.
 */
public final class StorageFactory {

    private static final String DEFAULT_FILE = "data/storage.yml";

    private StorageFactory() {
    }

    /** A YAML file in the plugin's folder, {@code storage.file}; the only backend there is. */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String name = section == null ? DEFAULT_FILE : section.getString("file", DEFAULT_FILE);
        if (name == null || name.isBlank()) {
            name = DEFAULT_FILE;
        }
        return new YamlStorage(new File(plugin.getDataFolder(), name.trim()), plugin.getLogger());
    }
}
