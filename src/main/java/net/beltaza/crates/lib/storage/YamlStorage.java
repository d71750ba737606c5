package net.beltaza.crates.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Storage in one YAML file: namespace, then id, then the properties. Everything is held in memory
 * and written by {@link #flush()}.
 */
final class YamlStorage implements Storage {

    /**
     * Property names hold dots ({@code key.vote}), so paths are split at a character no name
     * holds, and each name stays one YAML key.
     */
    private static final char SEPARATOR = '\u0000';

    private final File file;
    private final Logger log;
    private final Map<String, Map<String, Map<String, String>>> data = new LinkedHashMap<>();
    private boolean dirty;

    YamlStorage(File file, Logger log) {
        this.file = file;
        this.log = log;
        load();
    }

    private static YamlConfiguration yaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().pathSeparator(SEPARATOR);
        return yaml;
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yaml = yaml();
        try {
            yaml.load(file);
        } catch (Exception e) {
            // Moved aside, so the next flush does not write over what may still be saved by hand.
            File aside = new File(file.getPath() + ".broken");
            boolean moved = file.renameTo(aside);
            log.severe(file.getName() + " does not parse (" + e.getMessage() + ") - starting without its data; "
                    + (moved ? "it was renamed to " + aside.getName() : "it could not be renamed") + ".");
            return;
        }
        for (String namespace : yaml.getKeys(false)) {
            ConfigurationSection entries = yaml.getConfigurationSection(namespace);
            if (entries == null) {
                continue;
            }
            Map<String, Map<String, String>> byId = new LinkedHashMap<>();
            for (String id : entries.getKeys(false)) {
                ConfigurationSection properties = entries.getConfigurationSection(id);
                if (properties == null) {
                    continue;
                }
                Map<String, String> values = new LinkedHashMap<>();
                for (String name : properties.getKeys(false)) {
                    Object value = properties.get(name);
                    if (value != null && !(value instanceof ConfigurationSection)) {
                        values.put(name, String.valueOf(value));
                    }
                }
                byId.put(id, values);
            }
            data.put(namespace, byId);
        }
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        data.getOrDefault(namespace, Map.of()).forEach((id, properties) -> copy.put(id, new LinkedHashMap<>(properties)));
        return copy;
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String id) {
        return new LinkedHashMap<>(data.getOrDefault(namespace, Map.of()).getOrDefault(id, Map.of()));
    }

    @Override
    public synchronized void write(String namespace, String id, Map<String, String> properties) {
        data.computeIfAbsent(namespace, ns -> new LinkedHashMap<>()).put(id, new LinkedHashMap<>(properties));
        dirty = true;
    }

    @Override
    public synchronized void delete(String namespace, String id) {
        Map<String, Map<String, String>> byId = data.get(namespace);
        if (byId != null && byId.remove(id) != null) {
            dirty = true;
        }
    }

    /** Writes a temporary file and moves it over the old one, so a failed write loses nothing. */
    @Override
    public synchronized void flush() {
        if (!dirty) {
            return;
        }
        YamlConfiguration yaml = yaml();
        data.forEach((namespace, byId) -> {
            ConfigurationSection entries = yaml.createSection(namespace);
            byId.forEach((id, properties) -> {
                ConfigurationSection entry = entries.createSection(id);
                properties.forEach(entry::set);
            });
        });
        File temp = new File(file.getPath() + ".tmp");
        try {
            Files.createDirectories(temp.getAbsoluteFile().getParentFile().toPath());
            yaml.save(temp);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file.getName(), e);
        }
        dirty = false;
    }

    /** Nothing is held open between flushes, and a failed flush was already reported by its caller. */
    @Override
    public void close() {
    }
}
