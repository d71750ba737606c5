/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: configuration sections. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A section of a configuration: values under keys in file order, reached by paths whose parts are
 * joined with dots ({@code rewards.gem.weight}).
 */
public interface ConfigurationSection {

    /** The keys in file order; with {@code deep} also the paths of everything below, relative to here. */
    Set<String> getKeys(boolean deep);

    /** True when a value is set at the path. */
    boolean contains(String path);

    /** The path from the root to this section; empty for the root. */
    String getCurrentPath();

    /** The last part of the path; empty for the root. */
    String getName();

    Object get(String path);

    /** Sets the value, creating the sections on the way; null removes it. */
    void set(String path, Object value);

    /** A new empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    String getString(String path);

    /** Any value as text ({@code toString()}, so a number gives its digits); the default when none. */
    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    /** A number's int value; the default for anything else. */
    int getInt(String path, int def);

    /** Only a YAML boolean counts; the default for anything else. */
    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    List<?> getList(String path);

    /** Strings, numbers, booleans and characters of the list as text; empty when there is no list. */
    List<String> getStringList(String path);

    /** The section at the path, or null when there is none. */
    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
