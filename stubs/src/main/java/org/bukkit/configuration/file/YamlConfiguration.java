/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: YAML configurations. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written as YAML (block style), mappings becoming sections. */
public class YamlConfiguration extends FileConfiguration {

    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions loading = new LoaderOptions();
        DumperOptions dumping = new DumperOptions();
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumping.setIndent(2);
        dumping.setWidth(Integer.MAX_VALUE);
        dumping.setAllowUnicode(true);
        yaml = new Yaml(new SafeConstructor(loading), new Representer(dumping), dumping, loading);
    }

    /** The file read, or an empty configuration when it is missing (silently) or unreadable (logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // nothing to read: stays empty
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /**
     * No header or comments are kept from the text; Bukkit's YamlConfiguration keeps the header,
     * and it also turns a mapping with a "==" key back into the ConfigurationSerializable it
     * names, which the SafeConstructor here leaves as a plain map.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            top = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (top != null && !(top instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map.");
        }
        map.clear();
        if (top != null) {
            fill(this, (Map<?, ?>) top);
        }
    }

    /** Mappings become sections; keys are read as paths, as they are set. */
    private static void fill(MemorySection section, Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> below) {
                fill((MemorySection) section.createSection(String.valueOf(key)), below);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    /**
     * No header or comments are written, unlike Bukkit, which writes the configuration's header
     * above the values.
     */
    @Override
    public String saveToString() {
        Map<String, Object> tree = plain(this);
        return tree.isEmpty() ? "" : yaml.dump(tree);
    }

    /** The section as plain maps and lists, which SnakeYAML writes. */
    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            tree.put(key, plainValue(section.get(key)));
        }
        return tree;
    }

    private static Object plainValue(Object value) {
        if (value instanceof MemorySection section) {
            return plain(section);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(element -> copy.add(plainValue(element)));
            return copy;
        }
        if (value instanceof Map<?, ?> entries) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            entries.forEach((key, element) -> copy.put(key, plainValue(element)));
            return copy;
        }
        // A ConfigurationSerializable is handed to SnakeYAML unchanged here, whereas Bukkit writes
        // it as its serialize() map with a "==" key naming its class.
        return value;
    }
}
