package net.beltaza.crates.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A YAML file in the plugin's data folder whose packaged copy is the jar resource of the same
 * name. Loading writes a missing file from that copy and can add the keys it lacks.
 */
public final class ConfigFile {

    private record Key(Plugin plugin, String name) { }

    private static final Map<Key, ConfigFile> SHARED = new ConcurrentHashMap<>();

    private final Plugin plugin;
    private final String name;
    private final File file;
    private volatile YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
        this.file = new File(plugin.getDataFolder(), name);
    }

    /** One instance per plugin and name, handed to every caller. */
    public static ConfigFile shared(Plugin plugin, String name) {
        return SHARED.computeIfAbsent(new Key(plugin, name), key -> new ConfigFile(plugin, name));
    }

    /**
     * Reads the file, first writing it from the packaged copy when missing. With {@code update},
     * keys the packaged copy has and the file lacks are added and the file is saved; below the
     * sections named in {@code asWritten} nothing is added.
     */
    public synchronized ConfigFile load(boolean update, String... asWritten) {
        if (!file.exists()) {
            writePackaged();
        }
        YamlConfiguration read = new YamlConfiguration();
        if (file.exists()) {
            try {
                read.load(file);
            } catch (Exception e) {
                // Kept empty and never saved, so the owner's broken file survives for mending.
                plugin.getLogger().severe(name + " does not parse and is read as empty - fix it and reload: "
                        + e.getMessage());
                yaml = new YamlConfiguration();
                return this;
            }
        }
        if (update && addMissing(read, asWritten)) {
            try {
                read.save(file);
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Could not add the new keys to " + name, e);
            }
        }
        yaml = read;
        return this;
    }

    /** What the last load read. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    private void writePackaged() {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                return;
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not write " + name + " from the plugin jar", e);
        }
    }

    private YamlConfiguration packaged() {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                return null;
            }
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return defaults;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "The packaged " + name + " could not be read", e);
            return null;
        }
    }

    /** Copies the keys the file lacks from the packaged copy; true when any was added. */
    private boolean addMissing(YamlConfiguration target, String[] asWritten) {
        YamlConfiguration defaults = packaged();
        if (defaults == null) {
            return false;
        }
        // Decided on the file as read, so a section added whole from the packaged copy gets its keys.
        List<String> kept = new ArrayList<>();
        for (String section : asWritten) {
            if (target.contains(section)) {
                kept.add(section);
            }
        }
        boolean added = false;
        for (String path : defaults.getKeys(true)) {
            if (target.contains(path) || !addable(target, path, kept)) {
                continue;
            }
            if (defaults.isConfigurationSection(path)) {
                target.createSection(path);
            } else {
                target.set(path, defaults.get(path));
            }
            added = true;
        }
        return added;
    }

    /**
     * False below a section kept as written, and below a value the owner wrote where
     * the packaged copy has a section, which adding would overwrite.
     */
    private static boolean addable(YamlConfiguration target, String path, List<String> kept) {
        for (String section : kept) {
            if (path.startsWith(section + ".")) {
                return false;
            }
        }
        int dot = path.indexOf('.');
        while (dot > 0) {
            String parent = path.substring(0, dot);
            if (target.contains(parent) && !target.isConfigurationSection(parent)) {
                return false;
            }
            dot = path.indexOf('.', dot + 1);
        }
        return true;
    }
}
