/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: configuration options. */
package org.bukkit.configuration;

/** Options of a configuration: the character that joins the parts of a path. */
public class ConfigurationOptions {

    private char pathSeparator = '.';

    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char separator) {
        pathSeparator = separator;
        return this;
    }
}
